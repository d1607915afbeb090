/*
 * Lets the user pick which filter category to edit for a PhysicianOptions object, then hands the
 * edited object back to the caller. setupAdapter builds a single "Insurance Plan" row; its second
 * line summarises the insurance plans held in the shared filter. Menu item numbers route to
 * sub-screens, which are started for a result with the current filter. onFilterResult swaps in the
 * returned filter and redraws the list. Pressing back always returns the current filter under the
 * "filter" extra with RESULT_OK.
 */
package com.rennotia.practiceunite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rennotia.practiceunite.model.PhysicianOptions;

import java.util.ArrayList;

public class FilterSelectActivity extends PUListActivity {

    /**
     * Shared state: the adapter reads it at draw time, the sub-screens receive it, and
     * onBackPressed returns it.
     */
    PhysicianOptions filter;

    FilterAdapter adapter;

    @Override
    public void onBackPressed() {

        Intent returnIntent = new Intent();
        // The result key "filter" is the same key that onFilterResult reads back from the
        // sub-screens.
        returnIntent.putExtra("filter", filter);
        setResult(RESULT_OK, returnIntent);

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onFilterResult(int requestCode, Intent data) {
        Log.v("dev.TESTPOINT", "" + requestCode + ": " + data);

        // Replaces the whole filter object rather than merging into it.
        filter = (PhysicianOptions) data.getSerializableExtra("filter");

        Log.v("dev.TESTPOINT", filter.degrees.toString());

        // The adapter reads the new filter field when it redraws, so the summary row reflects the
        // returned selections.
        adapter.notifyDataSetChanged();
    }

    public void onFilterMenuItem(int filterItem) {
        // Codes 0 and 1 reach empty handlers, and 2 and 3 open sub-screens; any other value is
        // ignored.
        switch (filterItem) {
            case 0:
                onNoneFilterSelected();
                break;
            case 1:
                onNoneFilterCleared();
                break;
            case 2:
                openSpecialInterestsFilter();
                break;
            case 3:
                openInsuranceFilter();
                break;
        }
    }

    void setupAdapter() {
        ArrayList<String> filterList = new ArrayList<String>();

        filterList.add("Insurance Plan");

        adapter = new FilterAdapter(this, android.R.layout.simple_list_item_2, filterList);
        setListAdapter(adapter);
    }

    public class FilterAdapter extends ArrayAdapter<String> {
        private Context context;
        private ArrayList<String> items;

        public FilterAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
            super(context, textViewResourceId, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so a view is inflated only when there is none to reuse.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(android.R.layout.simple_list_item_2, null);
            }

            String text = items.get(position);

            if (text != null) {
                TextView tt = (TextView) convertView.findViewById(android.R.id.text1);
                TextView bt = (TextView) convertView.findViewById(android.R.id.text2);
                tt.setText(text);
                // Summary by plan count: three plans show "3 selected", one plan shows that plan's
                // name, and none shows "All".
                bt.setText(filter.insurancePlans.size() > 1 ? filter.insurancePlans.size() + " selected" : filter.insurancePlans.size() == 1 ? filter.insurancePlans.get(0).name : "All");

            }

            return convertView;
        }
    }

    public void onNoneFilterSelected() {

    }

    public void onNoneFilterCleared() {
    }

    public void openSpecialInterestsFilter() {
        // Uses the same request code 1 as openInsuranceFilter, so the request code does not tell
        // the two screens' results apart.
        SpecialInterestsFilterActivity_.createIntentBuilder(this)
                .filter(filter).startForResult(1);
    }

    public void openInsuranceFilter() {
        InsurancePlanFilterActivity_.newInsurancePlanFilterBuilder(this)
                .filter(filter).startForResult(1);
    }
}
