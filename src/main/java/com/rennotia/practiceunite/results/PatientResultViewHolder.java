/*
 * Caches three TextViews of one result row, looked up once by id when the holder is built so that
 * each bind can reuse them. The adapter is handed to the base FlexibleViewHolder.
 */
package com.rennotia.practiceunite.results;

import android.view.View;
import android.widget.TextView;

import com.rennotia.practiceunite.R;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

class PatientResultViewHolder extends FlexibleViewHolder {

    final TextView nameText;
    final TextView dateText;
    final TextView badgeText;

    PatientResultViewHolder(View view, FlexibleAdapter adapter) {

        super(view, adapter);

        nameText = view.findViewById(R.id.text1);
        dateText = view.findViewById(R.id.text2);

        badgeText = view.findViewById(R.id.badgeTextView);


    }
}
