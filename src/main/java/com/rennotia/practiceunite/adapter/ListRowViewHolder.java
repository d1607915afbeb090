/*
 * Holds the views of one list row, each looked up by id once when the holder is built. Small
 * setters control the badge, mute icon, presence image and title. Getters expose the date and
 * avatar views so callers can fill those themselves.
 */
package com.rennotia.practiceunite.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.model.Physician;

class ListRowViewHolder extends RecyclerView.ViewHolder {
    TextView primaryText;
    TextView secondaryText;
    TextView tertiaryText;
    private final TextView badgeView;
    private final TextView dateView;
    private final ImageView presenceView;
    private final ImageView mutedView;
    private final ImageView avatarView;

    ListRowViewHolder(View itemView) {
        super(itemView);
        primaryText = (TextView) itemView.findViewById(R.id.text1);
        secondaryText = (TextView) itemView.findViewById(R.id.text2);
        tertiaryText = (TextView) itemView.findViewById(R.id.text3);
        badgeView = (TextView) itemView.findViewById(R.id.badgeTextView);
        dateView = (TextView) itemView.findViewById(R.id.date_text);
        presenceView = (ImageView) itemView.findViewById(R.id.physician_presence_indicator);
        mutedView = (ImageView) itemView.findViewById(R.id.notification_muted_view);
        avatarView = (ImageView) itemView.findViewById(R.id.profile_image);
    }

    void hidePresence() {
        presenceView.setVisibility(View.GONE);
    }

    /**
     * A count of zero or less hides the badge completely; a count of 3 shows "3".
     */
    void setBadgeCount(int count) {
        if (count > 0) {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setText(String.valueOf(count));
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    void setMuted(boolean isMuted) {
        mutedView.setVisibility(isMuted ? View.VISIBLE : View.GONE);
    }

    void setPrimaryText(String text) {
        this.primaryText.setText(text);
    }

    /**
     * A null presence hides the image but keeps its space (INVISIBLE), while hidePresence removes
     * it from the layout (GONE).
     */
    void setPresence(Physician.Presence presenceState) {
        if (presenceState != null) {
            presenceView.setVisibility(View.VISIBLE);
            presenceView.setImageBitmap(presenceState.bitmap);
        } else {
            presenceView.setVisibility(View.INVISIBLE);
        }
    }

    TextView getDateView() {
        return dateView;
    }

    ImageView getAvatarView() {
        return avatarView;
    }
}
