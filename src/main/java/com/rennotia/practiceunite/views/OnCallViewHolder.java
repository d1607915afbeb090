/*
 * Holds one list row's four on-call text views for a FlexibleAdapter, looking each up once in the
 * constructor so binding code can set text through the public fields without repeated findViewById
 * calls.
 */
package com.rennotia.practiceunite.views;

import android.view.View;
import android.widget.TextView;

import com.rennotia.practiceunite.R;

public class OnCallViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
    public TextView categoryText;
    public TextView departmentText;
    public TextView shiftTimeText;
    public TextView locationText;


    public OnCallViewHolder(View itemView, eu.davidea.flexibleadapter.FlexibleAdapter listener) {
        super(itemView, listener);
        categoryText = itemView.findViewById(R.id.on_call_category_textview);
        departmentText = itemView.findViewById(R.id.on_call_department_textview);
        shiftTimeText = itemView.findViewById(R.id.shift_time_textview);
        locationText = itemView.findViewById(R.id.on_call_location_textview);
    }
}
