/*
 * Row holder for a FlexibleAdapter list showing a title and an optional subtitle. The title view
 * is public for direct binding, while the subtitle is reached only through setSubtitle, which
 * controls its visibility.
 */
package com.rennotia.practiceunite.views;

import android.view.View;
import android.widget.TextView;

import com.rennotia.practiceunite.R;

public class TwoLineViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
    public TextView titleText;
    private TextView subtitleText;

    public TwoLineViewHolder(View itemView, eu.davidea.flexibleadapter.FlexibleAdapter listener) {
        super(itemView, listener);
        titleText = (TextView) itemView.findViewById(R.id.text1);
        subtitleText = (TextView) itemView.findViewById(R.id.text2);
    }

    /**
     * Null or empty text sets GONE, so the row collapses to one line.
     */
    public void setSubtitle(CharSequence subtitle) {
        if (subtitle != null && subtitle.length() != 0) {
            subtitleText.setText(subtitle);
            subtitleText.setVisibility(View.VISIBLE);
        } else {
            subtitleText.setVisibility(View.GONE);
        }
    }
}
