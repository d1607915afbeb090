/*
 * Bottom sheet with three option panels (photo, delivery, receipt); the fragment tag "add_photo",
 * "add_delivery" or "add_receipt" picks which one shows. setSelection must run before the view is
 * created, because onCreateView reads showRemoveAttachment and selectionState to show notes,
 * "none" rows and relabelled items. Each click on a wired view sends a fixed option code from 1001
 * to 1008 to the optional listener, and then the sheet dismisses itself.
 */
package com.rennotia.practiceunite.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennotia.practiceunite.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;


public class ImagePickerBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Public views bound in onCreateView; they are null before it runs.
     */
    public LinearLayout attachPhotoLayout;
    public LinearLayout removeAttachmentLayout;

    public LinearLayout deliveryLayout;
    public LinearLayout receiptLayout;

    public LinearLayout receiptNoneLayout;
    public LinearLayout deliveryNoneLayout;

    public TextView deliverNoteView;
    public TextView receiptNoteView;
    public TextView addPhotoGalleryView;
    public TextView addPhotoCameraView;
    public TextView photoCancelView;
    public TextView deliverItemView;
    public TextView deliverCancelView;
    public TextView receiptItem1View;
    public TextView receiptItem2View;
    public TextView receiptItem3View;
    public TextView receiptCancelView;

    /**
     * Controls whether the photo panel shows the remove-attachment row.
     */
    public boolean showRemoveAttachment = false;
    /**
     * Read by the delivery and receipt panels. A value of 0 matches no branch, so those panels
     * keep their layout defaults.
     */
    public int selectionState = 0;

    /**
     * Optional; when it is null, clicks still dismiss the sheet.
     */
    private OnPickerOptionListener listener;

    /**
     * Sets no arguments; configuration goes through setSelection and setListener.
     */
    public static ImagePickerBottomSheet newInstance() {
        return new ImagePickerBottomSheet();
    }

    public void setListener(OnPickerOptionListener listener) {
        this.listener = listener;
    }

    /**
     * Affects only views built afterwards; calling it after onCreateView changes nothing on
     * screen.
     */
    public void setSelection(boolean showRemove, int selectionState) {
        this.showRemoveAttachment = showRemove;
        this.selectionState = selectionState;
    }

    @Override
    public void onClick(View v) {
        // Compares clicked views by identity. Codes are: gallery 1001, camera 1002, receipt items
        // 1003 to 1005, deliver item 1006, remove attachment 1007, either "none" row 1008.
        if (v == addPhotoGalleryView) {
            if (listener != null) {
                listener.onOptionSelected(1001);
            }
        } else if (v == addPhotoCameraView) {
            if (listener != null) {
                listener.onOptionSelected(1002);
            }
        } else if (v == receiptItem1View) {
            if (listener != null) {
                listener.onOptionSelected(1003);
            }
        } else if (v == receiptItem2View) {
            if (listener != null) {
                listener.onOptionSelected(1004);
            }
        } else if (v == receiptItem3View) {
            if (listener != null) {
                listener.onOptionSelected(1005);
            }
        } else if (v == deliverItemView) {
            if (listener != null) {
                listener.onOptionSelected(1006);
            }
        } else if (v == removeAttachmentLayout) {
            if (listener != null) {
                listener.onOptionSelected(1007);
            }
        } else if (v == deliveryNoneLayout || v == receiptNoneLayout) {
            if (listener != null) {
                listener.onOptionSelected(1008);
            }
        }

        // Reached on every click, including the three cancel views, which send no code.
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.bottomsheet_image_picker, container, false);

        attachPhotoLayout = (LinearLayout) contentView.findViewById(R.id.attachPhotoLayout);
        deliveryLayout = (LinearLayout) contentView.findViewById(R.id.deliveryLayout);
        receiptLayout = (LinearLayout) contentView.findViewById(R.id.receiptLayout);
        removeAttachmentLayout = (LinearLayout) contentView.findViewById(R.id.removeAttachmentLayout);
        // Every tappable option gets this fragment as its click listener; the note views and panel
        // layouts do not.
        removeAttachmentLayout.setOnClickListener(this);
        receiptNoneLayout = (LinearLayout) contentView.findViewById(R.id.ll_receipt_none);
        receiptNoneLayout.setOnClickListener(this);
        deliveryNoneLayout = (LinearLayout) contentView.findViewById(R.id.ll_delivery_none);
        deliveryNoneLayout.setOnClickListener(this);
        deliverNoteView = (TextView) contentView.findViewById(R.id.deliver_note);
        receiptNoteView = (TextView) contentView.findViewById(R.id.tv_receipt_note);
        addPhotoGalleryView = (TextView) contentView.findViewById(R.id.tv_add_photo_gallery);
        addPhotoGalleryView.setOnClickListener(this);
        addPhotoCameraView = (TextView) contentView.findViewById(R.id.tv_add_photo_camera);
        addPhotoCameraView.setOnClickListener(this);
        photoCancelView = (TextView) contentView.findViewById(R.id.tv_photo_cancel);
        photoCancelView.setOnClickListener(this);
        deliverItemView = (TextView) contentView.findViewById(R.id.tv_deliver_item);
        deliverItemView.setOnClickListener(this);
        deliverCancelView = (TextView) contentView.findViewById(R.id.tv_deliver_cancel);
        deliverCancelView.setOnClickListener(this);
        receiptItem1View = (TextView) contentView.findViewById(R.id.tv_receipt_item_1);
        receiptItem1View.setOnClickListener(this);
        receiptItem2View = (TextView) contentView.findViewById(R.id.tv_receipt_item_2);
        receiptItem2View.setOnClickListener(this);
        receiptItem3View = (TextView) contentView.findViewById(R.id.tv_receipt_item_3);
        receiptItem3View.setOnClickListener(this);
        receiptCancelView = (TextView) contentView.findViewById(R.id.tv_receipt_cancel);
        receiptCancelView.setOnClickListener(this);
        // With any other tag, or no tag, none of the branches below runs, so every panel keeps its
        // layout visibility.
        if (getTag() != null && getTag().equals("add_photo")) {
            attachPhotoLayout.setVisibility(View.VISIBLE);
            // The remove row is set explicitly both ways, so the value given to setSelection
            // decides it.
            if (showRemoveAttachment) {
                removeAttachmentLayout.setVisibility(View.VISIBLE);
            } else {
                removeAttachmentLayout.setVisibility(View.GONE);
            }

            deliveryLayout.setVisibility(View.GONE);
            receiptLayout.setVisibility(View.GONE);
        } else if (getTag() != null && getTag().equals("add_delivery")) {

            attachPhotoLayout.setVisibility(View.GONE);
            deliveryLayout.setVisibility(View.VISIBLE);
            receiptLayout.setVisibility(View.GONE);

            // States 1 to 3 show the delivery note. State 4 shows the "none" row and prefixes the
            // deliver item with the select text.
            if (selectionState == 1 ||
                    selectionState == 2 ||
                    selectionState == 3) {
                deliverNoteView.setVisibility(View.VISIBLE);
            } else if (selectionState == 4) {
                deliveryNoneLayout.setVisibility(View.VISIBLE);
                deliverItemView.setText(getString(R.string.bottom_sheet_select) + " " + getString(R.string.bottom_sheet_deliver_time));
            }

        } else if (getTag() != null && getTag().equals("add_receipt")) {

            attachPhotoLayout.setVisibility(View.GONE);
            deliveryLayout.setVisibility(View.GONE);
            receiptLayout.setVisibility(View.VISIBLE);

            // State 4 shows the receipt note. States 1 to 3 each show the "none" row and relabel
            // the matching receipt item; for example, state 2 relabels item 2.
            if (selectionState == 4) {
                receiptNoteView.setVisibility(View.VISIBLE);
            } else if (selectionState == 1) {
                receiptNoneLayout.setVisibility(View.VISIBLE);
                receiptItem1View.setText(getString(R.string.bottom_sheet_select) + " " + getString(R.string.bottom_sheet_receipt_one));
            } else if (selectionState == 2) {
                receiptNoneLayout.setVisibility(View.VISIBLE);
                receiptItem2View.setText(getString(R.string.bottom_sheet_select) + " " + getString(R.string.bottom_sheet_receipt_two));
            } else if (selectionState == 3) {
                receiptNoneLayout.setVisibility(View.VISIBLE);
                receiptItem3View.setText(getString(R.string.bottom_sheet_select) + " " + getString(R.string.bottom_sheet_receipt_three));
            }
        }

        return contentView;
    }

    public interface OnPickerOptionListener {
        /**
         * Receives one of the codes 1001 to 1008.
         */
        void onOptionSelected(int option);


    }

    @Override
    public int getTheme() {
        // Applies the app's bottom sheet dialog style to this sheet.
        return R.style.AppBottomSheetDialogTheme;
    }
}
