/*
 * Builds the filter screen's list: each FilterOption becomes a row whose layout is picked from its
 * order field, and one Apply footer row is added after the options. Every row reports edits
 * through FilterListener.onFilterChanged with the option and a string value, and the footer calls
 * onApplyFilters. Token rows offer suggestions as the user types. Insurance suggestions come from
 * the local database, degrees from the passed JSON, boards from the option's own list, and other
 * types from a remote search. Group and location search results fill two static name-to-id maps,
 * which later turn tokens into ids for the listener and saved ids back into token names on bind.
 */
package com.rennotia.practiceunite.adapter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.model.InsurancePlan;
import com.rennotia.practiceunite.net.FilterApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.views.FilterOption;
import com.rennotia.practiceunite.views.FilterTokenTextView;
import com.rennotia.practiceunite.views.SpinnerFilterView;
import com.tokenautocomplete.TokenCompleteTextView;

import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FilterListAdapter extends RecyclerView.Adapter<FilterListAdapter.FilterRowHolder> {

    /**
     * Copied in the constructor, so adding or removing entries in the caller's list later does not
     * change the rows here. Holders read it and write to it by adapter position.
     */
    private List<FilterOption> items;
    private FilterListener listener;
    /**
     * Static, so name and id pairs from earlier searches outlive this adapter and let a later bind
     * turn saved ids back into token names. groupIds maps text to id from searches.
     * locationIds keeps growing and also holds the current location.
     */
    private static HashMap<String,String> groupIds = new HashMap<>();
    private static HashMap<String,String> locationIds = new HashMap<>();

    /**
     * A JSON array of strings that degree rows parse on each search. The two-argument constructor
     * leaves it null, and then degree rows fall through to the remote search.
     */
    private String degreesJson;
    /**
     * Set only when location permission is granted and a cached network fix exists, in the form
     * "lat,lng". When it stays null, picking the current location token adds null to the ids sent
     * to the listener.
     */
    private String currentLocation = null;

    public FilterListAdapter(List<FilterOption> items, FilterListener listener) {
        this(items, listener, null);
    }

    public FilterListAdapter(List<FilterOption> items, FilterListener listener, String degreesJson) {
        this.items = new ArrayList<>(items);
        this.listener = listener;
        this.degreesJson = degreesJson;

        // get current location if we have the permissions.
        if (ContextCompat.checkSelfPermission(App.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ) {
            // Only the last cached network fix is read and no update is requested, so loc can be
            // null on a device with no recent fix.
            LocationManager lm = (LocationManager)App.getAppContext().getSystemService(Context.LOCATION_SERVICE);
            Location loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (loc != null) {
                currentLocation = loc.getLatitude()+","+loc.getLongitude();
                // This entry is keyed by the coordinates and holds the display label, the reverse
                // of search entries, which map text to id. Inverting the map in bind and in the
                // spinner listener therefore maps the label back to the coordinates.
                locationIds.put(currentLocation,App.getAppContext().getString(R.string.filter_current_location));
            }
        }
    }

    @Override
    public int getItemCount() {
        // Three options give four rows, the last being the footer. An empty or null list gives no
        // rows at all, not even the footer.
        return (items == null || items.size() == 0) ? 0 : items.size()+1;
    }

    @Override
    public int getItemViewType(int position) {
        // The extra last position gets type 99 for the footer. Every other row's type is its
        // option's order, which onCreateViewHolder turns into a layout.
        return position == items.size() ? 99 : items.get(position).order;
    }

    @Override
    public void onBindViewHolder(FilterRowHolder holder, int position) {
        // The footer position is skipped because its only behaviour, the button click, is wired in
        // its constructor.
        if (position < items.size())
            holder.bind(items.get(position));
    }

    @Override
    public FilterRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Order 2 gives a spinner row, 3 a checkbox row and 99 the footer. Any other order,
        // including 1, whose bind also sets a custom hint, gives a token search row.
        if (viewType == 2) {
            return new SpinnerFilterHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_filter_row, parent, false));
        } else if (viewType == 3) {
            return new CheckboxFilterHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_checkbox_row, parent, false));
        } else if (viewType == 99) {
            return new FooterHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_apply_footer, parent, false));
        } else {
            return new AdvancedFilterHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.advanced_filter_row, parent, false));
        }
    }

    abstract class FilterRowHolder extends RecyclerView.ViewHolder {

        public FilterRowHolder(View itemView) {
            super(itemView);
        }

        /**
         * Empty by default so the footer can be bound without doing anything.
         */
        protected void bind(FilterOption option){}
    }

    private class SpinnerFilterHolder extends FilterRowHolder {
        SpinnerFilterView spinnerView;
        SpinnerFilterHolder(View itemView) {
            super(itemView);
            spinnerView = itemView.findViewById(R.id.spinner_filter_view);
        }

        @Override
        protected void bind(final FilterOption option) {
            // Options are set only when the list is non-empty, so a recycled row bound to an
            // option with no filters keeps the options its view already had.
            if (option.filters != null && option.filters.size() > 0) {
                spinnerView.setOptions(option.filters, "Select", option.hint);
            }
            spinnerView.setLabel(option.label);
            // The listener is replaced on each bind and looks the option up by the current adapter
            // position, so it always reports on the option the row now shows.
            spinnerView.setOnItemClickListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // if spinner has changed selections, notify listeners of change
                    FilterOption item = items.get(getAdapterPosition());
                    if (spinnerView.getValueAt(position) != null)
                        listener.onFilterChanged(item, spinnerView.getValueAt(position));
                    else
                        listener.onFilterChanged(item, null);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    private class CheckboxFilterHolder extends FilterRowHolder {
        CheckBox checkBox;
        CheckboxFilterHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.filter_checkbox);
        }

        @Override
        protected void bind(final FilterOption option) {
            checkBox.setText(option.label);
            // The old listener is removed first, so setting the check state for a recycled row
            // does not fire onFilterChanged with the previous option's callback.
            checkBox.setOnCheckedChangeListener(null);
            // Only a hint of exactly "1" means checked. Null or any other value shows the box
            // unchecked.
            checkBox.setChecked(option.hint != null && option.hint.equals("1"));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    FilterOption item = items.get(getAdapterPosition());
                    // The state is written back into the hint so a later rebind after scrolling
                    // restores it. The listener receives "1" when checked and null when unchecked.
                    item.hint = isChecked ? "1" : null;
                    items.set(getAdapterPosition(), item);
                    listener.onFilterChanged(item, isChecked ? "1" : null);
                }
            });
        }
    }

    /**
     * Token search row. The constructor wires the distance spinner and token listeners once, and
     * bind reconfigures hint, limits, suggestions and the search watcher for each option it shows.
     */
    private class AdvancedFilterHolder extends FilterRowHolder {
        FilterTokenTextView tokenView;
        TextView label;
        private ProgressBar progress;
        Spinner spinner;
        ViewGroup container;
        private String filterType;
        /**
         * The latest remote search. It is cancelled on each text change, so only the newest query
         * keeps running.
         */
        Call<ResponseBody> searchCall;
        private TextWatcher searchWatcher;
        /**
         * Compared by reference in bind to decide whether the existing tokens belong to this
         * option.
         */
        private FilterOption boundOption;
        /**
         * Results of the latest insurance name query. It is replaced on each search.
         */
        private List<InsurancePlan> plans;
        /**
         * The bound option's JSON, which getWithinOptions scans for distance choices.
         */
        private JSONArray options;

        /**
         * Distance label to raw value, built on first use. Bind does not clear it, so a holder
         * keeps the first distances it found.
         */
        private LinkedHashMap<String,String> withinMiles;

        @Override
        protected void bind(FilterOption option) {
            label.setText(option.label);
            this.filterType = option.name;
            options = option.getJson();
            // A view type of 1 means the option's order is 1. Only those rows replace the default
            // hint, using the option's code when it is present.
            if (getItemViewType() == 1) {
                if (TextUtils.isEmpty(option.code))
                    tokenView.setHint("Enter text to begin search");
                else
                    tokenView.setHint(option.code);
            }

            tokenView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // An empty location field opens its suggestion list on focus, so the Current
                    // Location entry shows before anything is typed.
                    if (filterType.equalsIgnoreCase("location") && hasFocus) {
                        if (tokenView.getObjects().size() == 0 )
                            tokenView.showDropDown();
                    }
                }
            });
            if(filterType.equalsIgnoreCase("location")){
                tokenView.setLocationFilter(true);
                // A location row takes one token. Other rows take up to 500.
                tokenView.setTokenLimit(1);
                List<String> items = new ArrayList<>();
                items.add("Current Location");
                // The true flag makes the adapter inflate the current-location layout for position
                // 0.
                tokenView.setAdapter(new TokenSuggestionAdapter(tokenView.getContext(), items,true));
            } else {
                tokenView.setLocationFilter(false);
                tokenView.setTokenLimit(500);
            }
            // Tokens from another option this holder showed before are removed first. A rebind
            // to the same option keeps the tokens already chosen.
            if (boundOption != option)
                tokenView.clear();
            boundOption = option;
            if (!TextUtils.isEmpty(option.hint)) {
                try {
                    // The hint is a JSON array of saved values whose meaning depends on type:
                    // insurance plan row ids, group or location ids, or plain token text for other
                    // types.
                    JSONArray values = new JSONArray(option.hint);
                    if (this.filterType.equalsIgnoreCase("insurance")) {
                        List<Integer> ids = new ArrayList<>();
                        for(int i=0; i<values.length(); i++) {
                            ids.add(values.getInt(i));
                        }
                        // Plans are looked up by _id and their names are added as tokens. Ids with
                        // no matching row simply add nothing.
                        List<InsurancePlan> plans = App.getDatabaseHelper().getInsurancePlanDao().queryBuilder().where().in("_id", ids).query();
                        for (InsurancePlan currentPlan : plans) {
                            tokenView.addObject(currentPlan.name);
                        }
                    } else if (this.filterType.equalsIgnoreCase("groups")) {
                        if (groupIds != null && groupIds.size() > 0) {
                            // The map is inverted to id then name, so saved ids can be shown as
                            // names. An id that no earlier search returned maps to null.
                            Map<String,String> idMap = new HashMap<>();

                            for ( Map.Entry<String,String> entry : groupIds.entrySet() ) {
                                idMap.put(entry.getValue(), entry.getKey());
                            }

                            for(int i=0; i<values.length(); i++) {
                                tokenView.addObject(idMap.get(values.getString(i)));
                            }
                        }
                    } else if (this.filterType.equalsIgnoreCase("location")) {
                        if (locationIds != null && locationIds.size() > 0) {
                            Map<String,String> idMap = new HashMap<>();

                            for ( Map.Entry<String,String> entry : locationIds.entrySet() ) {
                                idMap.put(entry.getValue(), entry.getKey());
                            }

                            // A single unknown id stands for the current location.
                            if (values.length() == 1 && idMap.get((String) values.get(0)) == null) {
                                tokenView.addObject(tokenView.getContext().getString(R.string.filter_current_location));
                            } else {
                                for(int i=0; i<values.length(); i++) {
                                    tokenView.addObject(idMap.get(values.getString(i)));
                                }
                            }
                        }
                    } else {
                        for(int i=0; i<values.length(); i++) {
                            tokenView.addObject(values.getString(i));
                        }
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }

            // Special case for boards search
            if (filterType.equalsIgnoreCase("boards")) {
                // Boards suggestions come from the option itself and are narrowed by the adapter's
                // prefix filter. Typing on this row never starts a search.
                tokenView.setAdapter(new TokenSuggestionAdapter(tokenView.getContext(), option.getOptions()));
            }

            // The previous watcher is removed so a recycled holder does not keep searching for the
            // option it showed before.
            if (searchWatcher != null)
                tokenView.removeTextChangedListener(searchWatcher);
            searchWatcher = new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Old suggestions are hidden at once, before the new ones are ready.
                    tokenView.dismissDropDown();

                    final String searchFor = getSearchText();
                    // The cancel happens before the empty-text check, so clearing the field also
                    // stops a pending remote search.
                    if (searchCall != null && !searchCall.isCanceled())
                        searchCall.cancel();
                    if (searchFor == null || searchFor.trim().length() == 0)
                        return;

                    // Special handling for insurance look up.
                    if (filterType.equalsIgnoreCase("insurance")) {
                        // The Handler is tied to the thread running afterTextChanged, the UI
                        // thread. Posts are not cancelled by later keystrokes, so each change runs
                        // its own query after 200 ms. The query matches names starting with the
                        // text, so typing ab matches names beginning with ab.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    plans = App.getDatabaseHelper().getInsurancePlanDao().queryBuilder().where().like("name", searchFor+"%").query();
                                    List<String> insurances = new ArrayList<>();
                                    for (InsurancePlan plan : plans) {
                                        insurances.add(plan.name);
                                    }
                                    tokenView.setAdapter(new TokenSuggestionAdapter(tokenView.getContext(), insurances));
                                    tokenView.showDropDown();
                                    progress.setVisibility(View.INVISIBLE);
                                } catch (Exception e) {
                                    progress.setVisibility(View.INVISIBLE);
                                }
                            }
                        }, 200);
                        // Insurance rows never reach the remote search.
                        return;
                    }

                    if (filterType.equalsIgnoreCase("boards")) {
                        progress.setVisibility(View.INVISIBLE);
                        return;
                    }

                    // Handle degrees specially since they are passed in with the options.
                    if (!TextUtils.isEmpty(degreesJson) && filterType.equalsIgnoreCase("degree")) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    List<String> degrees = new ArrayList<>();
                                    JSONArray jsonArray = new JSONArray(degreesJson);
                                    for (int i = 0; i<jsonArray.length(); i++)
                                        degrees.add(jsonArray.getString(i));
                                    tokenView.setAdapter(new TokenSuggestionAdapter(tokenView.getContext(),degrees));
                                    tokenView.showDropDown();
                                } catch (JSONException e) {
                                    App.reportError("Consult", e, "Failed to parse degrees");
                                }
                                progress.setVisibility(View.INVISIBLE);
                            }
                        }, 200);
                        return;
                    }

                    // Searches by the name of the option captured in bind. The progress bar is
                    // shown until the reply or failure arrives.
                    searchCall = apiClient.searchFor(option.name, searchFor);
                    progress.setVisibility(View.VISIBLE);
                    searchCall.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            t.printStackTrace();
                            progress.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                // The body is read as text and parsed by ServerResponse, whose
                                // response must be a JSON array. A null body or any other shape
                                // throws and only hides the progress bar.
                                ServerResponse sr = new ServerResponse(response.body().string());
                                JSONArray results = (JSONArray) sr.response;
                                List<String> insurances = new ArrayList<String>();
                                // Group and location entries are only ever added.
                                // Groups and location return objects with text and id, and other
                                // types return plain strings. Text goes into the suggestions, and
                                // ids are kept for reporting.
                                for (int i=0; i<results.length(); i++) {
                                    // A groups result such as {"text":"North Clinic","id":"42"}
                                    // stores North Clinic mapped to 42 and offers North Clinic as
                                    // a suggestion.
                                    if (filterType.equalsIgnoreCase("groups")) {
                                        JSONObject result = results.getJSONObject(i);
                                        groupIds.put(result.getString("text"),result.getString("id"));
                                        insurances.add(result.getString("text"));
                                    } else if (filterType.equalsIgnoreCase("location")) {
                                        JSONObject result = results.getJSONObject(i);
                                        locationIds.put(result.getString("text"),result.getString("id"));
                                        insurances.add(result.getString("text"));
                                    } else
                                        insurances.add(results.getString(i));
                                }
                                // Each reply replaces the whole suggestion adapter rather than
                                // adding to it.
                                tokenView.setAdapter(new TokenSuggestionAdapter(tokenView.getContext(), insurances));
                                tokenView.showDropDown();
                                progress.setVisibility(View.INVISIBLE);

                            } catch (Exception e) {
                                e.printStackTrace();
                                progress.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            };
            tokenView.addTextChangedListener(searchWatcher);
        }

        /**
         * Listeners set here last for the holder's whole life. They find the current option by
         * adapter position instead of capturing one.
         */
        AdvancedFilterHolder(View itemView) {
            super(itemView);

            tokenView = itemView.findViewById(R.id.filter);
            label = itemView.findViewById(R.id.filter_label);
            progress = itemView.findViewById(R.id.loading_indicator);
            spinner = itemView.findViewById(R.id.location_distance_spinner);
            container = itemView.findViewById(R.id.location_distance_container);

            // Turns off best-guess completion and token collapsing, and stops the same text from
            // being added as a token twice.
            tokenView.performBestGuess(false);
            tokenView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
            tokenView.allowCollapse(false);
            tokenView.allowDuplicates(false);

            //spinner
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
                    // Position 0 is the Closest first entry added by refreshDistanceSpinner, and
                    // choosing it sends nothing.
                    if(pos == 0) return;

                    List<String> ids = new ArrayList<>();
                    Map<String,String> idMap = new HashMap<>();

                    for ( Map.Entry<String,String> entry : locationIds.entrySet() ) {
                        idMap.put(entry.getValue(), entry.getKey());
                    }

                    for (String nextToken : tokenView.getObjects()) {
                        // Search text maps straight to its id. The current location label is not a
                        // key, so it goes through the inverted map to its coordinates.
                        ids.add(locationIds.containsKey(nextToken) ? locationIds.get(nextToken) : idMap.get(nextToken));
                    }

                    // do nothing unless we have something selected.
                    if (ids.size() == 0)
                        return;

                    // With one token whose id is 7 and 10 Miles selected, the listener receives
                    // ["7","10"].
                    JSONArray idArray = new JSONArray(ids);
                    if (container.getVisibility() == View.VISIBLE && getWithinOptions() != null) {
                        // Spinner text such as 10 Miles is mapped back to its raw value, 10.
                        idArray.put(getWithinOptions().get((String) spinner.getSelectedItem()));
                    }
                    String value = idArray.toString();
                    FilterOption option = items.get(getAdapterPosition());
                    listener.onFilterChanged(option, value);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }   
            });

            tokenView.setTokenListener(new TokenCompleteTextView.TokenListener<String>() {
                @Override
                public void onTokenAdded(String token) {
                    // Groups send ids, location sends ids plus an optional distance, and other
                    // types send the token texts as a JSON array.
                    FilterOption option = items.get(getAdapterPosition());
                    String value;
                    if (option.name.equalsIgnoreCase("groups")) {
                        List<String> ids = new ArrayList<>();
                        for (String nextToken : tokenView.getObjects()) {
                            ids.add(groupIds.get(nextToken));
                        }
                        value = new JSONArray(ids).toString();
                    } else if (option.name.equalsIgnoreCase("location")) {
                        List<String> ids = new ArrayList<>();
                        for (String nextToken : tokenView.getObjects()) {
                            // The current location adds the coordinates and ends the loop. With
                            // the one-token limit on location rows there is nothing after it
                            // anyway.
                            if (nextToken.equals(tokenView.getContext().getString(R.string.filter_current_location))) {
                                ids.add(currentLocation);
                                break;
                            }
                            ids.add(locationIds.get(nextToken));
                        }
                        JSONArray idArray = new JSONArray(ids);
                        // Only spinner positions above 0 append a distance here.
                        if (container.getVisibility() == View.VISIBLE && getWithinOptions() != null
                                && spinner.getSelectedItemPosition() > 0) {
                            idArray.put(getWithinOptions().get((String) spinner.getSelectedItem()));
                        }
                        value = idArray.toString();

                        // The distance row appears with the first token. refreshDistanceSpinner
                        // hides it again when the option has no within list.
                        if (tokenView.getObjects().size() == 0) {
                            container.setVisibility(View.GONE);
                        } else if (container.getVisibility() != View.VISIBLE) {
                            container.setVisibility(View.VISIBLE);
                            refreshDistanceSpinner();
                        }
                    } else {
                        value = new JSONArray(tokenView.getObjects()).toString();
                    }
                    listener.onFilterChanged(option, value);
                }

                @Override
                public void onTokenRemoved(String token) {
                    FilterOption option = items.get(getAdapterPosition());
                    String value;
                    if (option.name.equalsIgnoreCase("groups")) {
                        List<String> ids = new ArrayList<>();
                        for (String nextToken : tokenView.getObjects()) {
                            ids.add(groupIds.get(nextToken));
                        }
                        value = new JSONArray(ids).toString();
                    } else {
                        // Location rows also take this branch, so after a removal their value
                        // holds token text rather than ids and carries no distance.
                        value = new JSONArray(tokenView.getObjects()).toString();
                    }
                    listener.onFilterChanged(option, value);
                    // Rebuilding the spinner resets its selection to the entry matching the saved
                    // sort key, or to Closest first.
                    refreshDistanceSpinner();
                    if (tokenView.getObjects().size() == 0) {
                        container.setVisibility(View.GONE);
                    } else if (container.getVisibility() != View.VISIBLE) {
                        container.setVisibility(View.VISIBLE);
                        refreshDistanceSpinner();
                    }
                }
            });
        }

        /**
         * Takes the first object in the option JSON that has a within array and maps each entry to
         * a label, so ["5","10"] becomes 5 Miles to 5 and 10 Miles to 10, kept in that order. Only
         * a found array is cached. With none found it returns null and scans again on the next
         * call.
         */
        private HashMap<String,String> getWithinOptions() {
            if (withinMiles != null) {
                return withinMiles;
            }

            if (options != null && options.length() > 0) {
                for (int i = 0; i <options.length(); i++) {
                    if (options.optJSONObject(i) != null) {
                        try {
                            JSONObject location = options.getJSONObject(i);
                            JSONArray within = location.optJSONArray("within");
                            if (within != null) {
                                withinMiles = new LinkedHashMap<>();
                                // this has our distance options.
                                for (int j = 0; j < within.length(); j++) {
                                    withinMiles.put(within.getString(j)+ " Miles", within.getString(j));
                                }
                                return withinMiles;
                            }
                        } catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                }
            }
            return withinMiles;
        }

        /**
         * Returns "" for an empty field. Otherwise it removes every ",," pair and trims, and
         * afterTextChanged treats a blank result as nothing to search.
         */
        private String getSearchText() {
            return tokenView != null && tokenView.getText().length() > 0 ?
                    tokenView.getText().toString().replaceAll(",,","").trim() : "";
        }

        /**
         * Fills the spinner with Closest first at position 0 followed by the distance labels, or
         * hides the distance row when the option has none.
         */
        private void refreshDistanceSpinner() {
            HashMap<String,String> kMiles = getWithinOptions();
            if (kMiles == null) {
                container.setVisibility(View.GONE);
                return;
            }
            List<String> keySet = new ArrayList<>(kMiles.keySet());
            keySet.add(0,"Closest first");
            spinner.setAdapter(new ArrayAdapter<>(spinner.getContext(), android.R.layout.simple_spinner_dropdown_item, keySet));
            // An entry whose text begins with the option's sort key, such as 10 for 10 Miles, gets
            // selected. With no sort key the new adapter leaves Closest first selected.
            String withinKey = items.get(getAdapterPosition()).getSortKey();
            if (!TextUtils.isEmpty(withinKey)) {
                for (int j = 0; j < keySet.size(); j++) {
                    if (keySet.get(j).startsWith(withinKey))
                        spinner.setSelection(j);
                }
            }
        }

        /**
         * Each holder builds its own client when it is created, and only the remote search path
         * uses it.
         */
        private final FilterApiClient apiClient = RetrofitFactory.createIfV2Api(FilterApiClient.class);

        /**
         * Keeps its own full copy of the suggestions, because publishResults clears and refills
         * the list the ArrayAdapter shows. Filtering always starts from the copy.
         */
        class TokenSuggestionAdapter extends ArrayAdapter<String> {

            List<String> items;
            boolean showCurrentLocation = false;

            private TokenSuggestionAdapter(Context context, List<String> items,boolean showCurrentLocation) {
                super(context, android.R.layout.simple_spinner_dropdown_item, items);
                this.items = new ArrayList<>(items);
                this.showCurrentLocation = showCurrentLocation;
            }

            private TokenSuggestionAdapter(Context context, List<String> items) {
                super(context, android.R.layout.simple_spinner_dropdown_item, items);
                this.items = new ArrayList<>(items);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Only a newly inflated view gets the current-location layout, and a recycled
                    // view is reused as it is. Both layouts must hold a CheckedTextView with id
                    // text1.
                    if (showCurrentLocation && position == 0)
                         convertView = LayoutInflater.from(getContext()).inflate(R.layout.filter_dropdown_current_location, parent, false);
                    else
                        convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
                }
                CheckedTextView view = (CheckedTextView)convertView.findViewById(android.R.id.text1);
                String text = getItem(position);
                view.setText(text);
                return convertView;
            }

            @Override
            public Filter getFilter() {
                return new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence searchPhrase) {
                        FilterResults filterResults = new FilterResults();
                        List<String> userSuggestions = new ArrayList<>();
                        // A null phrase returns results with null values, so publishResults leaves
                        // the list empty.
                        if (searchPhrase == null) {
                            return filterResults;
                        }

                        for (int i = 0; i < items.size(); i++) {
                            // The match is a case-sensitive prefix test, so ab matches abc but not
                            // Abc.
                            if (items.get(i).startsWith(searchPhrase.toString())) {
                                userSuggestions.add(items.get(i));
                            }
                        }
                        filterResults.values = userSuggestions;
                        return filterResults;
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        clear();
                        if (results.values != null) {
                            addAll((List<String>) results.values);
                        }
                        notifyDataSetChanged();
                    }
                };
            }
        }
    }

    private class FooterHolder extends FilterRowHolder {
        Button applyButton;
        public FooterHolder(View itemView) {
            super(itemView);
            applyButton = itemView.findViewById(R.id.filter_apply_button);
            applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onApplyFilters();
                }
            });
        }
    }

    /**
     * Each row type sends its own value format: spinner values, "1" or null from checkboxes, or
     * JSON array text from token rows.
     */
    public interface FilterListener {
        void onFilterChanged(FilterOption option, String value);
        void onApplyFilters();
    }
}
