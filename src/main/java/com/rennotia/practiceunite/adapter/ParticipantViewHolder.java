/*
 * Caches the views of one participant row so ParticipantsAdapter looks them up once per inflated
 * row and not on every bind.
 */
package com.rennotia.practiceunite.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.R;

class ParticipantViewHolder extends RecyclerView.ViewHolder {

    ImageView presenceIndicator;
    ImageView profileImage;
    ImageButton selectionButton;
    TextView nameText;
    TextView subtitleText;
    TextView moodText;
    TextView hospitalNameText;

    /**
     * Each findViewById runs once here; an id missing from the layout leaves its field null.
     */
    public ParticipantViewHolder(View view) {
        super(view);
        this.nameText = (TextView) view.findViewById(R.id.text1);
        this.subtitleText = (TextView) view.findViewById(R.id.text2);
        this.moodText = (TextView) view.findViewById(R.id.text3);
        this.hospitalNameText = (TextView) view.findViewById(R.id.hospital_name);
        this.presenceIndicator = (ImageView) view.findViewById(R.id.physician_presence_indicator);
        this.selectionButton = (ImageButton) view.findViewById(R.id.selection_indicator);
        this.profileImage = (ImageView) view.findViewById(R.id.profile_image);
    }
}
