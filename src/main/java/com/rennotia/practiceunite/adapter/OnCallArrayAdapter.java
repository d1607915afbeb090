/*
 * Shows a list of on-call physician pairs, one row per pair. Each row holds the pair's 1-based
 * position, the on-call physician's name, presence bitmap, mood, subtitle and thumbnail, plus a
 * covering section when a covering physician is present. Rows reuse an OnCallRowHolder stored as
 * the view tag. The holder's options button carries the on-call physician as its tag and opens
 * that physician when clicked.
 */
package com.rennotia.practiceunite.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennotia.practiceunite.OnCallActivity2;
import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.misc.image.ImageOptions;
import com.rennotia.practiceunite.model.Physician;

import java.util.List;

public class OnCallArrayAdapter extends ArrayAdapter<OnCallActivity2.PhysicianPair> {

    private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;
    LayoutInflater inflater;

    public OnCallArrayAdapter(Context context, int resource, List<OnCallActivity2.PhysicianPair> objects) {
        super(context, resource, objects);
        this.inflater = LayoutInflater.from(context);
        // One set of display options serves every thumbnail in the list, for both the on-call and
        // the covering physician.
        this.imageOptions = ImageOptions.selfiePlaceholderOptions();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OnCallRowHolder holder = null;

        // A new row is inflated and gets its holder once; a recycled row reuses the holder from
        // its tag.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.oncall_row, parent, false);
            holder = new OnCallRowHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (OnCallRowHolder) convertView.getTag();
        }

        OnCallActivity2.PhysicianPair physicianPair = getItem(position);
        // A row with a null pair or no on-call physician is returned without being rebound.
        if (physicianPair == null || physicianPair.getOnCallPhysician() == null) return convertView;

        // set position text
        holder.positionView.setText(getContext().getString(R.string.oncall_position, position + 1));
        holder.presenceIndicator.setImageBitmap(physicianPair.getOnCallPhysician().getPresence().bitmap);
        // onClick reads this tag to learn which physician the button opens.
        holder.optionsButton.setTag(physicianPair.getOnCallPhysician());
        // set name text
        holder.nameView.setText(physicianPair.getOnCallPhysician().toString());

        // TextUtils.isEmpty hides the mood for both null and "".
        if (TextUtils.isEmpty(physicianPair.getOnCallPhysician().mood)) {
            holder.moodView.setVisibility(View.GONE);
        } else {
            holder.moodView.setText(physicianPair.getOnCallPhysician().mood);
            holder.moodView.setVisibility(View.VISIBLE);
        }

        // set info text
        String specialty = physicianPair.getOnCallPhysician().getSubtitle();
        if (!TextUtils.isEmpty(specialty)) {
            holder.infoView.setText(specialty);
            holder.infoView.setVisibility(View.VISIBLE);
        } else {
            holder.infoView.setVisibility(View.GONE);
        }

        // Calling displayImage on a recycled ImageView replaces whatever load was bound to it
        // before.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(physicianPair.getOnCallPhysician().getThumbImageUrl(), holder.profileImageView, this.imageOptions);

        // Each bind sets the covering section's visibility explicitly, so a recycled row never
        // keeps a covering physician from an earlier pair.
        if (physicianPair.getCoveringPhysician() != null) {
            holder.coveringContainer.setVisibility(View.VISIBLE);
            holder.coveringNameView.setText(physicianPair.getCoveringPhysician().toString());
            holder.coveringSelfieIndicator.setImageBitmap(physicianPair.getCoveringPhysician().getPresence().bitmap);
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(physicianPair.getCoveringPhysician().getThumbImageUrl(), holder.coveringSelfieImage, this.imageOptions);
        } else {
            holder.coveringContainer.setVisibility(View.GONE);
        }

        return convertView;
    }


    /**
     * Static, so it keeps no reference to the adapter; each row owns one instance, which is also
     * the options button's click listener.
     */
    private static class OnCallRowHolder implements View.OnClickListener {

        TextView positionView;
        TextView coveringNameView;
        ViewGroup coveringContainer;
        ImageView coveringSelfieIndicator;
        ImageView profileImageView;
        ImageView presenceIndicator;
        ImageView coveringSelfieImage;
        ImageView optionsButton;
        TextView nameView;
        TextView moodView;
        TextView infoView;

        public OnCallRowHolder(View view) {
            this.positionView = (TextView) view.findViewById(R.id.on_call_position);
            this.coveringNameView = (TextView) view.findViewById(R.id.on_call_covering_physician);
            this.coveringContainer = (ViewGroup) view.findViewById(R.id.on_call_covering_container);
            // The on-call and covering containers each hold views with the same ids
            // (physician_presence_indicator, profile_image), so each lookup is scoped to its
            // container first to reach the right one.
            this.coveringSelfieIndicator = (ImageView) view.findViewById(R.id.on_call_covering_selfie_container)
                    .findViewById(R.id.physician_presence_indicator);

            this.profileImageView = (ImageView) view.findViewById(R.id.physician_oncall_container)
                    .findViewById(R.id.profile_image);

            this.presenceIndicator = (ImageView) view.findViewById(R.id.physician_oncall_container)
                    .findViewById(R.id.physician_presence_indicator);

            this.coveringSelfieImage = (ImageView) view.findViewById(R.id.on_call_covering_selfie_container)
                    .findViewById(R.id.profile_image);

            this.optionsButton = (ImageView) view.findViewById(R.id.on_call_options_button);

            this.nameView = (TextView) view.findViewById(R.id.text1);
            this.moodView = (TextView) view.findViewById(R.id.mood_text);
            this.infoView = (TextView) view.findViewById(R.id.info_text_1);

            // The listener is attached, but the button starts hidden, and getView never changes
            // its visibility.
            this.optionsButton.setOnClickListener(this);
            this.optionsButton.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {
            // The id and tag type are checked before the tag is cast, so a click on a button with
            // no Physician tag does nothing.
            if (view.getId() == R.id.on_call_options_button && view.getTag() != null &&
                    view.getTag() instanceof Physician) {

                Physician physician = (Physician) view.getTag();
                physician.open(view.getContext());
            }
        }
    }
}
