/*
 * Shows the on-call categories stored in the local database as a list grouped under location
 * headers, and lets the user narrow it by search text or by location. loadCategories is the hub:
 * it runs on every resume, after a location is picked or cleared, when the search box collapses
 * and when the search text is emptied, and each time it rebuilds both item lists and a new
 * adapter. The location menu goes through fetchLocations, which downloads the location list once
 * and then opens showLocationPicker; picking a row sets selectedLocation and reloads. Tapping a
 * real category opens its details screen.
 */
package com.rennotia.practiceunite;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.adapter.OnCallCategoryAdapter;
import com.rennotia.practiceunite.adapter.UserLocationAdapter;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.NamedItem;
import com.rennotia.practiceunite.model.OnCallCategory;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import okhttp3.ResponseBody;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

public class OnCallCategoryActivity extends PracticeUniteActivity {
    RecyclerView recyclerView;
    ViewGroup emptyView;
    TextView emptyText;
    TextView changeLocationLink;

    /**
     * Null until fetchLocations parses the server list; after that the same list is reused, so the
     * picker opens without another request.
     */
    private List<NamedItem> locations;
    private SearchView searchView;
    OnCallCategoryAdapter adapter;
    /**
     * Items shown in the list, each tied to its location header, plus an optional placeholder row
     * at index 0.
     */
    List<AbstractFlexibleItem> displayedItems;
    /**
     * Header-free copies of the same categories, used as the source when search text filters the
     * list, so filtered results appear without headers.
     */
    private List<AbstractFlexibleItem> allCategories;
    /**
     * Null means no location filter; set by a picker row and cleared by the picker's reset row.
     */
    private NamedItem selectedLocation;
    /**
     * Reloaded from the database on every loadCategories; showLocationPicker refuses to open while
     * it is null.
     */
    private Physician physician;


    /**
     * Reads a stored preference that defaults to false; it decides whether the location filter
     * menu item stays visible and whether headers show as soon as the adapter is built.
     */
    private boolean hospitalHasLocations() {
        return App.getBooleanPref("HOSPITAL_HAS_LOCATIONS", false, this);
    }


