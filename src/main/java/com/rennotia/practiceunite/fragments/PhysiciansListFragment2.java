/*
 * Shows a scrolling list of physicians and grows it page by page through the adapter's endless
 * scroll callback. The rows come from a loader reading local data, or from advanced filter results
 * returned by AdvancedFilterActivity_. Three fields decide what loading and paging do: filterJson
 * holds the active advanced filter, and searchRequest is a ready PlanFilter that takes priority in
 * onCreateLoader. The third, physicianIds, holds the ids just fetched by onLoadMore and tells
 * onLoadFinished to append rather than replace. Without a filter, paging fetches new physicians
 * from the server, saves them through ModelSync and restarts the loader to read them back; with a
 * filter, it asks the filter API for the next page of 50. The view fields and mode fields must be
 * set before setupRecyclerView runs.
 */
package com.rennotia.practiceunite.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.AdvancedFilterActivity_;
import com.rennotia.practiceunite.MDConsultActivity_;
import com.rennotia.practiceunite.MDContactActivity_;
import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.adapter.PhysicianListAdapter3;
import com.rennotia.practiceunite.loader.PhysicianListLoader;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.model.Consult;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.FilterApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.util.LinkActions;
import com.rennotia.practiceunite.util.MenuIconTinter;
import com.rennotia.practiceunite.util.ModelSync;
import com.rennotia.practiceunite.util.PlanFilter;
import com.rennotia.practiceunite.views.PhysicianSearchDialog;

import eu.davidea.fastscroller.FastScroller;

