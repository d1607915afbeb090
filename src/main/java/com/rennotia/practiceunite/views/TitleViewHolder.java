/*
 * FlexibleAdapter view holder that binds one TextView, found by id title, from the item view.
 */
package com.rennotia.practiceunite.views;

import android.view.View;
import android.widget.TextView;

import com.rennotia.practiceunite.R;

/**
 * A view holder containing a simple title TextView
 */

public class TitleViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
    public TextView titleView;
    /**
     * The adapter and the click flag go straight to FlexibleViewHolder.
     */
    public TitleViewHolder(View itemView, eu.davidea.flexibleadapter.FlexibleAdapter clickListener, boolean allowItemClicks) {
        super(itemView, clickListener, allowItemClicks);
        titleView = (TextView) itemView.findViewById(R.id.title);
    }
}
