/*
 * Token input for string filters that renders each token as an inflated chip and can offer a
 * current-location suggestion. When the location filter is on and the focused field is empty with
 * no tokens, onTextChanged schedules a one-item adapter built from a string resource and opens its
 * dropdown. LocationSuggestionAdapter draws that first row with its own layout.
 */
package com.rennotia.practiceunite.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennotia.practiceunite.R;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A TokenAutoComplete-derived view that shows filters as tokens and can suggest the current location
 */
public class FilterTokenTextView extends TokenCompleteTextView<String> {
    /**
     * Off by default; setLocationFilter must turn it on before the suggestion can appear.
     */
    private boolean locationFilterEnabled = false;

    public FilterTokenTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(String str) {
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Uses the parent only for layout parameters; the library places the returned chip.
        LinearLayout ll = (LinearLayout) l.inflate(R.layout.filter_token_text_view, (ViewGroup) FilterTokenTextView.this.getParent(), false);
        TextView tv = (TextView) ll.findViewById(R.id.name);
        tv.setText(str);
        return ll;
    }

    @Override
    protected String defaultObject(String s) {
        // Returns null for any typed text instead of building a token object from it.
        return null;
    }

    @Override
    protected void onTextChanged(final CharSequence charSequence, int start, int before, int count) {
        // Super runs first so the library's token handling sees the change before the check below.
        super.onTextChanged(charSequence, start, before, count);
        if (locationFilterEnabled && hasFocus() && (charSequence != null && charSequence.length() == 0 && getObjects().size() == 0)) {
            // Runs 100 ms later. The conditions are not checked again at that point, so it still
            // runs if text was typed in the meantime.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    List<String> list = new ArrayList<>();
                    list.add(getContext().getString(R.string.filter_current_location));
                    // Replaces whatever adapter was set before with the single current-location
                    // entry.
                    setAdapter(new LocationSuggestionAdapter(getContext(), list, true));
                    showDropDown();
                }
            }, 100);
        }
    }

    public void setLocationFilter(boolean enabled) {
        locationFilterEnabled = enabled;
    }

    public class LocationSuggestionAdapter extends ArrayAdapter<String> {
        List<String> items;
        boolean fromCurrentLocation = false;

        private LocationSuggestionAdapter(Context context, List<String> data, boolean currentLocation) {
            super(context, android.R.layout.simple_spinner_dropdown_item, data);
            // Keeps its own copy; the rows shown come from the list passed to super.
            this.items = new ArrayList<>(data);
            this.fromCurrentLocation = currentLocation;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // Only the first row of a current-location adapter gets the special layout. A view
                // passed back for reuse keeps whichever layout it was built with.
                if (fromCurrentLocation && position == 0) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.filter_dropdown_current_location, parent, false);
                } else {
                    convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
                }
            }
            // Both layouts must contain a CheckedTextView with id text1, or this lookup or cast
            // fails.
            CheckedTextView textView = (CheckedTextView) convertView.findViewById(android.R.id.text1);
            String locationString = getItem(position);
            textView.setText(locationString);
            return convertView;
        }
    }
}
