/*
 * Binds a list of Physician objects to rows of the physician_list_row layout, showing presence and
 * profile photo for individuals and a placeholder for contact types above 1. The option button
 * stores only the physician id; a tap reloads that physician through the database DAO and opens
 * it, and does nothing when the row is missing or the query throws SQLException.
 */
package com.rennotia.practiceunite.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.image.ImageOptions;
import com.rennotia.practiceunite.model.Physician;

import java.sql.SQLException;
import java.util.List;

public class PhysicianListAdapter extends ArrayAdapter<Physician>
{

    /**
     * Created once per adapter and shared by every row's image load.
     */
    private final com.nostra13.universalimageloader.core.DisplayImageOptions photoOptions = ImageOptions.selfiePlaceholderOptions();

    // image placeholder options
    private final com.nostra13.universalimageloader.core.DisplayImageOptions placeholderOptions = ImageOptions.groupPlaceholderOptions();


    public PhysicianListAdapter(Context context, List<Physician> physicians)
    {
        // ArrayAdapter serves getItem and the count from this list.
        super(context, R.layout.physician_list_row, physicians);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        PhysicianViewHolder holder;

        // A new view gets a holder stored as its tag, and recycled views reuse it.
        if(view == null){
            view = LayoutInflater.from(getContext()).inflate(R.layout.physician_list_row, viewGroup, false);
            holder = new PhysicianViewHolder(view);
            view.setTag(holder);
        }else{
            holder = (PhysicianViewHolder)view.getTag();
        }

        Physician item = getItem(i);

        // A null item skips binding, so the row keeps whatever an earlier bind put in it.
        if(item != null){
            holder.nameText.setText(item.toString());

            // The subtitle is set as it is, even when empty, and the line is never hidden.
            holder.secondaryText.setText(item.getSubtitle());

            // Contact types above 1 get no presence indicator and a fixed drawable instead of a
            // photo.
            if( item.contact_type > 1 ) {
                holder.presenceIndicator.setVisibility(View.GONE);
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage( "drawable://2131230998", holder.profileImage, placeholderOptions );
            } else {
                holder.presenceIndicator.setVisibility(View.VISIBLE);
                holder.presenceIndicator.setImageBitmap(item.getPresence().bitmap);
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(item.getThumbImageUrl(), holder.profileImage, photoOptions);
            }

            // Only the id is stored, so a click reads the current database row rather than this
            // in-memory object.
            holder.optionButton.setTag(Integer.valueOf(item.id));
        }
        return view;
    }


    /**
     * Physician view Holder
     */
    private class PhysicianViewHolder {

        // physician's name
        TextView nameText;

        // physician's subtitle
        TextView secondaryText;

        // physician's detail text
        TextView detailText;

        TextView hospitalName;

        // indicates if a physician is online or offline
        ImageView presenceIndicator;

        // physician's profile image
        ImageView profileImage;

        // selection indicator
        ImageButton selectionIndicator;

        ImageButton optionButton;

        public PhysicianViewHolder(View v)
        {
            nameText = (TextView) v.findViewById(R.id.text1);
            secondaryText = (TextView) v.findViewById(R.id.text2);
            detailText = (TextView) v.findViewById(R.id.text3);
            hospitalName = (TextView) v.findViewById(R.id.hospital_name);
            presenceIndicator = (ImageView) v.findViewById(R.id.physician_presence_indicator);
            selectionIndicator = (ImageButton) v.findViewById(R.id.selection_indicator);
            optionButton = (ImageButton) v.findViewById(R.id.physician_option_button);
            profileImage = (ImageView) v.findViewById(R.id.profile_image);

            // One listener per holder reads the tag when clicked, so a recycled row opens the
            // physician it currently shows.
            optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() == null) return;

                    // Only an Integer tag triggers the lookup; a null query result opens nothing.
                    if (v.getTag() instanceof Integer) {
                        try {
                            Physician p = (Physician) App.getDatabaseHelper().getPhysicianDao().queryForId((Integer) v.getTag());
                            if (p != null)
                                p.open(getContext());
                        } catch (SQLException exception) {
                            // do nothing
                        }
                    }
                }
            });
        }
    }
}