    private void showLocationPicker() {
        // physician is only set by loadCategories, and an empty or unparsed location list leaves
        // nothing to pick, so every one of these cases ends with a toast.
        if (physician == null || locations == null || locations.size() == 0) {
            App.showErrorToast("No locations found", this);
            return;
        }

        int currentLocId = selectedLocation != null ? selectedLocation.getId() : -1;

        // Stays -1 when nothing is selected or the selected id is not in the list; the position is
        // handed to the adapter together with the list.
        int initialPos = -1;


        if (currentLocId > 0) {
            for (int i = 0; i < locations.size(); i++) {
                if (locations.get(i).getId() == currentLocId) {
                    initialPos = i;
                    break;
                }
            }
        }

        int popupWidth = getResources().getDimensionPixelSize(R.dimen.on_call_location_popup_width);

        final ListPopupWindow popup = new ListPopupWindow(this);
        View anchorView = findViewById(R.id.menu_loc_filter_categories);

        popup.setAnchorView(anchorView);
        popup.setWidth(popupWidth);
        popup.setAdapter(new UserLocationAdapter(this, locations, initialPos));
        // Prompt position 0 places the reset row above the location rows.
        popup.setPromptPosition(0);

        View clearLocationRow = getLayoutInflater().inflate(R.layout.popup_locations_reset_selection, popup.getListView());
        if (clearLocationRow != null) {
            popup.setPromptView(clearLocationRow);
            clearLocationRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the selection drops the location_id filter, so the reload shows
                    // every category again, grouped around the user's saved location.
                    selectedLocation = null;
                    popup.dismiss();
                    loadCategories();
                }
            });
        }

        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes into locations, the same list the popup's adapter was built
                // from.
                selectedLocation = locations.get(position);
                popup.dismiss();
                loadCategories();
            }
        });

        popup.show();
    }

    private void loadCategories() {
        try {
            QueryBuilder qb = getDatabaseHelper().getOnCallCategoryDao().queryBuilder();
            // The physician is looked up by the stored user id; if no row matches, physician is
            // null and its use below throws into the catch block, which reports the error and
            // shows a toast.
            physician = getDatabaseHelper().getPhysicianDao().queryForId(App.getUserId(OnCallCategoryActivity.this));
            if (selectedLocation != null && selectedLocation.getId() > 0) {
                qb.where().eq("location_id", selectedLocation.getId());
            }

            NamedItem userLoc = physician.getSavedLocation();
            // With a saved location and either no filter or a positive location filter, rows at
            // the saved location sort first and the rest follow by case-insensitive name; with
            // saved location 7, Beta(7), Alpha(3) and Gamma(7) come back as Beta, Gamma, Alpha. A
            // selection whose id is 0 or less gets neither the location_id filter nor this
            // ordering, only name order.
            if (userLoc != null && (selectedLocation == null || selectedLocation.getId() > 0)) {

                int userLocId = userLoc.getId();
                String rawSql = "CASE WHEN location_id = " + userLocId + " THEN 1 ELSE 2 END, name COLLATE NOCASE ASC";
                qb.orderByRaw(rawSql);
            } else {
                qb.orderByRaw("name COLLATE NOCASE ASC");
            }

            List<OnCallCategory> categories = qb.query();

            displayedItems = new ArrayList<>();
            allCategories = new ArrayList<>();
            OnCallCategoryAdapter.CategoryHeaderItem lastHeader = null;
            // Headers are shared by key, either the selected or saved location id or 0 for the
            // catch-all group, so each group gets one header object however many categories it
            // holds.
            SparseArray<OnCallCategoryAdapter.CategoryHeaderItem> headers = new SparseArray<>();
            boolean headerAddedForUserLocation = false;
            for (OnCallCategory category : categories) {
                // With a location selected, every row goes under a single header named after that
                // location.
                if (selectedLocation != null) {
                    lastHeader = headers.get(selectedLocation.getId());
                    if (lastHeader == null) {
                        lastHeader = new OnCallCategoryAdapter.CategoryHeaderItem(selectedLocation.getName(), selectedLocation.getId());
                        headers.put(selectedLocation.getId(), lastHeader);
                    }
                } else if (category.location_id > 0 && userLoc != null && category.location_id == userLoc.getId()) {
                    lastHeader = headers.get(userLoc.getId());
                    if (lastHeader == null) {
                        lastHeader = new OnCallCategoryAdapter.CategoryHeaderItem(category.lname, category.location_id);
                        headers.put(category.location_id, lastHeader);
                    }
                    headerAddedForUserLocation = true;
                } else if (userLoc != null) {
                    lastHeader = headers.get(0);
                    if (lastHeader == null) {
                        lastHeader = new OnCallCategoryAdapter.CategoryHeaderItem("All Other", 0);
                        headers.put(0, lastHeader);
                    }
                } else {
                    lastHeader = null;
                }

                displayedItems.add(
                        new OnCallCategoryAdapter.CategoryItem(category, lastHeader));
                // Built with a null header so filtered search results are shown flat.
                allCategories.add(new OnCallCategoryAdapter.CategoryItem(category, null));
            }

            //add header for empty list: user location
            if (displayedItems.size() > 0 && userLoc != null && selectedLocation == null && !headerAddedForUserLocation) {
                // When no category belongs to the saved location, a placeholder row with id 0 and
                // the short empty text is put first under that location's header; the click
                // handler skips it because it only opens ids above 0.
                OnCallCategoryAdapter.CategoryHeaderItem header = new OnCallCategoryAdapter.CategoryHeaderItem(userLoc.getName(), userLoc.getId());
                OnCallCategory category = new OnCallCategory();
                category.id = 0;
                category.name = getResources().getString(R.string.oncall_categories_empty_short);
                displayedItems.add(0, new OnCallCategoryAdapter.CategoryItem(category, header));
            }

            // A new layout manager is set on every reload, just as the adapter below is rebuilt
            // every time.
            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            if (displayedItems.size() == 0) {
                // The change-location link only shows when a location filter produced the empty
                // result.
                if (selectedLocation != null) {
                    emptyText.setText(getResources().getString(R.string.oncall_categories_empty_at_location, selectedLocation.getName()));
                    changeLocationLink.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setText(getResources().getString(R.string.oncall_categories_empty));
                    changeLocationLink.setVisibility(View.GONE);
                }
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                // The previous adapter's data set is cleared so it no longer holds the rows of the
                // last load.
                if (adapter != null)
                    adapter.updateDataSet(null);

            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                adapter = new OnCallCategoryAdapter(displayedItems);
                if (hospitalHasLocations())
                    adapter.setDisplayHeadersAtStartUp(true);
                adapter.addListener(new FlexibleAdapter.OnItemClickListener() {

                    @Override
                    public boolean onItemClick(View view, int position) {
                        AbstractFlexibleItem listItem = (AbstractFlexibleItem) adapter.getItem(position);
                        if (listItem instanceof OnCallCategoryAdapter.CategoryItem) {
                            OnCallCategory category = ((OnCallCategoryAdapter.CategoryItem) listItem).category;
                            // Only categories with a positive id open the details screen, which
                            // leaves out the placeholder row.
                            if (category != null && category.id > 0) {
                                OnCallCategoryDetailsActivity_.intent(OnCallCategoryActivity.this).category(category).start();
                            }
                        }

                        return false;
                    }
                });
                recyclerView.setAdapter(adapter);
                // Sticky headers are switched on 500 ms after the adapter is attached; an
                // IllegalStateException from that call is swallowed, so the list still shows, only
                // without sticky headers.
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            adapter.setStickyHeaders(true);
                        } catch (IllegalStateException e) {
                        }
                    }
                }, 500);

                recyclerView.setHasFixedSize(true);
                recyclerView.setItemAnimator(new DefaultItemAnimator());

            }
        } catch (Exception e) {
            // Any database or view error lands here: it is reported, a toast is shown, and the
            // views keep whatever they showed before.
            App.reportError("OnCallCategoryActivity", e, "Error loading on-call categories");
            App.showErrorToast("Error loading on-call categories", OnCallCategoryActivity.this);
        }


    }


    @Override
    public void onBackPressed() {
        // Back first collapses an open search box and only leaves the screen once search is
        // closed.
        if (searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
        } else
            super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar mActionBar = getActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }
        App.saveBreadcrumb(getResources().getString(R.string.on_call), this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_on_call_categories, menu);

        MenuItem searchBtn = menu.findItem(R.id.menu_search);

        MenuItemCompat.setOnActionExpandListener(searchBtn, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing search reloads from the database, which restores the headers and
                // drops any text filter.
                searchView.onActionViewCollapsed();
                loadCategories();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searchView.onActionViewExpanded();
                return true;
            }
        });

        searchView = (SearchView) searchBtn.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Submitting behaves the same as typing the same text.
                return onQueryTextChange(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (adapter != null && displayedItems != null) {
                    // hasNewFilter skips the work when the text matches the current filter. Empty
                    // text rebuilds the grouped list; any other text filters fresh copies of the
                    // header-free list after a 200 ms delay, so allCategories stays intact for
                    // later filters.
                    if (adapter.hasNewFilter(newText)) {
                        if (newText != null && newText.length() == 0) {
                            loadCategories();
                        } else {
                            adapter.setFilter(newText);
                            adapter.filterItems(new ArrayList<>(allCategories), 200);
                        }
                    }
                }
                return true;
            }
        });

        // Without hospital locations the location filter item is hidden, so the picker cannot be
        // opened.
        if (!hospitalHasLocations()) {
            MenuItem locFilter = menu.findItem(R.id.menu_loc_filter_categories);
            if (locFilter != null) {
                locFilter.setVisible(false);
            }
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume rebuilds the list from the database each time the screen comes
        // back.
        loadCategories();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {

        super.onStop();
    }

    void refreshLocations() {

        // Delegates to fetchLocations, which only calls the server when no list is cached yet.
        fetchLocations();

    }

    void onLocationLinkClick() {
        // Underlines the link before reloading; the reload keeps the current location selection.
        changeLocationLink.setPaintFlags(changeLocationLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        loadCategories();
    }

    /**
     * Locations are fetched once per activity instance unless parsing them failed. Later taps reuse the list.
     */
    void fetchLocations() {
        if (locations != null) {
            showLocationPicker();
            return;
        }

        // The progress dialog covers the request and is closed in either callback unless the
        // activity is already finishing.
        progressDialog = ProgressDialog.show(OnCallCategoryActivity.this, "", "Please wait");
        ApiClient apiService = RetrofitFactory.createIfV2Api(ApiClient.class);

        Call<ResponseBody> call = apiService.changeUserLocation(ServerApi.addCommonParams(null));

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Results that arrive after the activity starts finishing are dropped.
                if (isFinishing())
                    return;

                if (response != null) {
                    try {
                        // The response data must be a JSON array of location objects; a missing
                        // body, a different data type or a bad item throws into the catch below.
                        ServerResponse serverResponse = new ServerResponse(response.body().string());
                        JSONArray listWrapper = (JSONArray) serverResponse.data;

                        locations = new ArrayList<>();
                        for (int i = 0; i < listWrapper.length(); i++) {
                            NamedItem item = NamedItem.fromJson(listWrapper.getJSONObject(i));
                            locations.add(item);
                        }
                        // Sorted by name with String.compareTo, so ordering is case-sensitive:
                        // "Zeta" sorts before "alpha".
                        Collections.sort(locations, new Comparator<NamedItem>() {
                            @Override
                            public int compare(NamedItem o1, NamedItem o2) {
                                return o1.getName().compareTo(o2.getName());
                            }
                        });


                    } catch (Exception e) {
                        App.showErrorToast("Error", OnCallCategoryActivity.this);
                        App.reportError("OnCallCategoryActivity", e, "Error processing locations list");
                        // Resetting to null lets the next tap try the request again, and the
                        // picker call below then shows the "No locations found" toast.
                        locations = null;
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    Log.d("LocationList", "----------------Complete -------------------");
                    showLocationPicker();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                t.printStackTrace();
                if (isFinishing())
                    return;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                    // The error dialog only appears when the progress dialog was still showing.
                    App.showErrorDialog(OnCallCategoryActivity.this, "Unable to get locations");
                }
            }
        });

    }

}
