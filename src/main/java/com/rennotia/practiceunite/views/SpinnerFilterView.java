/*
 * Labelled spinner filter built from a map of display keys to values. setOptions lists a leading
 * placeholder followed by the map keys, preselects the entry whose value matches the given one,
 * and tracks the chosen key in selectedValue. getValueAt maps a position back to its value.
 */
package com.rennotia.practiceunite.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.rennotia.practiceunite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SpinnerFilterView extends LinearLayout {
    private TextView labelView;
    private Spinner spinner;
    /**
     * Both are set by setOptions, which must run before getValueAt.
     */
    private HashMap<String, String> valueMap;
    private List<String> keys;
    private String selectedValue = "";

    public SpinnerFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.filter_spinner_view, this, true);

        spinner = (Spinner) findViewById(R.id.spinner);
        labelView = (TextView) findViewById(R.id.filter_label);
    }

    public String getValueAt(int index) {
        // Position 0 is the placeholder, which gives null unless it is also a map key.
        return valueMap.get(keys.get(index));
    }

    public void setOptions(HashMap<String, String> map, String firstOption, String value) {
        valueMap = new HashMap<>(map);
        // keySet and values of the same unchanged HashMap iterate in the same order, so value
        // index i lines up with key index i + 1 after the placeholder.
        keys = new ArrayList<>(valueMap.keySet());

        keys.add(0, firstOption);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, new ArrayList<>(keys));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);

        // The match is case-insensitive and the last match wins. Example: keys [placeholder, A, B]
        // with values [a, b] and value "B" selects position 2. No match, or a null value, leaves
        // the spinner on the placeholder.
        if (value != null) {
            int selectedIndex = -1;
            List<String> valueList = new ArrayList<>(valueMap.values());
            for (int i = 0; i < valueList.size(); i++) {
                String s = valueList.get(i);
                if (s.equalsIgnoreCase(value)) {
                    selectedIndex = i + 1;
                }
            }

            if (selectedIndex >= 0) {
                spinner.setSelection(selectedIndex);
            }
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the key text, not the value; the placeholder gives an empty string.
                if (position == 0) {
                    selectedValue = "";
                } else {
                    selectedValue = keys.get(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    public void setLabel(String label) {
        labelView.setText(label);
    }

    public void setOnItemClickListener(AdapterView.OnItemSelectedListener listener) {
        // Replaces the listener set in setOptions, so selectedValue stops updating. A later
        // setOptions call replaces this listener in turn.
        spinner.setOnItemSelectedListener(listener);
    }
}
