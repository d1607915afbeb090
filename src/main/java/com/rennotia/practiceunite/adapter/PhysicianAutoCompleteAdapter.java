/*
 * Feeds physician rows to a token autocomplete field from a JSONArray rather than from the base
 * adapter's list: getCount, getItem and getView all read physicianData by position and build a new
 * Physician on each call. keepObject accepts every item, so typed text does not narrow what
 * setPhysicianData supplied. When the constructor gets a list of ids, the adapter is in selection
 * mode: preselected physicians get a grey background and an indicator, and the option button is
 * hidden. Otherwise the option button opens the physician. Tapping the mood text shows it in a
 * popup below the tapped text, except inside PhysicianMessageActivity.
 */
package com.rennotia.practiceunite.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.PhysicianMessageActivity;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.image.ImageOptions;
import com.rennotia.practiceunite.model.Physician;
import com.tokenautocomplete.FilteredArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhysicianAutoCompleteAdapter extends FilteredArrayAdapter<Physician> implements View.OnClickListener
{

    /**
     * Selfie thumbnail url
     */
    private final String selfieThumbUrl;

    /**
     * Resolved colours for selected (grey) and unselected (white) rows in selection mode.
     */
    private final int greyBackground;

    private final int whiteBackground;

    /**
     * List of pre-selected IDs
     */
    private List<Integer> selectedIds = new ArrayList<>();

    /**
     * Flag indicating if the parent view is in selection mode
     */
    private boolean selectionMode = false;

    /**
     * Set when the context is a PhysicianMessageActivity; it stops the mood popup from opening.
     */
    private boolean inActivityContext = false;

    /**
     * The row source; its length is the row count, and each index is one physician object.
     */
    private JSONArray physicianData;

    private String sessionToken;

    private com.nostra13.universalimageloader.core.DisplayImageOptions photoOptions;

    private com.nostra13.universalimageloader.core.DisplayImageOptions placeholderOptions;

    /**
     * Kept in a field so the touch interceptor can dismiss it; each tap on a mood text replaces it
     * with a new popup.
     */
    private PopupWindow popup;

    /**
     * Loaded from assets once and reused for every row's name, bold for groups and normal for
     * individuals.
     */
    private Typeface typeface;


    public PhysicianAutoCompleteAdapter(Context context, JSONArray data, List<Integer> selectedItems)
    {
        // The base adapter gets an empty list because rows come from physicianData.
        super(context, R.layout.physician_list_row, new ArrayList<Physician>());

        this.physicianData = data;
        this.sessionToken = App.getServerUrl();

        selfieThumbUrl = context.getString(R.string.selfie_thumb_url);

        greyBackground = androidx.core.content.ContextCompat.getColor(context, R.color.grey_300);
        whiteBackground = androidx.core.content.ContextCompat.getColor(context, R.color.white);

        // prepare image options
        photoOptions = ImageOptions.selfiePlaceholderOptions();
        placeholderOptions = ImageOptions.groupPlaceholderOptions();

        // A null list means normal mode, while an empty list still turns on selection mode with
        // nothing preselected.
        if( selectedItems !=null ) {
            selectedIds.addAll(selectedItems);
            selectionMode = true;
        }

        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");

        if( context instanceof PhysicianMessageActivity ) {
            inActivityContext = true;
        }
    }

    @Override
    public Physician getItem(int position)
    {
        // Each call builds a new Physician, so two calls for one position return different
        // objects. A JSONException, such as a non-object entry, is logged and the base adapter's
        // own list is used instead.
        if( physicianData != null ) {
            try {
                return new Physician(physicianData.getJSONObject(position));
            } catch (JSONException ex) {
                Log.e(PhysicianAutoCompleteAdapter.class.getSimpleName(), "Error: " + ex.getLocalizedMessage());
            }
        }
        return super.getItem(position);
    }

    public void setPhysicianData(JSONArray physicianData) {
        this.physicianData = physicianData;
        notifyDataSetChanged();
    }

    @Override
    protected boolean keepObject(Physician object, String constraint) {
        // Returning true keeps every item whatever the constraint, so the filter leaves the data
        // as set.
        return true;
    }

    @Override
    public int getCount()
    {
        // physicianData must be non-null before the list is shown, because the count comes
        // straight from its length.
        return physicianData.length();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        AutoCompleteViewHolder viewHolder;

        // The holder is stored as the row's tag, so a recycled row reuses its looked-up views.
        if( convertView==null ) {
            convertView = inflater.inflate(R.layout.physician_list_row, parent, false);
            viewHolder = new AutoCompleteViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (AutoCompleteViewHolder)convertView.getTag();
        }

        // optJSONObject gives null for an entry that is not an object, and that null goes straight
        // into the Physician constructor.
        JSONObject item = physicianData.optJSONObject(position);
        Physician physician = new Physician(item);

        // In selection mode both branches set the indicator and background, so recycled rows lose
        // old state. Otherwise the physician is stored on the option button so onClick can open
        // it.
        if ( selectionMode ) {
            if( selectedIds.contains(physician.id) ) {
                viewHolder.selectionIndicator.setVisibility(View.VISIBLE);
                convertView.setBackgroundColor(greyBackground);
            } else {
                viewHolder.selectionIndicator.setVisibility(View.GONE);
                convertView.setBackgroundColor(whiteBackground);
            }
        } else {
            viewHolder.optionButton.setOnClickListener(this);
            viewHolder.optionButton.setTag(physician);
        }

        viewHolder.nameText.setText(physician.toString());

        String subTitle = physician.getSubtitle();
        // An empty or null subtitle hides the line instead of leaving a blank gap.
        if( subTitle==null || subTitle.isEmpty() ) {
            viewHolder.secondaryText.setVisibility(View.GONE);
        } else {
            viewHolder.secondaryText.setText(physician.getSubtitle());
            viewHolder.secondaryText.setVisibility(View.VISIBLE);
        }

        String detailText = physician.mood;
        if( detailText==null || detailText.isEmpty() ) {
            viewHolder.detailText.setVisibility(View.GONE);
        } else {
            viewHolder.detailText.setText(physician.mood);
            viewHolder.detailText.setVisibility(View.VISIBLE);
        }

        // show contact type group symbols
        if( physician.contact_type > 1 ) {
            viewHolder.presenceIndicator.setVisibility(View.GONE);
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage( "drawable://2131230998", viewHolder.profileImage, placeholderOptions );

            viewHolder.nameText.setTypeface(typeface, Typeface.BOLD);
        } else {
            // set the presence indicator
            viewHolder.presenceIndicator.setVisibility(View.VISIBLE);
            viewHolder.presenceIndicator.setImageBitmap(physician.getPresence().bitmap);
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage( physician.getThumbImageUrl(), viewHolder.profileImage, photoOptions );
            viewHolder.nameText.setTypeface(typeface, Typeface.NORMAL);
        }

        return convertView;
    }

    /**
     * Reloads the session value before notifying observers
     */
    @Override
    public void notifyDataSetChanged()
    {
        sessionToken = App.getServerUrl();
        super.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v)
    {
       // Two ids are handled: the option button opens the physician in its tag, and text3, the
       // mood text, shows a popup.
       switch( v.getId() )
        {
            case R.id.physician_option_button:
                // Any exception from open is reported through App.reportError and not passed to
                // the view system.
                if( v.getTag()!=null ) {
                    try {
                        ((Physician)v.getTag()).open(getContext());
                    } catch( Exception ex ) {
                        App.reportError( PhysicianAutoCompleteAdapter.class.getName(), ex, "" );
                    }
                }
                break;

            case R.id.text3:
                TextView textView = (TextView) v;
                // Empty text, or running inside PhysicianMessageActivity, ends the click without a
                // popup.
                if (textView.getText() == null || textView.getText().length() == 0 || inActivityContext) return;

                LayoutInflater inflater = LayoutInflater.from(getContext());
                View rootView = v.getRootView();
                // The root view only supplies layout parameters; passing false leaves the popup
                // content unattached until the PopupWindow shows it.
                View popupView = inflater.inflate(R.layout.popup_text_view, (ViewGroup) rootView, false);

                TextView popupTextView = (TextView) popupView.findViewById(R.id.text_view);
                popupTextView.setText(textView.getText());

                popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                popup.setOutsideTouchable(true);
                // A background drawable, together with setOutsideTouchable, lets a touch outside
                // the popup dismiss it.
                popup.setBackgroundDrawable(new ColorDrawable());
                popup.setFocusable(false);
                // Any touch inside the popup also dismisses it, and returning true consumes that
                // touch.
                popup.setTouchInterceptor(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        popup.dismiss();
                        return true;
                    }
                });
                popup.showAsDropDown(v);
        }
    }


    /**
     * Auto complete view holder
     */
    class AutoCompleteViewHolder {

        // physician's name
        TextView nameText;

        // physician's subtitle
        TextView secondaryText;

        // physician's mood
        TextView detailText;

        TextView hospitalName;

        // indicates if a physician is online or offline
        ImageView presenceIndicator;

        // physician's profile image
        ImageView profileImage;

        // selection indicator
        ImageButton selectionIndicator;

        ImageButton optionButton;

        public AutoCompleteViewHolder(View v)
        {
            nameText = (TextView) v.findViewById(R.id.text1);
            secondaryText = (TextView) v.findViewById(R.id.text2);
            detailText = (TextView) v.findViewById(R.id.text3);
            hospitalName = (TextView) v.findViewById(R.id.hospital_name);
            presenceIndicator = (ImageView) v.findViewById(R.id.physician_presence_indicator);
            selectionIndicator = (ImageButton) v.findViewById(R.id.selection_indicator);
            optionButton = (ImageButton) v.findViewById(R.id.physician_option_button);
            profileImage = (ImageView) v.findViewById(R.id.profile_image);

            // Mood text clicks go to the adapter's onClick, which recognises them by the id text3.
            detailText.setOnClickListener(PhysicianAutoCompleteAdapter.this);

            // The mode is fixed at construction, so hiding the option button once per holder is
            // enough.
            if( selectionMode ) {
                optionButton.setVisibility(View.GONE);
            }
        }
    }
}