import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhysiciansListFragment2 extends androidx.fragment.app.Fragment
        implements androidx.loader.app.LoaderManager.LoaderCallbacks<List<Physician>>, eu.davidea.flexibleadapter.FlexibleAdapter.EndlessScrollListener {

    /**
     * Bound from the layout by SecureTextFragment; setupRecyclerView and every adapter swap use
     * it, so it must be set before setupRecyclerView is called.
     */
    RecyclerView recyclerView;

    FastScroller fastScroller;

    /**
     * Its activated state shows whether a non-empty advanced filter is in force; see
     * updateFilterIcon.
     */
    TextView filterIcon;

    /**
     * isCeoConnect is passed on when a chat or compose screen opens; isConsultDirectory makes
     * search results selectable and removes the options menu outside secure text mode.
     */
    boolean isCeoConnect =false, isConsultDirectory=false;

    /**
     * Mode code as the switches here map it: 1 secure text, 2 consult, 3 referral; other values
     * get the plain query and leave the dialog mode unset.
     */
    int actionType;

    private PhysicianSearchDialog filterDialog;
    PhysicianListAdapter3 adapter;
    private PlanFilter searchRequest;

    /**
     * While set, the loader is limited to these ids and its result is appended to the list instead
     * of replacing it.
     */
    private List<Integer> physicianIds=null;
    /**
     * Advanced filter as a JSON object string; null, empty and "{}" all count as no filter, per
     * isFilterEmpty.
     */
    private String filterJson = null;

    /**
     * Reloads the full list when a "syncCompleted" local broadcast arrives, but only while
     * attached, not being removed, with no filter or search request active and no loader running,
     * so a sync never overwrites filter results or races a load.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null && !isRemoving() && TextUtils.isEmpty(
                    filterJson) && searchRequest == null && !getLoaderManager().hasRunningLoaders()) {
                // Cleared so the reload reads every physician rather than only the ids of the last
                // fetched page.
                physicianIds = null;
                getLoaderManager().restartLoader(0, null, PhysiciansListFragment2.this);
            }
        }
    };

    protected void showFilterDialog() {
        PhysicianSearchDialog.Builder builder =
                new PhysicianSearchDialog.Builder((androidx.appcompat.app.AppCompatActivity) getActivity());

        // A search request first selects group mode, but action types 1 to 3 override it in the
        // switch below.
        if (searchRequest != null) {
            builder.setMode(PhysicianSearchDialog.SearchMode.GROUPS);
        }

        switch (actionType) {
            case 1:
                builder.setMode(PhysicianSearchDialog.SearchMode.SECURE_TEXT);
                break;
            case 2:
                builder.setMode(PhysicianSearchDialog.SearchMode.CONSULT);
                break;
            case 3:
                builder.setMode(PhysicianSearchDialog.SearchMode.REFERRAL);
                break;
        }

        builder.setSelectable(isConsultDirectory);

        filterDialog = builder.build();
        filterDialog.setPhysicianListener(new PhysicianSearchDialog.PhysicianListener() {
            @Override
            public void onPhysicianSelected(Physician physician) {
                // The callback can come after the fragment is detached or hidden, so the chat is
                // started only while an activity exists and the fragment is visible.
                if (getActivity() != null && isAdded() && isVisible()) {
                    physician.startPm(getActivity(),
                            isCeoConnect);
                }
            }
        });

        filterDialog.show();
        filterDialog.findViewById(R.id.edt_tool_search).requestFocus();
    }

    protected void showFilterMenu() {

        // With an active filter the user picks between clearing it (row 0) and editing it (row 1);
        // with none the filter screen opens straight away.
        if (!isFilterEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
            adapter.add("Clear");
            adapter.add("Filter");
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        filterJson = null;
                        searchRequest = null;
                        // Both filter sources are reset and the unfiltered list reloaded before
                        // the icon is turned off.
                        getLoaderManager().restartLoader(0, null, PhysiciansListFragment2.this);
                        updateFilterIcon();
                    } else {
                        // The answer arrives in onActivityResult, which branches on the result
                        // code alone.
                        AdvancedFilterActivity_.builder(PhysiciansListFragment2.this).ids(buildIdsJson()).filter(filterJson).startForResult(12345);
                    }
                }
            });
            // An earlier menu still on screen is cancelled first so only one is shown; onPause
            // cancels it too.
            if (listDialog != null && listDialog.isShowing()) {
                listDialog.cancel();
            }
            listDialog = builder.show();
        } else {
            AdvancedFilterActivity_.builder(this).ids(buildIdsJson()).filter(filterJson).startForResult(12345);
        }
    }

    private Dialog listDialog;

    @Override
    public void onDestroy() {
        // Dismissed here so the search dialog's window does not outlive the fragment.
        if(filterDialog!=null && filterDialog.isShowing())
            filterDialog.dismiss();
        super.onDestroy();
    }

    private boolean isFilterEmpty() {
        return TextUtils.isEmpty(filterJson) || filterJson.equals("{}");
    }

    /**
     * For action type 2 or 3, returns the consult or referral degrees as a JSON array string; for
     * example MD and DO become "["MD","DO"]". Returns null for any other type.
     */
    private String buildIdsJson() {

        String ids = null;

        switch (actionType) {
            case 2:
                ids = new JSONArray(Consult.getConsultDegrees()).toString();
                break;
            case 3:
                ids = new JSONArray(Consult.getReferralDegrees()).toString();
                break;
        }

        return ids;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_CANCELED drops every filter and reloads. Code 11 stores the returned filter and
        // reloads only when it is empty, so a non-empty filter leaves the current rows as they
        // are. RESULT_OK carries results to show.
        if(resultCode==Activity.RESULT_CANCELED) {
            filterJson = null;
            searchRequest = null;
            getLoaderManager().restartLoader(0, null, this);
        } else if (resultCode == 11) {
            filterJson = data.getStringExtra("filter");
            if (isFilterEmpty()) {
                filterJson = null;
                searchRequest = null;
                getLoaderManager().restartLoader(0, null, this);
            }
        } else if(resultCode==Activity.RESULT_OK) {
            applyFilterResults(data);
        }

        // Runs for every result code, so the icon follows whatever filterJson now holds.
        updateFilterIcon();
    }

    private void applyFilterResults(Intent data) {
        try {
            // filterJson is stored first, so even the no-results path below keeps the filter
            // active and the icon on.
            filterJson = data.getStringExtra("filter");
            String results = data.getStringExtra("results");

            if (!TextUtils.isEmpty(results)) {
                JSONArray jsonArray = new JSONArray(results);
                // An empty array shows a notice and falls back to the loader list; filterJson
                // stays set, so later paging still goes to the filter API.
                if (jsonArray.length() == 0) {
                    App.showPositiveDialog(getActivity(), "", "No Results", "OK", "", null);
                    getLoaderManager().restartLoader(0, null, this);
                } else {
                    final List<PhysicianListAdapter3.BaseItem> physicians = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        final JSONObject filterResult = jsonArray.getJSONObject(i);
                        // Each entry supplies both the physician and the distance and
                        // agency_location_id shown on its row.
                        final Physician physician = new Physician(jsonArray.getJSONObject(i));
                        physicians.add(new PhysicianListAdapter3.
                                PhysicianItem(physician,
                                filterResult.optString("distance"),
                                filterResult.optString("agency_location_id")));
                    }

                    // A new adapter is built so filter rows never mix with loader rows. The fast
                    // scroller is set up the same way as in onLoadFinished.
                    adapter = new PhysicianListAdapter3(
                            physicians, actionType, isConsultDirectory);
                    adapter.setEndlessScrollListener(this, new PhysicianListAdapter3.LoadingItem());
                    adapter.setTopEndless(false);
                    // 50 is the same page size that onLoadMore uses for filter paging.
                    adapter.setEndlessPageSize(
                            50);
                    recyclerView.setAdapter(adapter);
                    fastScroller.setAutoHideEnabled(true);
                    fastScroller.setAutoHideDelayInMillis(1000);
                    fastScroller.setIgnoreTouchesOutsideHandle(false);
                    fastScroller.setMinimumScrollThreshold(70);
                    adapter.setFastScroller(fastScroller);
                }
            } else {
                getLoaderManager().restartLoader(0, null, this);
            }
        } catch (Exception ex) {
            // Any JSON error is reported and the list is left as it was.
            App.reportError("PhysiciansListFragment", ex, ex.getLocalizedMessage());
        }
    }

    private void updateFilterIcon() {
        if (isFilterEmpty()) {
            filterIcon.setActivated(false);
        } else {
            filterIcon.setActivated(true);
        }
    }

    private PlanFilter createRequestParams(){
        PlanFilter requestParams;
        // Types 2 and 3 use plan-aware filters with an empty query and no plans; every other type
        // gets a bare empty query.
        switch (actionType){
            case 2:
                requestParams = PlanFilter.forQueryAndPlans("", null);
                break;
            case 3:
                requestParams = PlanFilter.forQueryAndPlansAlt("", null);
                break;
            default:
                requestParams = PlanFilter.forQuery("");
        }
        return requestParams;
    }

    void setupRecyclerView() {
        // Loader 1234 makes the first load and onLoadFinished destroys it; every later reload uses
        // id 0 through restartLoader.
        getLoaderManager().initLoader(1234, null, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // 1 is the vertical orientation, also used for the dividers below.
        layoutManager.setOrientation(1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(
                new androidx.recyclerview.widget.DividerItemDecoration(getActivity(), 1));
    }

    @Override
    public androidx.loader.content.Loader<List<Physician>> onCreateLoader(int id, Bundle args) {
        // A search request wins over the default parameters and ignores physicianIds.
        if (searchRequest != null) {
            return new PhysicianListLoader(getActivity(), searchRequest);
        } else {
            PlanFilter requestParams = createRequestParams();
            // When onLoadMore has set physicianIds, this limits the query to the freshly synced
            // physicians.
            requestParams.setIds(physicianIds);
            return new PhysicianListLoader(getActivity(), requestParams);
        }
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<List<Physician>> loader,
                  List<Physician> data) {

        // A null result is ignored, leaving the list and loaders unchanged.
        if (data != null) {
            final List<PhysicianListAdapter3.BaseItem> physicians = new ArrayList<>();

            for (Physician physician : data) {
                physicians.add(new PhysicianListAdapter3.PhysicianItem(physician));
            }
            // The first result creates the adapter and attaches the fast scroller; later results
            // reuse whichever adapter is current.
            if (adapter == null) {
                adapter = new PhysicianListAdapter3(physicians, actionType, isConsultDirectory);
                recyclerView.setAdapter(adapter);
                fastScroller.setAutoHideEnabled(true);
                fastScroller.setAutoHideDelayInMillis(1000);
                fastScroller.setIgnoreTouchesOutsideHandle(false);
                fastScroller.setMinimumScrollThreshold(70);
                adapter.setFastScroller(fastScroller);
            } else {
                // Ids being set means this load answers a load-more request, so they are cleared
                // and the rows appended, which also completes the pending load; otherwise the
                // whole data set is replaced.
                if(physicianIds!=null) {
                    physicianIds=null;
                    appendPhysicians(physicians);
                } else {
                    adapter.updateDataSet(physicians);
                }
            }

            // Set again after every load so the adapter in use, whether new or reused, keeps
            // asking for more rows at the bottom only.
            adapter.setEndlessScrollListener(this, new PhysicianListAdapter3.LoadingItem());
            adapter.setTopEndless(false);
            // Drops the one-time initial loader once it has delivered; reloads go through loader
            // 0.
            getLoaderManager().destroyLoader(1234);
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<List<Physician>> loader) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Secure text mode always gets the contacts menu. Other modes get the consult menu only
        // outside the consult directory and only when the user may write a consult or referral.
        if (actionType == 1) {
            inflater.inflate(R.menu.activity_recent_contacts, menu);
            MenuIconTinter.tintMenu(getActivity(), menu);
        } else {
            if (isConsultDirectory) {
                return;
            }
            if (Consult.canWriteConsult() || Consult.canWriteReferral()) {
                inflater.inflate(R.menu.activity_recent_consults, menu);
                MenuIconTinter.tintMenu(getActivity(), menu);
            }
        }
    }

    @Override
    public void onLoadMore(int itemCount, int pageSize) {
        // No filter: ask the server for physicians beyond the stored sync tables. Filter set:
        // request the next page of filter results.
        if (isFilterEmpty()) {

            ApiClient service = RetrofitFactory.createIfV2Api(ApiClient.class);

            // The stored "sync_tables" value is sent as it is and then replaced by the response's
            // tables, so the next call sends what this one received.
            Call<ResponseBody> call = service.loadMorePhysicians(App.getStringPref(
                    "sync_tables", "", App.getAppContext()));

            call.enqueue(new Callback<ResponseBody>() {

                @Override
                public void onResponse(Call<ResponseBody> call,
                                       Response<ResponseBody> response) {

                    try {
                        JSONObject result =
                                (JSONObject) new ServerResponse(response.body().string()).response;

                        JSONObject tables = result.optJSONObject("tables");

                        if (tables != null) {
                            App.setStringPref("sync_tables",
                                    tables.toString(),
                                    App.getAppContext());
                        }

                        JSONArray physicians = result.optJSONArray("physicians");

                        // No physicians completes the pending load with no new rows.
                        if (physicians == null || physicians.length() == 0) {
                            appendPhysicians(null);
                            return;
                        } else {
                            // Ids are collected while each physician is saved locally; the loader
                            // restart then reads them back, and onLoadFinished appends because
                            // physicianIds is set.
                            physicianIds = new ArrayList<>();
                            for (int i = 0; i < physicians.length(); i++) {
                                final JSONObject physicianJson = physicians.getJSONObject(i);
                                int physicianId = physicianJson.optInt("id");
                                // optInt gives 0 when "id" is missing, so such entries are still
                                // synced but not added to the id list.
                                if (physicianId > 0) {
                                    physicianIds.add(physicianId);
                                }

                                ModelSync.syncPhysician(
                                        physicianJson,
                                        App.getDatabaseHelper());
                            }

                            getLoaderManager().restartLoader(0, null, PhysiciansListFragment2.this);
                        }
                    } catch (Exception ex) {
                        App.reportError("PhysiciansListFragment",
                                ex,
                                "Error loading more users");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call,
                                      Throwable t) {
                    Log.e(PhysiciansListFragment2.class.getName(),
                            "Error loading more users");
                    // A failed call completes the pending load with no rows so the adapter stops
                    // waiting.
                    appendPhysicians(null);
                }
            });
        } else {
            try {
                // Limit is 50
                if (itemCount < 50) {
                    // Fewer than 50 rows means the first page was not full, so there is nothing
                    // more to fetch.
                    appendPhysicians(null);
                    return;
                }

                // The page number is the rows already shown divided by 50, rounded down: 100 rows
                // give page 2, and 120 rows also give page 2.
                int currentPage = itemCount / 50;
                // Use a page size of 50
                int limit = 50;

                // Each filter field becomes a query parameter, with page added; a malformed
                // filterJson is caught below and reported.
                HashMap<String, String> params = LinkActions.toStringMap(new JSONObject(filterJson));
                params.put("page", String.valueOf(currentPage));


                RetrofitFactory.createIfV2Api(FilterApiClient.class)
                        .getResults(params, limit)
                        .enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                try {
                                    String responseString = response.body().string();
                                    org.json.JSONArray array =
                                            (JSONArray) new ServerResponse(responseString).
                                                    response;

                                    // An empty page shows a toast and completes the load with no
                                    // rows.
                                    if (array == null || array.length() == 0) {
                                        App.showToast("No more results");
                                        appendPhysicians(null);
                                        return;
                                    }

                                    List<PhysicianListAdapter3.BaseItem> physicians = new ArrayList<>();

                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject filterResult = array.getJSONObject(i);
                                        Physician physician = new Physician(array.getJSONObject(i));
                                        physicians.add(new PhysicianListAdapter3.
                                                PhysicianItem(physician,
                                                filterResult.optString("distance"),
                                                filterResult.optString("agency_location_id")));
                                    }

                                    appendPhysicians(physicians);
                                } catch (Exception ex) {
                                    Log.e(PhysiciansListFragment2.class.getName(), "Error processing filter results response");
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                Log.e(PhysiciansListFragment2.class.getName(), "Error loading more filter results");
                                appendPhysicians(null);
                            }
                        });
            } catch (JSONException ex) {
                App.reportError(getClass().getName(), ex, "Error loading more filter results");
            }
        }
    }

    /**
     * Hands a page of rows, or null for none, to the adapter to complete the pending load, then
     * logs its endless counters; the adapter must already exist.
     */
    public void appendPhysicians(List<PhysicianListAdapter3.BaseItem> physicians) {
        adapter.onLoadMoreComplete(physicians);
        Log.d("PhysiciansListFragment","EndlessCurrentPage=" + adapter.getEndlessCurrentPage());
        Log.d("PhysiciansListFragment","EndlessPageSize=" + adapter.getEndlessPageSize());
        Log.d("PhysiciansListFragment","EndlessTargetCount=" + adapter.getEndlessTargetCount());
    }

    @Override
    public void noMoreLoad(int page) {

    }

    @Override
    public void onPause() {
        super.onPause();
        if (listDialog != null && listDialog.isShowing()) {
            listDialog.cancel();
        }

        // The sync receiver is registered only between onResume and onPause, so a sync while
        // paused triggers no reload.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver,
                new IntentFilter("syncCompleted"));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Showing the fragment again drops any search request and reloads the default list;
        // filterJson is kept.
        if (!hidden) {
            if (searchRequest != null) {
                searchRequest = null;
                getLoaderManager().restartLoader(0, null, this);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Compose opens a new contact message with the guest flag; New opens a consult screen for
        // the current action type.
        if (itemId == R.id.menu_compose_message) {
            MDContactActivity_.intent(getActivity()).ceoConnect(isCeoConnect).start();
            return true;
        }
        if (itemId == R.id.menu_new) {
            MDConsultActivity_.intent(getActivity()).consultType(actionType).start();
            return true;
        }
        return false;
    }

}
