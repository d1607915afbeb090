package com.rennotia.practiceunite.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * The close button laid over an attachment preview (id remove_image_button). A tap on it is passed
 * to the OnCloseListener, which decides whether the attachment is removed.
 */
public class ImageWindow extends ImageView {

    /**
     * Told when the close button is tapped.
     */
    public interface OnCloseListener {
        void onCloseClick(View view);
    }

    public ImageWindow(Context context) {
        super(context);
    }

    public ImageWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces any earlier listener; null leaves the button without an action.
     */
    public void setOnCloseListener(final OnCloseListener listener) {
        if (listener == null) {
            setOnClickListener(null);
            return;
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCloseClick(v);
            }
        });
    }
}
