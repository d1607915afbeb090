/*
 * Shows approved special-interest names as a checkable list that edits the static filter, and
 * returns that filter as the result on back. onCreate stores the two DAOs in static fields,
 * initList sets the empty view and runs the first loadInterests, and each change or submit of the
 * search text reloads the list with a prefix match. InterestAdapter checks a row when its name is
 * in filter.specialties, and toggleInterest adds or removes that name and then redraws.
 */
package com.rennotia.practiceunite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.SearchView;
import android.widget.TextView;

import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.model.PhysicianOptions;
import com.rennotia.practiceunite.model.SpecialInterest;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a special list activity for special interests - which is a filter option for physicians
 */
public class SpecialInterestActivity2 extends PUListActivity implements
        SearchView.OnQueryTextListener {

    /**
     * Static, so every instance of this activity shares it. It must be non-null before rows are
     * drawn, a row is toggled or back is pressed.
     */
    static PhysicianOptions filter;

    InterestAdapter adapter;

    /**
     * The SearchView of this screen, read by loadInterests. It is null until the menu is
     * created, which loadInterests allows.
     */
    SearchView searchView;

    /**
     * Assigned in onCreate. A failed lookup there leaves the earlier value, possibly null, and
     * loadInterests then fails.
     */
    static Dao<SpecialInterest, Integer> interestDao;

    static Dao<Physician, Integer> physicianDao;

    public class InterestAdapter extends ArrayAdapter<String> {
        private Context context;

        private ArrayList<String> items;

        public InterestAdapter(Context context, int textViewResourceId,
                ArrayList<String> items) {
            super(context, textViewResourceId, items);
            this.context = context;
            this.items = items;
        }

        /**
         * Reuses convertView when one is given, so the checkbox is set from the filter for every
         * bound name rather than kept from an earlier row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.checkbox_list_item, parent, false);
            }

            String item = items.get(position);

            if (item != null) {
                TextView tt = (TextView) v.findViewById(R.id.text1);
                tt.setText(item);

                CheckBox cb = (CheckBox) v.findViewById(R.id.checkBox1);
                cb.setChecked(SpecialInterestActivity2.this.filter.specialties.contains(item));
            }

            return v;
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives the filter under the key filter with RESULT_OK.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("filter", filter);
        setResult(RESULT_OK, resultIntent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            interestDao = getDatabaseHelper().getSpecialInterestDao();
            physicianDao = getDatabaseHelper().getPhysicianDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.simple_search, menu);

        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setQueryHint("Search special interests");
        searchView.setOnQueryTextListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextChange(String s) {
        Log.v("dev.TESTPOINT", s);
        loadInterests();
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        loadInterests();
        return false;
    }

    public void loadInterests() {
        try {
            QueryBuilder<SpecialInterest, Integer> query = interestDao.queryBuilder();
            // Only the name column is selected, with DISTINCT, so each approved name appears once
            // even when several rows share it.
            query.selectColumns("name");
            query.distinct();

            Where where = query.where();
            where.eq("is_approved", true);

            // Non-empty search text keeps only names that begin with it; for example, car keeps
            // names starting with car.
            if (searchView != null && searchView.getQuery() != null
                    && !searchView.getQuery().toString().isEmpty()) {
                where.and().like("name", new SelectArg(searchView.getQuery() + "%"));
            }

            query.orderBy("name", true);

            List<SpecialInterest> interests = query.query();

            // now we have to go from a list of SpecialInterests to a list of
            // strings
            ArrayList<String> interestNames = new ArrayList<String>();
            for (SpecialInterest interest : interests)
                interestNames.add(interest.name);

            Log.v("dev", interestNames.size() + " results");
            // A new adapter is installed on every reload instead of updating the old one.
            adapter = new InterestAdapter(this, R.layout.checkbox_list_item, interestNames);
            setListAdapter(adapter);
        } catch (Exception e) {
            // A failure only logs its message, and the list keeps its previous adapter.
            Log.v("dev.TESTPOINT", e.getLocalizedMessage());
        }
    }

    /**
     * Reads the name from the current list adapter by row position. Adds it to the filter when
     * absent and removes it when present, then redraws so the checkboxes follow the filter.
     */
    public void toggleInterest(int position) {
        Log.v("dev.TESTPOINT", "Clicked: " + position);
        String interest = (String) getListAdapter().getItem(position);
        Log.v("dev", "Clicked special interest " + interest);

        if (!filter.specialties.contains(interest))
            filter.specialties.add(interest);
        else
            filter.specialties.remove(interest);

        adapter.notifyDataSetChanged();
    }

    /**
     * Must run once the list view exists, since it sets the empty view and does the first load.
     */
    void initList() {
        getListView().setEmptyView(findViewById(R.id.empty));
        loadInterests();
    }
}
