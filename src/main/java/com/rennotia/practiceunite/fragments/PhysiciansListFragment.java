/*
 * Shows the physician directory as a list backed by a database cursor from loader 0. Three kinds
 * of narrowing sit on top of it: live text filtering of the cursor adapter, a group-contacts
 * query, and a replacement adapter built from search results returned by another screen. Two
 * pieces of state steer this: activeQuery chooses the loader's query, and filterJson records the
 * last search filter. A local "syncCompleted" broadcast, heard only between onResume and onPause,
 * reloads the cursor while neither is set. Scrolling to the bottom asks the sync service for more
 * rows and shows a footer until the next load finishes.
 */
package com.rennotia.practiceunite.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.adapter.PhysicianAutoCompleteAdapter;
import com.rennotia.practiceunite.adapter.PhysicianListAdapter2;
import com.rennotia.practiceunite.loader.PhysicianCursorLoader;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.orm.DatabaseHelper;
import com.rennotia.practiceunite.util.PlanFilter;
import com.rennotia.practiceunite.util.SyncUtil;
import com.rennotia.practiceunite.views.PhysicianSearchDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhysiciansListFragment extends androidx.fragment.app.ListFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {

    PhysicianListAdapter2 adapter;
    private PhysicianAutoCompleteAdapter resultsAdapter;
    private final DatabaseHelper databaseHelper = App.getDatabaseHelper();
    View searchView;
    View loadingFooter;
    private Dialog pendingDialog;
    private EditText searchInput;
    /**
     * Item count at which the last end-of-list fetch was triggered; onScroll compares against it
     * so that repeated scroll callbacks at the same end act only once.
     */
    int lastScrollEnd = 0;

    /**
     * Non-null only while the group-contacts query is active; onCreateLoader uses it instead of
     * the default query, and the sync receiver skips reloads while it is set.
     */
    private PlanFilter activeQuery;


    boolean multiSelect = false;

    private PhysicianSearchDialog searchDialog;

    /**
     * Last filter string returned by the search screen; any non-empty value stops the sync
     * receiver from reloading the list.
     */
    private String filterJson = null;

    /**
     * A filter carrying "groups_only" switches to a query for group contacts only (contact types
     * 2 and 3); otherwise the "results" array decides what the list shows.
     */
    private void handleSearchResults(Intent data) {
        try {
            filterJson = data.getStringExtra("filter");
            if (filterJson != null) {
                try {
                    JSONObject filter = new JSONObject(filterJson);
                    // getString throws when "groups_only" is absent, and the JSONObject
                    // constructor throws on invalid JSON, so the inner catch sends every such
                    // filter on to the results branch below.
                    String groupsOnly = filter.getString("groups_only");

                    if (groupsOnly != null) {
                        List<Integer> groupContactTypes = new ArrayList<>();
                        groupContactTypes.add(2);
                        groupContactTypes.add(3);
                        activeQuery = new PlanFilter.FilterBuilder()
                                .withContactTypes(groupContactTypes).build();
                        getLoaderManager().restartLoader(0, null, this);

                        setListAdapter(adapter);
                        getActivity().supportInvalidateOptionsMenu();
                        return;
                    }
                } catch (Exception ex) {
                    //Not a groups filter; continue with the search results.
                }
            }

            String resultsJson = data.getStringExtra("results");
            // A missing or empty results payload puts the cursor adapter back and reloads it.
            if (TextUtils.isEmpty(resultsJson)) {
                setListAdapter(adapter);
                getLoaderManager().restartLoader(0, null, this);
                return;
            }
            JSONArray results = new JSONArray(resultsJson);
            // An empty array shows a "No Results" dialog and reinstalls the cursor adapter without
            // reloading it.
            if (results.length() == 0) {

                App.showPositiveDialog(
                        getActivity(),
                        "",
                        "No Results",
                        "OK",
                        "",
                        null
                );
                setListAdapter(adapter);
                return;
            }
            // A non-empty array replaces the cursor adapter with one built directly from the JSON
            // rows; the next onLoadFinished swaps the cursor adapter back in.
            resultsAdapter = new PhysicianAutoCompleteAdapter(getActivity(), results, null);
            setListAdapter(resultsAdapter);

        } catch (JSONException ex) {
            // A malformed results string is reported and leaves whatever adapter is currently set.
            App.reportError("PhysiciansListFragment", ex, ex.getLocalizedMessage());
            return;
        }
    }

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Update the list when the data has changed
            if(getActivity() == null || isRemoving() || !TextUtils.isEmpty(filterJson) || activeQuery != null) return;
            // A load already in progress is left to finish rather than restarted, since its cursor
            // will arrive through onLoadFinished anyway.
            if(getLoaderManager().hasRunningLoaders()){
                //Loader is already loading so don't reset it.
                return;
            }

            getLoaderManager().restartLoader(0, null, PhysiciansListFragment.this);
        }
    };


    private boolean hasNoFilter() {
        // Treats null, "" and the empty JSON object "{}" as no filter; anything else, even
        // whitespace, counts as a filter.
        return TextUtils.isEmpty(filterJson) || filterJson.equals("{}");
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor cursor) {
        // Reinstalls the cursor adapter after each finished load, so search results shown through
        // resultsAdapter are replaced by the cursor list.
        try{
            if(adapter != null){
                adapter.swapCursor(cursor);
            }
            setListAdapter(adapter);
            if(!isResumed()){
                setListShown(true);
            }

            // Hide loading footer if showing
            if(getListView().getFooterViewsCount() > 0){
                // Removes the footer that onScroll added while the sync service fetched more rows.
                getListView().removeFooterView(loadingFooter);
            }
        }catch(Exception ex){
            ex.printStackTrace();
            // Any failure while updating the list is recorded with Crashlytics instead of crashing
            // the screen.
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        // Drops the cursor so the adapter stops reading from data the loader is releasing.
        if(adapter != null)
            adapter.swapCursor(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts with no cursor; onLoadFinished supplies it from loader 0.
        adapter = new PhysicianListAdapter2(getActivity(), null, multiSelect);
        setListAdapter(adapter);
        setHasOptionsMenu(true);
        getLoaderManager().initLoader(0, null, this);

        loadingFooter = getActivity().getLayoutInflater().inflate(R.layout.list_loading_indicator, null);

        // searchView is assigned in onCreateView, which runs before onActivityCreated.
        searchInput = searchView.findViewById(R.id.edt_tool_search);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Each edit filters the cursor adapter with the lowercased text; rows shown
                // through resultsAdapter are not filtered by this field.
                String text = searchInput.getText().toString()
                        .toLowerCase(Locale.getDefault());

                adapter.getFilter().filter(text);

            }
        });
        getListView().setFastScrollEnabled(true);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The end is reached when first plus visible equals total. For example, first 40 +
                // visible 10 = total 50 triggers once and sets lastScrollEnd to 50; further
                // callbacks at 50 return until the total grows, say to 70.
                int currentScrollPosition = firstVisibleItem + visibleItemCount;
                if (currentScrollPosition != totalItemCount || lastScrollEnd == currentScrollPosition) {
                    return;
                }
                // Recorded before the running-loader check, so an end reached during a load does
                // not trigger again until the item count changes.
                lastScrollEnd = currentScrollPosition;

                // Start loading more users here
                if (getLoaderManager().hasRunningLoaders()) return;

                if(SyncUtil.hasPhysicianSync()) {
                    //Request more physicians from the sync service.
                    App.startSyncService(getActivity());

                    //Show loading footer
                    if (getListView().getFooterViewsCount() == 0) {
                        // Added at most once; onLoadFinished removes it when the new rows arrive.
                        getListView().addFooterView(loadingFooter);
                    }

                }
            }
        });

    }



    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        //Query database
        if (activeQuery != null) {
            // Uses the group query while it is set; otherwise the loader gets a filter built from
            // a null query.
            return new PhysicianCursorLoader(getActivity(), activeQuery);
        }
        return new PhysicianCursorLoader(getActivity(), PlanFilter.forQuery(null));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_recent_contacts, menu);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 0 (Activity.RESULT_CANCELED) clears both filters and reloads the full list.
        if (resultCode == 0) {
            filterJson = null;
            activeQuery = null;
            setListAdapter(adapter);
            getLoaderManager().restartLoader(0, null, this);
        } else if (resultCode == 11) {
            // For code 11, only an empty filter resets and reloads the list; a non-empty one is
            // stored, which blocks sync refreshes but leaves the current list as shown.
            filterJson = data.getStringExtra("filter");
            if (hasNoFilter()) {
                filterJson = null;
                activeQuery = null;
                setListAdapter(adapter);
                getLoaderManager().restartLoader(0, null, this);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // RESULT_OK carries a filter and results that handleSearchResults turns into a group
            // query or a results list.
            handleSearchResults(data);
        }
        // Runs for every result code so the menu reflects the new filter state.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        searchView = inflater.inflate(R.layout.search_view_layout, container, false);
        return searchView;
    }

    @Override
    public void onDestroy() {
        if (searchDialog != null && searchDialog.isShowing()) {
            // Dismisses a search dialog that is still open so it does not outlive the fragment.
            searchDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Becoming visible again drops the group query and reloads; filterJson is left unchanged.
        if(!hidden && activeQuery != null) {
            //Reset group filter
            activeQuery = null;
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_search) {
            PhysicianSearchDialog.Builder builder = new PhysicianSearchDialog.Builder(
                    (AppCompatActivity) getActivity());

            if(activeQuery != null){
                // While the group query is active, the dialog searches in group mode.
                builder.setMode(PhysicianSearchDialog.SearchMode.GROUPS);
            }
            builder.setSelectable(multiSelect);
            searchDialog = builder.build();
            searchDialog.setPhysicianListener(new PhysicianSearchDialog.PhysicianListener() {
                @Override
                public void onPhysicianSelected(Physician physician) {
                    // The selection may arrive after the fragment is detached or hidden, so the
                    // physician is opened only while it is still attached and visible.
                    if (getActivity() != null && isAdded() && isVisible()) {
                        physician.startPm(getActivity(), multiSelect);
                    }
                }
            });

            searchDialog.show();
            searchDialog.findViewById(R.id.edt_tool_search).requestFocus();
        }

        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }

        // Returning false lets normal menu handling continue, so the activity and other fragments
        // also see the item.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pendingDialog != null && pendingDialog.isShowing()) {
            pendingDialog.cancel();
        }
        // Broadcasts sent while paused are not received; onResume registers the receiver again for
        // "syncCompleted".
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, new IntentFilter("syncCompleted"));
    }
}
