/*
 * Lists distinct department names from the stored procedures, with alphabetical fast scrolling and
 * a prefix filter typed into the action-bar search box. onCreate fills the static DAO that the
 * background loader reads. setupList attaches an adapter with no cursor and starts loader 0. Each
 * text change restarts that loader, which picks up the current search text when it is created.
 * onLoadFinished swaps the new cursor into the adapter and rebuilds its alphabet index, and a
 * tapped row is resolved through its _id to a procedure whose department opens the scheduling
 * screen.
 */
package com.rennotia.practiceunite;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.rennotia.practiceunite.model.Procedure;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;

@EActivity(R.layout.activity_department_search)
public class DepartmentSearchActivity extends PUListActivity implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener {
    SearchView searchView;
    private void setSearchView(SearchView searchView) {
        this.searchView = searchView;
    }

    DepartmentAdapter adapter;
    /**
     * Static so the static nested loader can reach it; it is set in onCreate, and if it is still
     * null when a load runs, the failure is caught and the loader returns a null cursor.
     */
    static Dao<Procedure, Integer> procedureDao;

    public static class DepartmentLoader extends CursorLoader {
        /**
         * Registered on each returned cursor so that a content change reported on it forces the
         * loader to load again.
         */
        private final ForceLoadContentObserver observer= new ForceLoadContentObserver();
        /**
         * The search prefix is copied from the search view in onCreateLoader; when it is null or
         * empty, no where clause is added and every department is listed.
         */
        String query;
        public DepartmentLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            // Stays null if building or running the query throws, so the loader hands back a null
            // cursor rather than an exception.
            Cursor cursor = null;
            try {
                QueryBuilder qb = procedureDao.queryBuilder();
                qb.distinct();
                qb.selectColumns("department", "_id");

                if (query != null) {
                    if (!query.isEmpty()) {
                        // Prefix match: typing "Car" binds "Car%" through a SelectArg, so the text
                        // goes in as a bound parameter and matches names that start with it.
                        qb.where().like("department", new SelectArg("" + query + "%"));
                    }
                }
                qb.orderBy("department", true);
                // Grouping by department leaves one row per name, even though _id is also
                // selected.
                qb.groupBy("department");
                PreparedQuery prepared = qb.prepare();
                // Unwraps ORMLite's results to the raw Android Cursor, which CursorAdapter and
                // AlphabetIndexer work with.
                cursor = ((AndroidDatabaseResults) procedureDao.iterator(prepared).getRawResults()).getRawCursor();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                cursor.getCount();
                Log.v("v", "Cursor count: "+ cursor.getCount());
                cursor.registerContentObserver(observer);
            }
            return cursor;

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        try {
            procedureDao = getDatabaseHelper().getProcedureDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public class DepartmentAdapter  extends CursorAdapter implements SectionIndexer {
        AlphabetIndexer indexer;

        public DepartmentAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, c);
            updateIndexer(c);
        }

        public void updateIndexer(Cursor c) {
            if (c != null) {
                // Sections are a space followed by A to Z, matched against the department column,
                // so the cursor has to be sorted by department, as the loader's orderBy does.
                indexer  = new AlphabetIndexer(c, c.getColumnIndex("department"), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
                indexer.setCursor(c);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(android.R.layout.simple_list_item_1, viewGroup, false);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView tv = (TextView) view.findViewById(android.R.id.text1);
            tv.setText(cursor.getString(cursor.getColumnIndex("department")));
        }


        // Interface SectionIndexer methods
        @Override
        public int getPositionForSection(int sectionIndex) {
            // Before any cursor arrives there is no indexer, so fast scroll falls back to position
            // 0 and an empty section list.
            return (indexer != null) ? indexer.getPositionForSection(sectionIndex) : 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            return (indexer != null) ? indexer.getSectionForPosition(position) : 0;
        }

        @Override
        public Object[] getSections() {
            return (indexer != null) ? indexer.getSections() : new Object[0];
        }
    }

    @AfterViews
    void setupList() {
        getListView().setEmptyView(findViewById(R.id.empty));
        // Starts with a null cursor; rows appear only once onLoadFinished swaps in the loader's
        // result.
        setListAdapter(adapter = new DepartmentAdapter(this, android.R.layout.simple_list_item_1, null,
                new String[] { "_id, department" }, new int[] {
                android.R.id.text1} ));
        // Uses the same loader id 0 that onQueryTextChange restarts, so each search replaces this
        // loader's data.
        getLoaderManager().initLoader(0,null,this);
    }



    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        DepartmentLoader loader = new DepartmentLoader(this);
        // The search view exists only after onCreateOptionsMenu has run, so an early load may run
        // with no filter.
        if (searchView != null && searchView.getQuery() != null) {
            loader.query = searchView.getQuery().toString();
        }
        return loader;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.simple_search, menu);
        setSearchView((SearchView)menu.findItem(R.id.menu_search).getActionView());
        searchView.setQueryHint("Search departments");
        searchView.setOnQueryTextListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Restarting rather than just reloading makes onCreateLoader run again and read the new
        // text.
        getLoaderManager().restartLoader(0,null,this);
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @ItemClick
    public void openDepartment(int position) {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        // The _id belongs to whichever procedure row the grouped query kept for that department,
        // so the lookup yields a procedure whose department name is passed on.
        int departmentId = cursor.getInt(cursor.getColumnIndex("_id"));
        try {
            Procedure procedure = procedureDao.queryForId(departmentId);
            SchedulingProcedureActivity_
                .builder(this)
                .withDepartment(procedure.department)
                .start();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        // The indexer is rebuilt for each new cursor because it holds the cursor it indexes.
        adapter.updateIndexer(data);
        getListView().setAdapter(adapter);
        getListView().setFastScrollEnabled(true);
    }

}
