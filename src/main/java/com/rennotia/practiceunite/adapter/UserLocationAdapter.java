/*
 * Shows NamedItem names in a list with at most one row checked, the one at selectedPosition. The
 * two-argument constructor leaves it at -1, so every row is unchecked.
 */
package com.rennotia.practiceunite.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.misc.NamedItem;

import java.util.List;

public class UserLocationAdapter extends ArrayAdapter<NamedItem> {

    private int selectedPosition = -1;

    public UserLocationAdapter(Context context, List<NamedItem> items) {
        super(context, R.layout.user_location_list_item, items);
    }

    public UserLocationAdapter(Context context, List<NamedItem> items, int selectedPosition) {
        super(context, R.layout.user_location_list_item, items);
        this.selectedPosition = selectedPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.user_location_list_item, parent, false);
        }
        CheckedTextView t1 = (CheckedTextView)convertView.findViewById(android.R.id.text1);
        NamedItem item = getItem(position);
        t1.setText(item.getName());
        // The check state is set on every bind, so a recycled row never keeps another position's
        // check mark.
        t1.setChecked(position == selectedPosition);
        return convertView;
    }
}
