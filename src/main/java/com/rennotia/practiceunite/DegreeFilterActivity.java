/*
 * Shows a searchable, alphabetically indexed checklist of the distinct non-empty degree values in
 * the physician table, and lets the user toggle degrees in a filter object that is handed back to
 * the caller. setupList attaches an adapter with no cursor and starts loader 0. Each search-text
 * change restarts that loader. DegreeCursorLoader runs the grouped query in the background, and
 * onLoadFinished swaps in the resulting cursor and rebuilds the section index. A row click adds or
 * removes that row's degree in filter.degrees. A back press returns the filter as the "filter"
 * extra. The static physicianDao set in onCreate is what the static loader queries, so no load can
 * succeed before onCreate has assigned it.
 */
package com.rennotia.practiceunite;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.model.PhysicianOptions;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

/**
 * Select degrees from the list to filter the list of physicians
 */
public class DegreeFilterActivity extends PUListActivity implements LoaderManager
        .LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener {
    /**
     * Selected degree strings live in degrees: bindView reads them to check boxes, clicks and
     * clearFilter change them, and onBackPressed returns the whole object, so it must be non-null
     * before any row is bound or clicked.
     */
    PhysicianOptions filter;

    /**
     * ORM database interface - physician type only
     */
    static Dao<Physician, Integer> physicianDao;

    /**
     * Assigned only when the options menu is built, so it can still be null when the first load is
     * created.
     */
    SearchView searchView;

    DegreeCursorAdapter degreeAdapter;

    private void setSearchView(SearchView sv) {
        searchView = sv;
    }

    @Override
    public void onBackPressed() {
        // setResult has to come before super.onBackPressed, which finishes the activity; set
        // afterwards, the caller would not receive the filter.
        Intent result = new Intent();
        result.putExtra("filter", filter);
        setResult(RESULT_OK, result);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If the DAO cannot be obtained, the background query fails inside its own catch and
            // the list gets a null cursor instead of crashing here.
            physicianDao = getDatabaseHelper().getPhysicianDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Submitting adds nothing, because the list is already re-filtered on every keystroke.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // No args bundle is needed because onCreateLoader reads the current text straight from
        // searchView; reusing id 0 replaces the running load.
        getLoaderManager().restartLoader(0, null, this);
        return false;// Returning false to invoke default SearchView behavior
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_clear, menu);
        SearchView sv = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        setSearchView(sv);
        searchView.setQueryHint("Search degrees");
        searchView.setOnQueryTextListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        DegreeCursorLoader loader = new DegreeCursorLoader(this);
        // On the first initLoader the menu may not exist yet, so query stays null and every
        // non-empty degree is loaded.
        if (searchView != null && searchView.getQuery() != null) {
            loader.query = searchView.getQuery().toString();
        }
        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the adapter's reference so it never reads a cursor the loader is closing.
        degreeAdapter.swapCursor(null);
    }

    /**
     * The row's _id is the id of one physician holding that degree, because the query groups rows
     * by degree; the degree is then read from that physician record. Example: if "MD" is already
     * in the filter, a click removes it, otherwise the click adds it.
     */
    public void onDegreeClicked(int position) {
        Log.v("dev.TESTPOINT", "Clicked: " + position);
        Cursor degreeCursor = degreeAdapter.getCursor();
        degreeCursor.moveToPosition(position);
        int id = degreeCursor.getInt(degreeCursor.getColumnIndex("_id"));
        try {
            Physician physician = physicianDao.queryForId(id);
            Log.v("dev.TESTPOINT", "Clicked degree " + physician.degree);
            if (!filter.degrees.contains(physician.degree)) {
                filter.degrees.add(physician.degree);
            } else {
                filter.degrees.remove(physician.degree);
            }
            // Rebinds the visible rows so each checkbox re-reads filter.degrees.
            degreeAdapter.notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the same filter object and only empties its selection, so the result sent back on exit
     * is an empty degree set.
     */
    void clearFilter() {
        filter.degrees.clear();
        degreeAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The indexer is rebuilt for each new cursor because it is tied to the cursor it was built
        // with.
        degreeAdapter.swapCursor(cursor);
        degreeAdapter.updateIndexer(cursor);
        getListView().setAdapter(degreeAdapter);

        getListView().setFastScrollEnabled(true);
    }

    public static class DegreeCursorLoader extends CursorLoader {
        /**
         * Registered on every returned cursor so that content-change notifications on it force a
         * fresh load.
         */
        private final ForceLoadContentObserver observer;
        String query;

        public DegreeCursorLoader(Context context) {
            super(context);
            observer = new ForceLoadContentObserver();
        }

        /**
         * Builds a query equivalent to SELECT DISTINCT degree, _id WHERE [degree LIKE 'q%' AND]
         * degree <> '' GROUP BY degree ORDER BY degree, so typing "Ph" keeps only degrees starting
         * with "Ph". Any exception leaves the returned cursor null.
         */
        @Override
        public Cursor loadInBackground() {
            Cursor cursor = null;
            try {
                QueryBuilder qb = physicianDao.queryBuilder();
                qb.distinct();
                qb.selectColumns("degree", "_id");
                Where where = qb.where();
                // The argument-less and() joins the prefix clause to the following ne clause; with
                // an empty query only the ne clause remains.
                if (query != null && !query.isEmpty()) {
                    where.like("degree", query + "%");
                    where.and();
                }

                where.ne("degree", "");
                // The ascending order is required by the AlphabetIndexer, which assumes the cursor
                // is sorted on the indexed column.
                qb.orderBy("degree", true);

                // DISTINCT over both columns would still give one row per physician, since _id
                // differs; grouping leaves one row per degree.
                qb.groupBy("degree");
                // The cast exposes the underlying Android Cursor that CursorAdapter and
                // AlphabetIndexer need.
                AndroidDatabaseResults results = (AndroidDatabaseResults) physicianDao
                        .iterator(qb.prepare())
                        .getRawResults();
                cursor = results.getRawCursor();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                // Ensure the cursor window is filled
                cursor.getCount();
                Log.v("v", "Cursor count: " + cursor.getCount());
                cursor.registerContentObserver(observer);
            }
            return cursor;
        }
    }

    /**
     * The adapter starts with a null cursor, so no indexer exists until the first load finishes.
     * The from/to arrays are ignored by the constructor, and bindView fills the row views itself.
     */
    void setupList() {
        getListView().setEmptyView(findViewById(R.id.empty));
        degreeAdapter = new DegreeCursorAdapter(this,
                R.layout.checkbox_list_item, null,
                new String[]{"_id, degree"}, new int[]{android.R.id.text1});
        setListAdapter(degreeAdapter);
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Declared as an inner class so bindView can read the activity's filter.
     */
    public class DegreeCursorAdapter extends CursorAdapter implements SectionIndexer {
        /**
         * Stays null until a non-null cursor arrives; the section methods below fall back to empty
         * results or 0 until then.
         */
        AlphabetIndexer indexer;

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.checkbox_list_item, parent,
                    false);
        }

        public DegreeCursorAdapter(Context context, int layout, Cursor c, String[] from, int[]
                to) {
            super(context, c);
            updateIndexer(c);
        }

        public void updateIndexer(Cursor c) {
            if (c != null) {
                // The sections are a space followed by A through Z, looked up in the "degree"
                // column.
                indexer = new AlphabetIndexer(c, c.getColumnIndex("degree"), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
                indexer.setCursor(c);
            }
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String degree = cursor.getString(cursor
                    .getColumnIndex("degree"));

            TextView text1 = (TextView) view.findViewById(R.id.text1);

            text1.setText(degree);

            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox1);

            if (filter.degrees.contains(degree)) {
                Log.v("dev", "Filter contains: " + degree);
            } else {
                Log.v("dev", "Filter doesn't contain: " + degree);
            }

            // Check state always comes from the filter, so a recycled row never keeps a stale
            // tick.
            checkBox.setChecked(filter.degrees.contains(degree));
        }

        @Override
        public Object[] getSections() {
            return (indexer != null) ? indexer.getSections() : new Object[0];
        }

        @Override
        public int getPositionForSection(int section) {
            return (indexer != null) ? indexer.getPositionForSection(section) : 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            return (indexer != null) ? indexer.getSectionForPosition(position) : 0;
        }
    }
}
