/*
 * Holds the views of one consult row in a FlexibleAdapter list, finding each by id once so binding
 * code can set the from, date, patient and comment texts and toggle the unread and stat
 * indicators.
 */
package com.rennotia.practiceunite.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennotia.practiceunite.R;
import com.joanzapata.iconify.widget.IconTextView;

public class ConsultViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
    public TextView fromText, dateText, patientText, commentsText;
    public View unreadIndicator;
    public IconTextView statIndicator;
    public ViewGroup rootLayout;

    /**
     * The adapter is passed to the superclass as the click listener; each lookup needs that id in
     * the row layout, or its field stays null.
     */
    public ConsultViewHolder(View itemView, eu.davidea.flexibleadapter.FlexibleAdapter clickListener) {
        super(itemView, clickListener);
        fromText = (TextView) itemView.findViewById(R.id.consult_from_text_view);
        commentsText = (TextView) itemView.findViewById(R.id.consult_comments_text_view);
        dateText = (TextView) itemView.findViewById(R.id.consult_date_text_view);
        patientText = (TextView) itemView.findViewById(R.id.consult_patient_text_view);
        unreadIndicator = itemView.findViewById(R.id.consult_unread_indicator);
        statIndicator = (IconTextView) itemView.findViewById(R.id.consult_stat_indicator);
        rootLayout = (ViewGroup) itemView.findViewById(R.id.root_layout);
    }
}
