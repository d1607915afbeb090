package com.rennotia.practiceunite.views;

import android.view.View;
import android.widget.TextView;

import com.rennotia.practiceunite.R;

/**
 * A view holder containing a simple title TextView
 */

public class TitleViewHolder extends d.a.b.b_2 {
    public TextView titleView;
    public TitleViewHolder(View itemView, d.a.a.b_2 clickListener, boolean allowItemClicks) {
        // clickListener and allowItemClicks pass unchanged to the superclass.
        super(itemView, clickListener, allowItemClicks);
        // The item layout must contain a TextView with id R.id.title; otherwise titleView is null.
        titleView = (TextView) itemView.findViewById(R.id.title);
    }
}
