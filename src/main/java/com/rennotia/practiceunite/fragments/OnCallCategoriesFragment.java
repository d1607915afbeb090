/*
 * Shows the hospital's on-call categories from the local database in a list grouped under location
 * headers, and lets the user narrow it by location or by search text. loadCategories is the one
 * place the list is built: it queries, orders and groups the categories around the physician's
 * saved location, then replaces the adapter. setupEmptyView, the location picker and the search
 * view all lead back to it. Choosing a location runs from onLocationFilterClicked through
 * loadLocations, which fetches the locations once and caches them, to showLocationPicker, whose
 * choice is kept in selectedLocation for the next loadCategories. Searching filters a flat,
 * headerless copy of the categories.
 */
package com.rennotia.practiceunite.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.OnCallCategoryDetailsActivity_;
import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.adapter.OnCallCategoryAdapter;
import com.rennotia.practiceunite.adapter.OnCallCategoryAdapter.CategoryHeaderItem;
import com.rennotia.practiceunite.adapter.OnCallCategoryAdapter.CategoryItem;
import com.rennotia.practiceunite.adapter.UserLocationAdapter;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.NamedItem;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.model.OnCallCategory;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.misc.ServerApi;
import com.j256.ormlite.stmt.QueryBuilder;

import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OnCallCategoriesFragment extends androidx.fragment.app.Fragment
{
    RecyclerView recyclerView;
    ViewGroup emptyView;
    TextView emptyText, underlinedLabel;
    OnCallCategoryAdapter categoryAdapter;
    /**
     * Flat copy of every loaded category with no header, used as the source list when the search
     * view filters; unlike visibleItems it never holds the placeholder row.
     */
    private List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> categoryItems;
    /**
     * Rows given to the adapter, each tied to its header, plus the placeholder row when the saved
     * location has no categories.
     */
    List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> visibleItems;
    private SearchView searchView;
    private Physician physician;
    Dialog progressDialog;
    /**
     * Locations fetched from the server, sorted by name; null until the first fetch parses, after
     * which loadLocations reuses it without another request.
     */
    private List<NamedItem> locations;
    /**
     * Location chosen in the picker; null means no location filter, and loadCategories then groups
     * around the physician's saved location instead.
     */
    private NamedItem selectedLocation;

    /**
     * Reads the stored flag that decides whether the location menu item is shown and whether
     * headers are displayed when the list first appears.
     */
    private boolean isLocationFilterEnabled()
    {
        return App.getBooleanPref("HOSPITAL_HAS_LOCATIONS", false, App.getAppContext());
    }

    /**
     * Opens a popup list of the cached locations under the location menu item, with the current
     * choice marked. Picking a row stores it in selectedLocation and reloads; the reset row,
     * present only when a location is chosen, clears it and reloads.
     */
    private void showLocationPicker()
    {
        // physician is set by loadCategories, so the picker also refuses to open before a list has
        // been loaded.
        if (physician == null || locations == null || locations.size() == 0)
        {
            App.showToast("No locations found");
            return;
        }
        int locationId = -1;
        int selectedIndex = -1;
        if (selectedLocation != null)
        {
            locationId = selectedLocation.getId();
        }
        // Finds the row of the current choice so the adapter can mark it; with no choice,
        // selectedIndex stays -1 and no row is marked.
        if (locationId > 0) for (int i = 0; i < locations.size(); i++)
        {
            if (locations.get(i).getId() == locationId)
            {
                selectedIndex = i;
                break;
            }
        }
        final int popupWidth = getResources().getDimensionPixelSize(R.dimen.on_call_location_popup_width);
        final ListPopupWindow listPopupWindow = new ListPopupWindow(getActivity());
        listPopupWindow.setAnchorView(getActivity().findViewById(R.id.menu_loc_filter_categories));
        listPopupWindow.setWidth(popupWidth);
        UserLocationAdapter adapter = new UserLocationAdapter(getActivity(), locations, selectedIndex);
        listPopupWindow.setAdapter(adapter);
        // Prompt position 0 places the prompt view above the list rows, so the reset button sits
        // at the top of the popup.
        listPopupWindow.setPromptPosition(0);
        View footerView = getLayoutInflater().inflate(R.layout.popup_locations_reset_selection, listPopupWindow.getListView());
        // The reset row only makes sense when a location is chosen, so without a choice the popup
        // has no prompt view.
        if (locationId > 0 && footerView != null)
        {
            listPopupWindow.setPromptView(footerView);
            Button resetButton = (Button)footerView.findViewById(R.id.reset_selection_button);
            resetButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    selectedLocation = null;
                    listPopupWindow.dismiss();
                    loadCategories();
                }
            });
        }
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position indexes the same locations list that was given to the adapter, so the
                // clicked row maps straight to its location.
                selectedLocation = locations.get(position);
                listPopupWindow.dismiss();
                loadCategories();
            }
        });
        listPopupWindow.show();
    }

    void onLocationFilterClicked()
    {
        loadLocations();
    }

    /**
     * Rebuilds the whole list from the database on each call, replacing any earlier adapter, and
     * shows the empty view instead when nothing matches.
     */
    private void loadCategories()
    {
        try
        {
            QueryBuilder<OnCallCategory, ?> query = App.getDatabaseHelper().getOnCallCategoryDao().queryBuilder();
            // The current user's physician record supplies the saved location used for ordering
            // and headers below.
            physician = App.getDatabaseHelper().getPhysicianDao().queryForId(App.getUserId(App.getAppContext()));

            // A chosen id of 0 or less is treated as no filter, so every category is queried.
            if (selectedLocation != null && selectedLocation.getId() > 0)
            {
                query.where().eq("location_id", selectedLocation.getId());
            }

            NamedItem savedLocation = physician.getSavedLocation();
            boolean showDefault = true;
            if (savedLocation != null)
            {
                // Saved-location categories go first when no location is chosen or the chosen one
                // has a positive id. For saved location 7, rows with location_id 7 get sort key 1
                // and all others 2, and each group is then sorted by name ignoring case.
                if (selectedLocation == null || selectedLocation.getId() > 0)
                {
                    showDefault = false;
                    query.orderByRaw("CASE WHEN location_id = " + savedLocation.getId() + " THEN 1 ELSE 2 END, name COLLATE NOCASE ASC");
                }
            }

            // Without a saved location, or with a chosen location whose id is 0 or less, rows are
            // ordered by name alone.
            if (showDefault)
            {
                query.orderByRaw("name COLLATE NOCASE ASC");
            }

            List<OnCallCategory> categories = query.query();
            visibleItems = new ArrayList<>();
            categoryItems = new ArrayList<>();
            boolean savedLocationHeaderAdded = false;
            CategoryHeaderItem categoryHeaderItem = null;
            // Headers keyed by location id, so every row of one location points at a single shared
            // header object; key 0 is the "All Other" group.
            SparseArray<CategoryHeaderItem> headerItemSparseArray = new SparseArray<>();
            for (OnCallCategory category : categories)
            {
                // With a chosen location every row gets that location's header. Otherwise rows at
                // the saved location get a header named from the row's lname, and the rest go
                // under "All Other". With neither, categoryHeaderItem stays null and the list has
                // no headers.
                if (selectedLocation != null)
                {
                    categoryHeaderItem = headerItemSparseArray.get(selectedLocation.getId());
                    if (categoryHeaderItem == null)
                    {
                        categoryHeaderItem = new CategoryHeaderItem(selectedLocation.getName(),selectedLocation.getId());
                        headerItemSparseArray.put(selectedLocation.getId(), categoryHeaderItem);
                    }
                }
                else if (category.location_id > 0 && savedLocation != null && category.location_id == savedLocation.getId())
                {
                    categoryHeaderItem = headerItemSparseArray.get(savedLocation.getId());
                    if (categoryHeaderItem == null)
                    {
                        categoryHeaderItem = new CategoryHeaderItem(category.lname, category.location_id);
                        headerItemSparseArray.put(category.location_id, categoryHeaderItem);
                    }
                    savedLocationHeaderAdded = true;
                }
                else if (savedLocation != null)
                {
                    categoryHeaderItem = headerItemSparseArray.get(0);
                    if (categoryHeaderItem == null)
                    {
                        categoryHeaderItem = new CategoryHeaderItem("All Other", 0);
                        headerItemSparseArray.put(0, categoryHeaderItem);
                    }
                }
                // Each category is added twice: with its header for display, and without one for
                // search filtering.
                visibleItems.add(new CategoryItem(category, categoryHeaderItem));
                categoryItems.add(new CategoryItem(category, null));
            }

            // When no category belongs to the saved location but others exist, a row with id 0 and
            // a short empty message is put first under the saved location's header so that group
            // still shows; the click handler below ignores it.
            if (visibleItems.size() > 0 && savedLocation != null && selectedLocation == null && !savedLocationHeaderAdded)
            {
                CategoryHeaderItem hosp = new CategoryHeaderItem(savedLocation.getName(), savedLocation.getId());
                OnCallCategory category = new OnCallCategory();
                category.id = 0;
                category.name = getResources().getString(R.string.oncall_categories_empty_short);
                visibleItems.add(0, new CategoryItem(category, hosp));
            }

            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
            // On an empty result the old adapter, if any, is cleared and the method returns before
            // a new one is made. The message names the chosen location and shows the underlined
            // label only when a location filter is active.
            if (visibleItems.size() == 0)
            {
                if (selectedLocation != null)
                {
                    emptyText.setText(getResources().getString(R.string.oncall_categories_empty_at_location, selectedLocation.getName()));
                    underlinedLabel.setVisibility(View.VISIBLE);
                }
                else
                {
                    emptyText.setText(getResources().getString(R.string.oncall_categories_empty));
                    underlinedLabel.setVisibility(View.GONE);
                }
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                if (categoryAdapter != null) categoryAdapter.updateDataSet(null);
                return;
            }
            else
            {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
            // A fresh adapter is built on every load, so the click listener and sticky-header
            // setup below are repeated each time.
            categoryAdapter = new OnCallCategoryAdapter(visibleItems);

            if (isLocationFilterEnabled())
            {
                categoryAdapter.setDisplayHeadersAtStartUp(true);
            }
            categoryAdapter.addListener(new eu.davidea.flexibleadapter.FlexibleAdapter.OnItemClickListener()
            {
                @Override
                public boolean onItemClick(View view, final int position)
                {
                    eu.davidea.flexibleadapter.items.AbstractFlexibleItem adapterItem = categoryAdapter.getItem(position);
                    if (adapterItem instanceof OnCallCategoryAdapter.CategoryItem)
                    {
                        OnCallCategoryAdapter.CategoryItem categoryItem = (OnCallCategoryAdapter.CategoryItem)adapterItem;
                        if (categoryItem.category != null && categoryItem.category.id > 0) // zero for the placeholder of a saved location without categories
                        {
                            OnCallCategoryDetailsActivity_.createIntentBuilder(getActivity())
                                    .category(categoryItem.category)
                                    .start();
                        }
                    }
                    return false;
                }
            });

            recyclerView.setAdapter(categoryAdapter);

            // Sticky headers are switched on half a second after the adapter is attached; an
            // IllegalStateException from that call is swallowed, leaving the list without sticky
            // headers.
            recyclerView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        categoryAdapter.setStickyHeaders(true);
                    }
                    catch (IllegalStateException ignore)
                    {
                        // ignored
                    }
                }
            }, 500);

            recyclerView.setHasFixedSize(true);
            recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        }
        catch (Exception ex)
        {
            App.reportError(OnCallCategoriesFragment.class.getName(), ex, "Error loading on-call categories");
            App.showToast("Error loading on-call categories");
        }
    }

    /**
     * Underlines the label shown in the empty view, then performs the first load of the list.
     */
    protected void setupEmptyView()
    {
        underlinedLabel.setPaintFlags(underlinedLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        loadCategories();
    }

    /**
     * Shows the picker at once when locations are cached; otherwise fetches them behind a progress
     * dialog, caches them and shows the picker from the callback.
     */
    void loadLocations()
    {
        if (locations != null)
        {
            showLocationPicker();
            return;
        }

        progressDialog = ProgressDialog.show(getActivity(), "", "Please wait");
        final Call<ResponseBody> locationCall;
        ApiClient locationApi = RetrofitFactory.createIfV2Api(ApiClient.class);
        locationCall = locationApi.changeUserLocation(ServerApi.addCommonParams(null));
        locationCall.enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                // The callback can arrive after the fragment has left its activity; then nothing
                // is shown.
                if (getActivity() == null)
                {
                    return;
                }
                if (response != null)
                {
                    try
                    {
                        ServerResponse resp = new ServerResponse(response.body().string());
                        // The payload is expected to be a JSON array of location objects; any
                        // other shape throws and lands in the catch below.
                        JSONArray locations = (JSONArray)resp.response;
                        List<NamedItem> loaded = new ArrayList<>();
                        for (int i = 0; i < locations.length(); i++)
                        {
                            JSONObject locInfo = locations.getJSONObject(i);
                            NamedItem loc = NamedItem.fromJson(locInfo);
                            loaded.add(loc);
                        }
                        // Sorted by name with String.compareTo, which is case-sensitive, so
                        // uppercase initials come before lowercase ones.
                        Collections.sort(loaded, new Comparator<NamedItem>()
                        {
                            @Override
                            public int compare(NamedItem lhs, NamedItem rhs)
                            {
                                return lhs.getName().compareTo(rhs.getName());
                            }
                        });
                        // Only a fully parsed list is cached; on an error the field keeps its
                        // earlier value.
                        OnCallCategoriesFragment.this.locations = loaded;
                    }
                    catch (Exception ex)
                    {
                        App.showToast("Error");
                        App.reportError(OnCallCategoriesFragment.class.getName(), ex, "Error processing locations list");
                    }
                    // The dialog is closed and the picker shown even after a parse error; if
                    // nothing was ever cached, showLocationPicker then reports that no locations
                    // were found.
                    if (progressDialog != null && progressDialog.isShowing())
                    {
                        progressDialog.cancel();
                    }
                    showLocationPicker();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                t.printStackTrace();
                if (getActivity() == null)
                {
                    return;
                }
                // The error dialog appears only if the progress dialog was still open at the time
                // of the failure.
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.cancel();
                    App.showErrorDialog(getActivity(), "Unable to get locations");
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Turns on the options menu so onCreateOptionsMenu is called to add the search and
        // location items.
        super.setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView()
    {
        // Closes a still-open progress dialog so it does not outlive the fragment's view.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.activity_on_call_categories, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        androidx.core.view.MenuItemCompat.setOnActionExpandListener(searchItem, new androidx.core.view.MenuItemCompat.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item)
            {
                // Closing the search restores the full grouped list by reloading from the
                // database.
                searchView.onActionViewCollapsed();
                loadCategories();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item)
            {
                searchView.onActionViewExpanded();
                return true;
            }
        });
        searchView = (SearchView)searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Submitting applies the same filtering as typing.
                return onQueryTextChange(query);
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Before the first load there is no adapter to filter, so text typed then is
                // ignored.
                if (categoryAdapter != null && visibleItems != null)
                {
                    if (categoryAdapter.hasNewFilter(newText))
                    {
                        // Clearing the text rebuilds the grouped list with headers; any other text
                        // filters a copy of the headerless categoryItems after a 200 ms delay, so
                        // matches appear without location groups.
                        if (newText != null && newText.length() == 0)
                        {
                            loadCategories();
                        }
                        else
                        {
                            categoryAdapter.setFilter(newText);
                            categoryAdapter.filterItems(new ArrayList<>(categoryItems), 200);
                        }
                    }
                }
                return true;
            }
        });

        // Hides the location filter item when the stored flag says the hospital has no locations.
        if (!isLocationFilterEnabled())
        {
            MenuItem locationsItem = menu.findItem(R.id.menu_loc_filter_categories);
            if (locationsItem != null)
            {
                locationsItem.setVisible(false);
            }
        }
    }
}
