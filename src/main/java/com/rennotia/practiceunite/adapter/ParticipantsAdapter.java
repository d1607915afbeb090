/*
 * Shows a list of Physician participants in a RecyclerView, one participant_list_row per entry.
 * Each row shows the name, the subtitle and mood when present, a presence bitmap and a thumbnail.
 * The adapter works on its own copy of the list, which setParticipants replaces.
 */
package com.rennotia.practiceunite.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.misc.image.ImageOptions;
import com.rennotia.practiceunite.model.Physician;

import java.util.ArrayList;
import java.util.List;

public class ParticipantsAdapter extends RecyclerView.Adapter<ParticipantViewHolder> {

    private List<Physician> participants;

    public ParticipantsAdapter(List<Physician> participants) {
        // The list is copied, so later changes to the caller's list do not change what the adapter
        // shows; a null argument makes addAll throw.
        this.participants = new ArrayList<>();
        this.participants.addAll(participants);
    }

    @Override
    public int getItemCount() {
        return this.participants.size();
    }

    public List<Physician> getParticipants() {
        // Returns the adapter's own list, so changes made through it change the rows without
        // notifying the RecyclerView.
        return participants;
    }

    @Override
    public void onBindViewHolder(ParticipantViewHolder viewHolder, int position) {
        Physician p = this.participants.get(position);
        // A null entry is bound as a default Physician, so its row still gets filled.
        if (p == null) {
            p = new Physician();
        }

        viewHolder.nameText.setText(p.toString());
        String info = p.getSubtitle();
        if (info == null || info.length() == 0) {
            viewHolder.subtitleText.setVisibility(View.GONE);
        } else {
            viewHolder.subtitleText.setText(p.getSubtitle());
            viewHolder.subtitleText.setVisibility(View.VISIBLE);
        }
        if (p.mood == null || p.mood.isEmpty()) {
            viewHolder.moodText.setVisibility(View.GONE);
        } else {
            viewHolder.moodText.setVisibility(View.VISIBLE);
            viewHolder.moodText.setText(p.mood);
        }
        // The presence icon is made visible on every bind, whatever the participant.
        viewHolder.presenceIndicator.setVisibility(View.VISIBLE);
        viewHolder.presenceIndicator.setImageBitmap(p.getPresence().bitmap);
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(p.getThumbImageUrl(), viewHolder.profileImage,
                ImageOptions.selfiePlaceholderOptions());
    }

    @Override
    public ParticipantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(
                parent.getContext()).inflate(R.layout.participant_list_row, parent, false);
        return new ParticipantViewHolder(itemView);
    }

    public void setParticipants(List<Physician> participants) {
        // The list is replaced by a copy, but nothing is notified here, so the caller must call a
        // notify method for the rows to update.
        this.participants = new ArrayList<>();
        this.participants.addAll(participants);
    }
}
