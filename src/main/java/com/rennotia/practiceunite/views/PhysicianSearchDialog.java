/*
 * Presents a full-screen physician search that shows locally stored physicians through a loader
 * and switches to a server search once the user types or picks a location. Keystrokes go to
 * afterTextChanged, which either restarts the local loader or schedules searchRunnable after a 500
 * ms pause; adding a location token also schedules it. searchRunnable posts keyword, location,
 * token and mode to the server and swaps in a new adapter, or falls back to the local loader and
 * sets usingLocalResults, which keeps later typing local while no location is chosen until a
 * remote search succeeds. A picked physician reaches PhysicianListener at once if stored locally,
 * otherwise after PhysicianFetchTask loads it. The dialog is created only through Builder, and
 * onCreate must run before updateSelectedIds.
 */
package com.rennotia.practiceunite.views;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.adapter.PhysicianListAdapter3;
import com.rennotia.practiceunite.loader.PhysicianListLoader;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.FilterApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.orm.DatabaseHelper;
import com.rennotia.practiceunite.util.LinkActions;
import com.rennotia.practiceunite.util.PlanFilter;
import com.tokenautocomplete.TokenCompleteTextView;

import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A dialog that displays the Physician search screen. Used for searching recipients in both secure texts and consults.
 */
public class PhysicianSearchDialog extends Dialog implements TextWatcher,
        LoaderManager.LoaderCallbacks<List<Physician>>, PhysicianListAdapter3.SelectionListener {
    /**
     * @see PhysicianSearchDialog.SearchMode
     */
    private SearchMode searchMode = SearchMode.SECURE_TEXT;

    /**
     * Contains the reference to the current activity
     */
    private AppCompatActivity activity;

    /**
     * Contains the root view which is added to the dialog as its content view
     */
    private View toolbarView;

    /**
     * Close button to dismiss the current dialog
     */
    private ImageButton closeButton;

    /**
     * Input text for the search keyword
     */
    private EditText searchField;

    /**
     * List view for displaying the search results
     */
    private RecyclerView resultList;

    /**
     * Text view displayed when no results are found
     */
    private TextView emptyView;

    /**
     * Image shown when the remote search failed; tapping it offers a retry
     */
    private ImageView remoteErrorView;

    /**
     * Loading indicator shown while the remote search is in progress
     */
    private ProgressBar loadingIndicator;

    /**
     * Listener notified when a physician is selected
     */
    private PhysicianListener physicianListener;

    /**
     * Adapter for displaying physician search results
     */
    private PhysicianListAdapter3 defaultAdapter, physicianAdapter;

    /**
     * Token passed to the server with search requests
     */
    private String searchToken;

    /**
     * Loading indicator view inflated for the list footer
     */
    private View loadingFooter;

    /**
     * Keyword sent with the remote search request
     */
    private String keyword;

    /**
     * Used for closing an existing error dialog before dismissing the dialog
     */
    private Dialog errorDialog;

    /**
     * Dialog title
     */
    private TextView titleView;

    /**
     * Done button, shown while any ids are selected
     */
    private Button doneButton;

    /**
     * List of physician groups already selected beforehand
     */
    private List<Integer> selectedGroupIds = new ArrayList<>();

    /**
     * Enables selection of physicians/group
     */
    private boolean selectionEnabled = false, multiSelect = false, highlightSelected = false;

    /**
     * When remote search api fails, search using local data
     */
    private boolean usingLocalResults = false;

    private int requestCount = 0;

    /**
     * Database helper used to look up physicians locally
     */
    private DatabaseHelper databaseHelper = App.getDatabaseHelper();

    /**
     * Custom listener for determining when the physician selection should be finished
     */
    private DoneListener doneListener;

    /**
     * Used for location filtering
     */
    private ProgressBar locationLoadingIndicator;
    private FilterTokenTextView locationFilter;
    /**
     * Bound to the looper of the thread that builds the dialog; it carries the debounced
     * searchRunnable, so removeCallbacks on it cancels a search that has not started yet.
     */
    private Handler handler = new Handler();
    /**
     * Kept so each new edit in the location field can cancel the previous suggestion request
     * before sending another.
     */
    private Call<ResponseBody> locationCall;
    /**
     * Maps location ids to display texts, filled from every suggestion response and, in onCreate,
     * with the "lat,lng" string of the last known position keyed to the current-location label;
     * entries are only added here, and onTokenAdded inverts the map to turn a chosen text back
     * into an id.
     */
    private ConcurrentHashMap<String, String> locationTextsById = new ConcurrentHashMap<>();
    /**
     * Null or empty means no location filter; otherwise a JSON array string with one location id,
     * sent as the "location" parameter, and it makes afterTextChanged search remotely even with an
     * empty keyword.
     */
    private String locationFilterJson = null;
    /**
     * Last known network position as "latitude,longitude"; stays null without the permission or
     * without a cached fix.
     */
    private String currentLocation;

    /**
     * Used to creating the PhysicianSearchDialog
     * Sample use:
     * {@code
     * PhysicianSearchDialog dialog=new PhysicianSearchDialog.Builder(activityInstance).setMode(SearchMode.CONSULT).build();
     * }
     */
    public static final class Builder {
        /**
         * Defaults give a secure-text search with selection, highlighting and multi-select off and
         * no preselected ids.
         */
        SearchMode mode = SearchMode.SECURE_TEXT;
        boolean hasGroups = false, selectable = false, multiSelectEnabled = false;
        List<Integer> groupIds = new ArrayList<>();
        AppCompatActivity activity;

        public Builder(AppCompatActivity activity) {
            this.activity = activity;
        }

        /**
         * Arguments map by position: hasGroups feeds selectionEnabled and selectable feeds
         * highlightSelected, which the dialog passes to each adapter's setOpenProfileOnClick.
         */
        public PhysicianSearchDialog build() {
            return new PhysicianSearchDialog(activity, mode, multiSelectEnabled, hasGroups, selectable, groupIds);
        }

        /**
         * Sets the current search mode for the dialog
         *
         * @see SearchMode
         */
        public Builder setMode(SearchMode mode) {
            this.mode = mode;
            return this;
        }

        public Builder setSelectable(boolean selectable) {
            this.selectable = selectable;
            return this;
        }

        /**
         * Returns nothing, unlike the other setters, so it has to be called as its own statement
         * rather than inside a chain.
         */
        public void setMultiSelect(boolean multiSelectEnabled) {
            this.multiSelectEnabled = multiSelectEnabled;
        }

        /**
         * Sets the initially selected ids and enables selection
         */
        public Builder setGroupIds(List<Integer> groupIds) {
            // A null list leaves selection off; any non-null list, even an empty one, turns it on,
            // and repeated calls append, so the same id can appear twice.
            if (groupIds != null) {
                this.groupIds.addAll(groupIds);
                hasGroups = true;
            }
            return this;
        }
    }

    /**
     * Contains the available search modes
     */
    public enum SearchMode {CONSULT, REFERRAL, SECURE_TEXT, ADD_PARTICIPANTS, GROUPS}

    /**
     * Preselected ids are copied only when selection is on, which Builder makes true exactly when
     * setGroupIds received a list.
     */
    private PhysicianSearchDialog(AppCompatActivity activity, SearchMode mode,
                                  boolean multiSelect, boolean selectionEnabled, boolean highlightSelected, List<Integer> groupIds) {
        super(activity, R.style.full_screen_dialog);
        this.activity = activity;
        this.searchMode = mode;
        this.multiSelect = multiSelect;
        this.selectionEnabled = selectionEnabled;
        this.highlightSelected = highlightSelected;
        if (selectionEnabled && groupIds != null) {
            this.selectedGroupIds.addAll(groupIds);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Drops the search still waiting from the previous keystroke, so only the text left after
        // a 500 ms pause reaches the server; typing "smi" quickly sends one request for "smi", not
        // three.
        handler.removeCallbacks(searchRunnable);
        keyword = editable.toString();
        // Cleared so a new keyword starts without the token returned for the previous one.
        searchToken = "";
        // The local path needs no location chosen and either an empty field or an earlier remote
        // failure; once usingLocalResults is set, typing stays local until a retry or a location
        // token leads to a successful remote search.
        if (TextUtils.isEmpty(locationFilterJson) && (searchField.getText().toString().isEmpty() || usingLocalResults)) {
            // no remote search needed, show the local physician results
            activity.getSupportLoaderManager().restartLoader(0, null, this);
            // The local adapter replaces any remote results on screen, and the spinner and empty
            // text left from a remote search are hidden.
            resultList.setAdapter(defaultAdapter);
            loadingIndicator.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            resultList.setVisibility(View.VISIBLE);
        } else {
            // send the search API request to the server with the new text
            handler.postDelayed(searchRunnable, 500);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // do nothing
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // do nothing
    }

    /**
     * Loader id 0 is shared with every other restart here, so this replaces any running load and
     * onLoadFinished rebuilds defaultAdapter.
     */
    public void reloadLoader() {
        activity.getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onPhysicianSelected(Physician physician) {
        // Does nothing without a listener or a physician; a database or task error shows a toast
        // and is reported instead of being thrown.
        if (physicianListener != null && physician != null) {
            try {
                // check if this physician has its data stored locally
                Physician storedPhysician = databaseHelper.getPhysicianDao().queryForId(physician.id);
                // When stored, the listener gets the search result object itself, not the stored
                // copy; otherwise the id goes in a one-element JSON array to PhysicianFetchTask,
                // which calls the listener later if the fetch succeeds.
                if (storedPhysician == null) {
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(physician.id);
                    // fetch physician from the server
                    new PhysicianFetchTask().execute(jsonArray);
                } else {
                    physicianListener.onPhysicianSelected(physician);
                }
            } catch (Exception e) {
                App.showErrorToast("Error. Please try again", getContext());
                App.reportError("PhysicianSearchDialog", e, "Error on search list item clicked");
            }
        }
    }

    /**
     * Suggestion list for the location field; built with showCurrentLocation, row 0 uses the
     * current-location layout, and both layouts must hold a CheckedTextView with id text1.
     */
    private class LocationSuggestionAdapter extends ArrayAdapter<String> {
        List<String> allLocations;
        boolean showCurrentLocation = false;

        @Override
        public Filter getFilter() {
            // A new filter per call, matching by case-sensitive prefix against the full list:
            // "Bos" keeps "Boston" but not "boston" or "New Boston".
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults results = new FilterResults();
                    List<String> filteredItems = new ArrayList<>();
                    // A null constraint returns results without values, which publishResults turns
                    // into an empty list.
                    if (charSequence == null) {
                        return results;
                    }
                    for (int i = 0; i < allLocations.size(); i++) {
                        if (allLocations.get(i).startsWith(charSequence.toString())) {
                            filteredItems.add(allLocations.get(i));
                        }
                    }
                    results.values = filteredItems;
                    return results;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults results) {
                    // Empties the displayed list before adding matches; the unfiltered set
                    // survives in allLocations.
                    clear();
                    if (results.values != null) {
                        addAll((List<String>) results.values);
                    }
                }
            };
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The layout is chosen only when inflating a new row; a recycled view is reused as
            // given and only its text is set.
            if (convertView == null) {
                if (showCurrentLocation && position == 0) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.filter_dropdown_current_location,
                            parent, false);
                } else {
                    convertView = LayoutInflater.from(getContext())
                            .inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
                }
            }
            CheckedTextView textView = convertView.findViewById(android.R.id.text1);
            textView.setText(getItem(position));
            return convertView;
        }

        private LocationSuggestionAdapter(Context context, List<String> locations, boolean showCurrentLocation) {
            super(context, android.R.layout.simple_spinner_dropdown_item, locations);
            // Copied because ArrayAdapter keeps the passed list as its own, and clear() in
            // publishResults empties it.
            allLocations = new ArrayList<>(locations);
            this.showCurrentLocation = showCurrentLocation;
        }

        private LocationSuggestionAdapter(Context context, List<String> locations) {
            super(context, android.R.layout.simple_spinner_dropdown_item, locations);
            allLocations = new ArrayList<>(locations);
        }
    }

    /**
     * Strips every ",," and trims, so "Boston,, " becomes "Boston"; returns "" when the field is
     * absent or empty.
     */
    private String getLocationText() {
        String result = "";
        if (locationFilter != null && locationFilter.getText().length() > 0) {
            result = locationFilter.getText().toString().replaceAll(",,", "").trim();
        }
        return result;
    }

    private void setupLocationFilter() {
        locationFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit hides the old suggestions and cancels an unfinished request, so only
                // the latest query's response can fill the list.
                locationFilter.dismissDropDown();
                String query = getLocationText();
                if (locationCall != null && !locationCall.isCanceled()) {
                    locationCall.cancel();
                }
                // Blank or whitespace-only input sends nothing; otherwise the location search runs
                // with the text and the small spinner shows until a callback hides it.
                if (query != null && query.trim().length() != 0) {
                    locationCall = RetrofitFactory.createIfV2Api(FilterApiClient.class).
                            searchFor("location", query);
                    locationLoadingIndicator.setVisibility(View.VISIBLE);
                    locationCall.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            t.printStackTrace();
                            locationLoadingIndicator.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                // Expects the payload to be a JSON array of objects with "id" and
                                // "text"; a null body or any other shape throws into the catch,
                                // which only hides the spinner.
                                JSONArray jsonArray = (JSONArray) new ServerResponse(response.body().string()).response;
                                List<String> names = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject locationJson = jsonArray.getJSONObject(i);
                                    // Ids are cached so a suggestion picked later as a token can
                                    // be turned back into its id.
                                    locationTextsById.put(locationJson.getString("id"), locationJson.getString("text"));
                                    names.add(locationJson.getString("text"));
                                }
                                // Each response builds a fresh adapter from its own names, so
                                // earlier suggestions leave the dropdown though their ids stay
                                // cached.
                                locationFilter.setAdapter(new LocationSuggestionAdapter(locationFilter.getContext(), names));
                                locationFilter.showDropDown();
                                locationLoadingIndicator.setVisibility(View.INVISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                                locationLoadingIndicator.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            }
        });
        locationFilter.setTokenListener(new TokenCompleteTextView.TokenListener<String>() {
            @Override
            public void onTokenAdded(String locationName) {
                // Inverts the id-to-text cache; if two ids share a text, which id survives depends
                // on the map's iteration order.
                Map<String, String> namesToLocations = new HashMap<>();
                for (Map.Entry<String, String> entry : locationTextsById.entrySet()) {
                    namesToLocations.put(entry.getValue(), entry.getKey());
                }
                // A known name becomes a one-element JSON array of its id, e.g. id "12" gives
                // ["12"], and the current-location label gives its coordinates, such as
                // ["43.65,-79.38"]; the search is then rescheduled with the same 500 ms delay.
                if (namesToLocations.get(locationName) != null) {
                    // if the location name exists in the list, perform the search using the id of the
                    // location. Compose a JSONArray containing this location id
                    List<String> locationIds = new ArrayList<>();
                    locationIds.add(namesToLocations.get(locationName));
                    JSONArray locationsJson = new JSONArray(locationIds);
                    locationFilterJson = locationsJson.toString();
                    // schedule the remote search again
                    handler.removeCallbacks(searchRunnable);
                    handler.postDelayed(searchRunnable, 500);
                }else
                {
                    // A name not in the cache clears the filter and schedules no search.
                    locationFilterJson = null;
                }
            }

            @Override
            public void onTokenRemoved(String s) {
                // Clearing the filter first lets the next afterTextChanged take the local path
                // again.
                locationFilterJson = null;
                // remove all objects and reshow the current location option
                if (locationFilter.getObjects().size() == 0) {
                    // After 100 ms, offers the current-location option again and shows the local
                    // loader's results in place of the location-filtered remote list.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showCurrentLocationOption();
                            activity.getSupportLoaderManager().restartLoader(0, null, PhysicianSearchDialog.this);
                            resultList.setAdapter(defaultAdapter);
                            loadingIndicator.setVisibility(View.GONE);
                            emptyView.setVisibility(View.GONE);
                            resultList.setVisibility(View.VISIBLE);
                        }
                    }, 100);

                }
            }
        });
    }

    /**
     * Replaces suggestions with the single current-location label, drawn with its own row layout,
     * and opens the dropdown.
     */
    private void showCurrentLocationOption()
    {
        List<String> list = new ArrayList<>();
        list.add(locationFilter.getContext().getResources().getString(R.string.filter_current_location));
        locationFilter.setAdapter(new PhysicianSearchDialog.LocationSuggestionAdapter(locationFilter.getContext(), list,
                true));
        locationFilter.showDropDown();
    }

    @Override
    public void dismiss() {
        // App.hideKeyboard runs and any retry alert is cancelled first, so the alert does not stay
        // up once this dialog is gone.
        App.hideKeyboard(getContext());
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.cancel();
        }
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All views come from one inflated layout, which becomes the content view at the end of
        // onCreate.
        toolbarView = View.inflate(getContext(), R.layout.view_toolbar_search, null);
        closeButton = (ImageButton) toolbarView.findViewById(R.id.button_done);
        searchField = (EditText) toolbarView.findViewById(R.id.edt_tool_search);
        resultList = (RecyclerView) toolbarView.findViewById(R.id.list_search);
        emptyView = (TextView) toolbarView.findViewById(R.id.txt_empty);
        loadingIndicator = (ProgressBar) toolbarView.findViewById(R.id.search_loading_indicator);
        remoteErrorView = toolbarView.findViewById(R.id.remote_search_error_view);
        locationFilter = toolbarView.findViewById(R.id.location_filter);
        locationLoadingIndicator = toolbarView.findViewById(R.id.locations_loading_indicator);
        titleView = toolbarView.findViewById(R.id.dialog_title);
        doneButton = toolbarView.findViewById(R.id.done_toolbar_button);
        resultList.setVisibility(View.VISIBLE);
        searchField.setActivated(true);
        searchField.setPressed(true);
        titleView.setText("Search Physicians");
        // The current-location entry gets an id only with fine-location permission and a cached
        // network fix; without them, choosing that label finds no id and clears the filter, unless
        // a suggestion response held the same text.
        if (androidx.core.content.ContextCompat.checkSelfPermission(App.getAppContext(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            Location location = locationManager.
                    getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                currentLocation = location.getLatitude() + "," + location.getLongitude();
                locationTextsById.put(currentLocation, App.getAppContext().getString(R.string.filter_current_location));
            }
        }
        LinearLayoutManager layoutManager=new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        resultList.setLayoutManager(layoutManager);
        resultList.addItemDecoration(new DividerItemDecoration(getContext(),DividerItemDecoration.VERTICAL));

        // Allows one location token at a time with no duplicates.
        locationFilter.performBestGuess(false);
        locationFilter.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
        locationFilter.allowCollapse(false);
        locationFilter.allowDuplicates(false);
        locationFilter.setTokenLimit(1);
        setupLocationFilter();
        // Focusing or tapping an empty location field offers the current-location option; once a
        // token exists, neither does anything.
        locationFilter.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (locationFilter.getObjects().size() <= 0) {
                    if (b) {
                        showCurrentLocationOption();
                    }
                }
            }
        });
        locationFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!locationFilter.isPopupShowing() && locationFilter.getObjects().size() == 0)
                {
                    showCurrentLocationOption();
                }
            }
        });

        // Starts the local list at once; it appears when onLoadFinished sets defaultAdapter.
        activity.getSupportLoaderManager().restartLoader(0, null, this);
        if (selectionEnabled) {
            // An empty remote-results adapter exists from the start so updateSelectedIds can use
            // it before any search; each non-empty response replaces it.
            physicianAdapter = new PhysicianListAdapter3(new ArrayList<>(), selectedGroupIds, this);
        } else {
            physicianAdapter = new PhysicianListAdapter3(new ArrayList<>());
        }
        physicianAdapter.setOpenProfileOnClick(highlightSelected);
        physicianAdapter.setListType(searchMode);
        searchField.addTextChangedListener(this);
        // Tapping the error image offers a retry; "Try Again" reruns searchRunnable at once,
        // without the delay, only if the field has text, and the alert is kept so dismiss can
        // cancel it.
        remoteErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorDialog = App.showPositiveDialog(getContext(), "Alert", getContext().
                        getString(R.string.remote_search_error_message), "Try Again", "Dismiss", new App.PositiveClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (searchField.getText().length() > 0) {
                            handler.post(searchRunnable);
                        }
                    }
                });
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Done goes to the DoneListener when one is set; otherwise the button just closes the
        // dialog.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (doneListener != null) {
                    doneListener.onDoneClick();
                } else {
                    dismiss();
                }
            }
        });
        loadingFooter = View.inflate(activity, R.layout.list_loading_indicator, null);
        setContentView(toolbarView);
    }

    @Override
    public Loader<List<Physician>> onCreateLoader(int i, Bundle bundle) {
        // CONSULT and the default case filter by the field's text at the moment the loader is
        // created, with no plans for CONSULT; GROUPS ignores the text and filters only by contact
        // type.
        PlanFilter filter;
        if (searchMode == SearchMode.CONSULT) {
            // create a filter based on the current search query
            filter = PlanFilter.forQueryAndPlans(searchField.getText().toString(), null);
        } else if (searchMode == SearchMode.GROUPS) {
            List<Integer> groupContactTypes = new ArrayList<>();
            // GROUPS mode lists only contacts of type 2 and 3.
            groupContactTypes.add(2);
            groupContactTypes.add(3);
            filter = new PlanFilter.FilterBuilder().withContactTypes(groupContactTypes).build();
        } else {
            filter = PlanFilter.forQuery(searchField.getText().toString());
        }
        return new PhysicianListLoader(getContext(), filter);
    }

    @Override
    public void onLoaderReset(Loader<List<Physician>> loader) {

    }

    @Override
    public void onLoadFinished(Loader<List<Physician>> loader, List<Physician> physicians) {
        // set the list as the adapter for the result list view
        List<PhysicianListAdapter3.BaseItem> items = new ArrayList<>();
        // A null or empty result still yields an adapter with no rows, which replaces whatever
        // list was showing.
        if (physicians != null && physicians.size() > 0) {
            for (Physician physician : physicians) {
                items.add(new PhysicianListAdapter3.PhysicianItem(physician));
            }
        }
        // Built like the remote adapter, so both lists share the selected ids, the open-profile
        // option and the list type.
        if (selectionEnabled) {
            defaultAdapter = new PhysicianListAdapter3(items, selectedGroupIds, this);
        } else {
            defaultAdapter = new PhysicianListAdapter3(items);
        }
        defaultAdapter.setOpenProfileOnClick(highlightSelected);
        defaultAdapter.setListType(searchMode);
        resultList.setAdapter(defaultAdapter);
    }

    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // Keyword, location filter and token are read when the runnable runs, so the latest
            // values win; each listed mode gets a search_mode value and the default case leaves it
            // out.
            Map<String, String> params = new HashMap<>();
            params.put("keyword", keyword);
            if (!TextUtils.isEmpty(locationFilterJson)) {
                params.put("location", locationFilterJson);
            }
            params.put("token", searchToken);
            switch (searchMode) {
                case CONSULT:
                    params.put("search_mode", "consult");
                    break;
                case REFERRAL:
                    params.put("search_mode", "referral");
                    break;
                case SECURE_TEXT:
                    params.put("search_mode", "secure_text");
                    break;
                case GROUPS:
                    params.put("search_mode", "filter_group");
                    break;
                case ADD_PARTICIPANTS:
                    params.put("search_mode", "add_participants");
                    break;
                default:
                    break;
            }
            // Retrofit delivers both callbacks on the main thread, so they update views directly.
            remoteErrorView.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.VISIBLE);

            ApiClient apiClient = RetrofitFactory.createApi(ApiClient.class);
            // Posts the parameters to the server's physician search path together with ServerApi's
            // common parameters.
            Call<ResponseBody> searchCall = apiClient.callPostLink("/api.php/user/searchPhysician",
                    params, ServerApi.addCommonParams(null));
            searchCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // perform the search using local data
                    loadingIndicator.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                    // Failure restarts the local loader, sets usingLocalResults so later typing
                    // stays local, and shows the error image for a retry.
                    activity.getSupportLoaderManager().restartLoader(0, null, PhysicianSearchDialog.this);
                    usingLocalResults = true;
                    resultList.setVisibility(View.VISIBLE);
                    remoteErrorView.setVisibility(View.VISIBLE);
                    App.showErrorToast("Remote search error. Showing local results", App.getAppContext());
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response == null) {
                        return;
                    }
                    try {
                        // Expects a JSON object with a "Physicians" array and, when that array is
                        // non-empty, a "token" string; a null body, another shape or a missing key
                        // throws into the catch, which falls back to local results as onFailure
                        // does.
                        ServerResponse serverResponse = new ServerResponse(response.body().string());
                        JSONObject responseBody = (JSONObject) serverResponse.response;
                        List<PhysicianListAdapter3.BaseItem> physicians = new ArrayList<PhysicianListAdapter3.BaseItem>();
                        PhysicianListAdapter3.PhysicianItem physicianItem;
                        JSONObject currentPhysician;

                        JSONArray physiciansJson = responseBody.getJSONArray("Physicians");
                        for (int index = 0; index < physiciansJson.length(); index++) {
                            currentPhysician = physiciansJson.getJSONObject(index);
                            // Each entry builds a Physician and keeps its "distance" and
                            // "agency_location_id", which optString turns into "" when absent.
                            physicianItem = new PhysicianListAdapter3.PhysicianItem(new Physician(physiciansJson.
                                    getJSONObject(index)), currentPhysician.optString("distance"),
                                    currentPhysician.optString("agency_location_id"));
                            physicians.add(physicianItem);
                        }
                        // No matches shows "No data found" and clears the token; matches replace
                        // physicianAdapter and keep the server's token for the next request.
                        if (physicians.size() == 0) {
                            resultList.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            emptyView.setText("No data found");
                            searchToken = "";
                        } else {
                            if (selectionEnabled) {
                                physicianAdapter = new PhysicianListAdapter3(physicians, selectedGroupIds, PhysicianSearchDialog.this);
                            } else {
                                physicianAdapter = new PhysicianListAdapter3(physicians);
                            }
                            physicianAdapter.setOpenProfileOnClick(highlightSelected);
                            physicianAdapter.setListType(searchMode);
                            resultList.setAdapter(physicianAdapter);
                            emptyView.setVisibility(View.GONE);
                            resultList.setVisibility(View.VISIBLE);
                            searchToken = responseBody.getString("token");
                        }
                        loadingIndicator.setVisibility(View.GONE);
                        remoteErrorView.setVisibility(View.GONE);
                        // Any parsed response, even an empty one, counts as success and lets
                        // typing reach the server again.
                        usingLocalResults = false;
                    } catch (Exception e) {
                        loadingIndicator.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                        activity.getSupportLoaderManager().restartLoader(0, null, PhysicianSearchDialog.this);
                        usingLocalResults = true;
                        resultList.setVisibility(View.VISIBLE);
                        remoteErrorView.setVisibility(View.VISIBLE);
                        App.showErrorToast("Remote search error. Showing local results", App.getAppContext());
                    }
                }
            });
        }
    };

    /**
     * Receives the physician picked from the search results
     */
    public static interface PhysicianListener {
        public void onPhysicianSelected(Physician physician);
    }

    /**
     * Contains the listener that is called to signal that user has finished selecting physicians
     */
    public static interface DoneListener {
        public void onDoneClick();
    }

    public void setPhysicianListener(PhysicianListener physicianListener) {
        this.physicianListener = physicianListener;
    }

    /**
     * Takes effect for the next loader and the next search request; adapters already built keep
     * their list type.
     */
    public void setSearchMode(SearchMode mode) {
        this.searchMode = mode;
    }

    public void setDoneListener(DoneListener listener) {
        this.doneListener = listener;
    }

    /**
     * Updates the list of selected physicians
     */
    public void updateSelectedIds(List<Integer> ids) {
        // Copies the ids into the shared list, refreshes the remote-results adapter and shows Done
        // only while at least one id is selected; it needs onCreate to have run, since
        // physicianAdapter and doneButton are set there.
        selectedGroupIds.clear();
        selectedGroupIds.addAll(ids);
        physicianAdapter.setSelectedIds(selectedGroupIds);
        physicianAdapter.notifyDataSetChanged();
        if (ids.size() > 0) {
            doneButton.setVisibility(View.VISIBLE);
        } else {
            doneButton.setVisibility(View.GONE);
        }
    }

    public void onPositionChanged(int position) {
        // do nothing
    }

    /**
     * fetches physicians for the given array of physician ids and returns a Physician
     */
    private class PhysicianFetchTask extends AsyncTask<JSONArray, Void, Object> {
        ProgressDialog progressDialog;

        @Override
        protected Object doInBackground(JSONArray... params) {
            JSONArray physicianId = params[0];
            try {
                LinkActions.fetchUsers(physicianId);
                // Only the first id in the array is read back.
                Physician physician = databaseHelper.getPhysicianDao().queryForId(physicianId.getInt(0));
                return physician;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            // If the database lookup returned null, neither branch runs and only the progress
            // dialog closes.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (o instanceof Physician && physicianListener != null) {
                physicianListener.onPhysicianSelected((Physician) o);
            } else if (o instanceof Exception) {
                App.showErrorToast("Unable to fetch data", App.getAppContext());
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so a "Please wait" dialog shows for
            // the whole fetch.
            progressDialog = ProgressDialog.show(getContext(), "", "Please wait");
        }
    }
}
