/*
 * Shows the signed-in user's patients in a RecyclerView and lets the user narrow, sort, refresh
 * and act on them. PatientsLoader delivers rows into onLoadFinished, which keeps a copy in
 * allPatients, builds the adapter once, restores any saved group filter and requests task counts.
 * A saved group filter is a KeyValuePair plus the group's members, fetched from the server into
 * filteredPatients and stored in preferences whose keys depend on filterMode (10 or 11). Typed
 * text then narrows either the whole list (filterPatients) or, while a filter is active, the rows
 * already shown (filterLocalPatients). setupViews must run, with the four view fields already set,
 * before search text or loader results arrive, because it creates displayedPatients and
 * filteredPatients.
 */
package com.rennotia.practiceunite.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rennotia.practiceunite.MessageLogActivity_;
import com.rennotia.practiceunite.MucGroupInfoActivity_;
import com.rennotia.practiceunite.PatientDetailsActivity_;
import com.rennotia.practiceunite.PatientDetailsWebViewActivity_;
import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.WebViewActivity;
import com.rennotia.practiceunite.adapter.PatientListAdapter;
import com.rennotia.practiceunite.loader.PatientsLoader;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.model.Hospital;
import com.rennotia.practiceunite.model.KeyValuePair;
import com.rennotia.practiceunite.model.Patient;
import com.rennotia.practiceunite.model.PatientDisplayModel;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.util.ItemClickListener;
import com.rennotia.practiceunite.util.ModelSync;
import com.rennotia.practiceunite.views.PatientFilterDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import okhttp3.ResponseBody;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own loader callback, adapter row-click listener and SearchView listener; each is
 * wired by passing this to restartLoader, PatientListAdapter and setOnQueryTextListener.
 */
public class BaseListFragment extends androidx.fragment.app.Fragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<List<PatientDisplayModel>>, ItemClickListener, SearchView.OnQueryTextListener {

    /**
     * The four view fields must be assigned before setupViews runs, since setupViews dereferences
     * each of them.
     */
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;
    EditText searchInput;
    TextView filterButton;
    /**
     * When greater than zero, the adapter is built with its flag set, and every row click opens
     * the message log filtered by this id instead of the per-button actions.
     */
    int groupId;
    // 10: current patients list, 11: all patients list
    int filterMode;
    /**
     * Null until the first non-null loader result; most filtering methods do nothing while it is
     * null.
     */
    private PatientListAdapter patientAdapter;
    /**
     * Cleared and refilled in place by filterPatients and showGroupMembers, then handed to the
     * adapter, so the adapter may hold this same list object.
     */
    private List<PatientDisplayModel> displayedPatients;
    /**
     * A copy of the latest loader result; filterPatients sorts it in place when the search text is
     * empty.
     */
    private List<PatientDisplayModel> allPatients;
    /**
     * Fed to LocationNameComparator and PatientsLoader; it is saved per filterMode when a filter
     * is applied, and set to false on Clear or when the fragment is hidden.
     */
    private boolean sortByLocation = false;
    /**
     * Set by a restored or newly applied filter and cleared only by Clear. It decides between
     * filterLocalPatients and filterPatients for typed text, and between reapplyFilter and
     * loadPatients in refresh.
     */
    private boolean filterApplied = false;
    /**
     * Value half of the saved KeyValuePair; reapplyFilter only filters when it is non-empty.
     */
    private String filterText = null;
    /**
     * Key half of the saved KeyValuePair, sent as group_id when fetching members.
     */
    private String filterGroupId = null;
    /**
     * Group members as returned by the server; only id and names are filled, and membership is
     * tested by id alone.
     */
    private List<Patient> filteredPatients;
    /**
     * Shared by the server reset and mark-seen flows; a newer dialog replaces the reference, and
     * onPause cancels whichever is showing.
     */
    private Dialog progressDialog;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    /**
     * The Clear/Filter chooser; an earlier one is canceled before a new one is shown, and again on
     * pause.
     */
    private Dialog menuDialog;

    public BaseListFragment() {
        // Needed so onCreateOptionsMenu is called and the search and sort items appear.
        setHasOptionsMenu(true);
    }

    /**
     * Shows only the members of the selected group from allPatients, in the given order.
     */
    private void showGroupMembers(boolean sortByLocation) {
        // Before the first loader result there is nothing to filter, so displayedPatients is left
        // as it is.
        if (allPatients == null) {
            return;
        }
        displayedPatients.clear();
        for (PatientDisplayModel patient : allPatients) {
            // With filteredPatients empty no row passes, so the adapter receives an empty list.
            if (containsPatientId(patient.getPatientId())) {
                displayedPatients.add(patient);
            }
        }
        Collections.sort(displayedPatients, new PatientDisplayModel.LocationNameComparator(sortByLocation));
        patientAdapter.setPatients(displayedPatients);
    }

    /**
     * Linear scan of filteredPatients by id; null or empty members give false. Example: members
     * with ids 4 and 9 give true for 9 and false for 5.
     */
    private boolean containsPatientId(int patientId) {
        if (filteredPatients == null || filteredPatients.size() == 0) {
            return false;
        }
        boolean contains = false;
        for (Patient pat : filteredPatients) {
            if (pat.id == patientId) {
                contains = true;
            }
        }
        return contains;
    }

    /**
     * Restores the stored group filter for the current filterMode. sortByLocation is read from
     * preferences even when no filter is stored. An empty stored string changes neither
     * filterApplied nor the members, and only the button is refreshed. It is called on the first
     * loader result and from filterPatients when the search text is empty.
     */
    private void loadSavedFilter() {
        String keyVal = "";
        Gson gson = new Gson();
        if (filterMode == 10) {
            keyVal = App.getStringPref("patient_filter", "", getActivity());
            sortByLocation = App.getBooleanPref("patient_sort_location", false, getActivity());
        } else if (filterMode == 11) {
            keyVal = App.getStringPref("all_patient_filter", "", getActivity());
            sortByLocation = App.getBooleanPref("all_patient_sort_location", false, getActivity());
        }
        // The stored JSON is a KeyValuePair: key is the group id, value the filter text.
        if (keyVal != null && keyVal.length() > 0) {
            KeyValuePair keyValuePair = gson.fromJson(keyVal, KeyValuePair.class);
            filterGroupId = keyValuePair.getKey();
            filterText = keyValuePair.getValue();
            filteredPatients = loadSavedPatients();
            filterApplied = true;
            // With an adapter present, the restored text goes through filterPatients, which also
            // keeps every restored member.
            if (patientAdapter != null) {
                filterPatients(filterText, sortByLocation);
            }
        }
        updateFilterButton();
    }

    /**
     * Reads the member list saved by saveFilteredPatients; an empty preference or any other
     * filterMode returns a new empty list.
     */
    private List<Patient> loadSavedPatients() {
        List<Patient> patients = new ArrayList<>();
        Gson gson = new Gson();
        String patientsJson = "";
        if (filterMode == 10) {
            patientsJson = App.getStringPref("patient_filter_list", "", getActivity());
        } else if (filterMode == 11) {
            patientsJson = App.getStringPref("all_patient_filter_list", "", getActivity());
        }
        if (!patientsJson.isEmpty()) {
            patients = gson.fromJson(patientsJson, new TypeToken<List<Patient>>() {
            }.getType());
        }
        return patients;
    }

    private boolean isFilterActive() {
        return filterApplied;
    }

    /**
     * Replaces filteredPatients with the members of the given group from the server and saves
     * them. A missing array leaves the previous members and the list as they were; a
     * parse error empties the members and re-filters.
     */
    private void fetchPatientsByGroup(String groupId) {
        // The group id goes in the form body; ServerApi.addCommonParams supplies the shared
        // parameters.
        Map<String, String> params = new HashMap<>();
        params.put("group_id", groupId);

        ApiClient apiClient = RetrofitFactory.createIfV2Api(ApiClient.class);
        Call<ResponseBody> call = apiClient.callPostLink("/if-v2/patient/patientsbyadmingroup", params, ServerApi.addCommonParams(null));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response != null) {
                    try {
                        // A non-success Retrofit response has a null body, so body().string()
                        // throws into the catch, which empties the members.
                        ServerResponse serverResponse = new ServerResponse(response.body().string());
                        JSONArray jsonArray = (JSONArray) serverResponse.response;
                        if (jsonArray != null) {
                            // Cleared in place, so any holder of this list object sees the new
                            // members.
                            filteredPatients.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                Patient pat = new Patient();
                                // Only id and names are copied; a missing field makes getInt or
                                // getString throw into the catch.
                                pat.id = object.getInt("id");
                                pat.first_name = object.getString("first_name");
                                pat.last_name = object.getString("last_name");
                                filteredPatients.add(pat);
                            }
                            // Persisted so loadSavedPatients can restore the members after the
                            // fragment is recreated.
                            saveFilteredPatients(filteredPatients);
                            if (patientAdapter != null) {
                                // Only the group members are shown, matched on the member id.
                                showGroupMembers(sortByLocation);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        filteredPatients.clear();
                        if (patientAdapter != null) {
                            showGroupMembers(sortByLocation);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // On a network failure the current members are saved unchanged and the group view
                // is redrawn from them.
                saveFilteredPatients(filteredPatients);
                if (patientAdapter != null) {
                    showGroupMembers(sortByLocation);
                }
            }
        });
    }

    /**
     * Posts only the common parameters and hands the returned JSON object to the adapter's
     * setTaskStatuses. A non-object response is caught by the cast, an empty object is ignored,
     * and network failures are dropped silently.
     */
    private void fetchTaskCounts() {
        ApiClient apiClient = RetrofitFactory.createIfV2Api(ApiClient.class);
        Call<ResponseBody> call = apiClient.callPostLink("/if-v2/patient/gettaskcountforpatient", ServerApi.addCommonParams(null));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response != null) {
                    try {
                        ServerResponse serverResponse = new ServerResponse(response.body().string());
                        JSONObject resultObject = (JSONObject) serverResponse.response;
                        // loadPatients calls this right after restarting the loader, so the
                        // adapter can still be null here.
                        if (patientAdapter != null && resultObject != null && resultObject.length() > 0) {
                            patientAdapter.setTaskStatuses(resultObject);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Local-only reset, used when the "patient-information" preference is empty. It runs on the UI
     * thread after confirmation: every stored patient's last_seen_date is set to a fixed early
     * date and saved, then the list is refreshed.
     */
    private void confirmResetRoundingList() {
        App.showPositiveDialog(getActivity(),
                "Reset rounding List?",
                new SpannableString("Would you like to reset all patients as 'Not Yet Seen'?"),
                "Reset", "Cancel",
                new App.PositiveClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage("Please wait");
                        progressDialog.show();

                        // The single-letter M and d fields still parse two-digit values, so
                        // "2000-01-01 00:00:00" parses with this pattern.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-M-d HH:mm:ss", Locale.US);
                        try {
                            Date unseenDate = formatter.parse("2000-01-01 00:00:00");
                            Dao<Patient, Integer> patientDao = App.getDatabaseHelper().getPatientDao();
                            List<Patient> patients = patientDao.queryForAll();
                            for (Patient patient : patients) {
                                patient.last_seen_date = unseenDate;
                                patientDao.update(patient);
                            }
                            refresh();
                            App.showErrorToast("Rounding List Reset", getActivity());
                        } catch (Exception e) {
                            App.showErrorToast("Could not reset Rounding List. Please try later.", getActivity());
                            e.printStackTrace();
                        }
                        // Outside the try, so the dialog closes after both success and failure.
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * Server reset followed by clearing last-seen on every local patient. The local clear runs
     * only for a successful response.
     */
    private void resetAllPatientsUnseen() {

        // Indeterminate and not cancelable by the user; it is kept in the field so onPause can
        // close it.
        progressDialog = ProgressDialog.show(getActivity(), "",
                "Reseting list...", true, false);
        ApiClient client = RetrofitFactory.createIfV2Api(ApiClient.class);
        Call<ResponseBody> call = client.markAllPatientsAsUnSeen();

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A non-2xx reply shows a toast, closes the dialog and leaves local data
                // untouched.
                if (!response.isSuccessful()) {
                    App.showToast("Error occurred");
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    return;
                }
                try {
                    Dao<Patient, Integer> patientDao = App.getDatabaseHelper().getPatientDao();
                    // This local allPatients hides the field; the displayed list changes only
                    // through the refresh below.
                    List<Patient> allPatients = App.getDatabaseHelper().getPatientDao().queryForAll();
                    for (Patient p : allPatients) {
                        // Each stored patient has clearLastSeen applied and is then written back
                        // with update.
                        p.clearLastSeen();
                        patientDao.update(p);
                    }
                    refresh();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                } catch (Exception e) {
                    App.showToast("Error occurred");
                    App.reportError(BaseListFragment.class.getName(), e, "Error updating pat list");
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                App.showToast("Error occurred");
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
            }
        });
    }

    /**
     * Writes null first and then the JSON under the same key for the current filterMode; any
     * exception is reported and not rethrown. Example: in mode 10, members with id 4 go to
     * "patient_filter_list" as a one-element JSON array.
     */
    private void saveFilteredPatients(List<Patient> patients) {
        try {
            if (filterMode == 10) {
                App.setStringPref("patient_filter_list", null, getActivity());
            } else if (filterMode == 11) {
                App.setStringPref("all_patient_filter_list", null, getActivity());
            }
            Gson gson = new Gson();
            String json = gson.toJson(patients);
            if (filterMode == 10) {
                App.setStringPref("patient_filter_list", json, getActivity());
            } else if (filterMode == 11) {
                App.setStringPref("all_patient_filter_list", json, getActivity());
            }
        } catch (Exception e) {
            App.reportError(BaseListFragment.class.getName(), e, "Error Group patient list");
        }
    }

    /**
     * The dialog starts from the current group and sort. Its listener always marks the filter as
     * applied and saves the sort. A non-null key is also saved, and its group's members are
     * fetched. A null key reloads the full list.
     */
    private void showSortFilterDialog() {
        PatientFilterDialog dialog = new PatientFilterDialog.Builder((AppCompatActivity) getActivity())
                .setGroup(filterGroupId)
                .setSortByLocation(sortByLocation)
                .build();
        dialog.setFilterListener(new PatientFilterDialog.OnFilterListener() {
            @Override
            public void onFilterApplied(KeyValuePair key, boolean sortByLocation) {
                BaseListFragment.this.sortByLocation = sortByLocation;
                filterApplied = true;
                if (filterMode == 10) {
                    App.setBooleanPref("patient_sort_location", BaseListFragment.this.sortByLocation, getActivity());
                } else if (filterMode == 11) {
                    App.setBooleanPref("all_patient_sort_location", BaseListFragment.this.sortByLocation, getActivity());
                }
                if (key != null) {
                    String json = new Gson().toJson(key);
                    if (filterMode == 10) {
                        App.setStringPref("patient_filter", json, getActivity());
                    } else if (filterMode == 11) {
                        App.setStringPref("all_patient_filter", json, getActivity());
                    }
                    filterGroupId = key.getKey();
                    filterText = key.getValue();
                    // Members arrive asynchronously; the list is redrawn in that callback, not
                    // here.
                    fetchPatientsByGroup(filterGroupId);
                } else {
                    loadPatients();
                }
                // Runs at once, before the member fetch finishes.
                updateFilterButton();
            }
        });
        dialog.show();
    }

    /**
     * The button's activated state mirrors filterApplied; filterButton must already be set.
     */
    private void updateFilterButton() {

        if (isFilterActive()) {
            filterButton.setActivated(true);
        } else {
            filterButton.setActivated(false);
        }
    }

    /**
     * With a filter active it offers Clear or Filter; otherwise it opens the filter dialog
     * directly.
     */
    protected void showFilterOptions() {
        if (isFilterActive()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            ArrayAdapter<String> adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1);
            adapter.add("Clear");
            adapter.add("Filter");
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Index 0 is "Clear", matching the order the items were added.
                    if (which == 0) {
                        filterText = null;
                        filterGroupId = null;
                        sortByLocation = false;
                        filterApplied = false;
                        filteredPatients.clear();
                        // Empties the stored filter and members for this mode and saves
                        // sort-by-name.
                        if (filterMode == 10) {
                            App.setStringPref("patient_filter", null, getActivity());
                            App.setStringPref("patient_filter_list", null, getActivity());
                            App.setBooleanPref("patient_sort_location", sortByLocation, getActivity());
                        } else if (filterMode == 11) {
                            App.setStringPref("all_patient_filter", null, getActivity());
                            App.setStringPref("all_patient_filter_list", null, getActivity());
                            App.setBooleanPref("all_patient_sort_location", sortByLocation, getActivity());
                        }
                        // Reloads the unfiltered list through the loader.
                        loadPatients();
                        updateFilterButton();
                    } else {
                        showSortFilterDialog();
                    }
                }
            });
            // Closes a chooser that is still open so only one is ever showing.
            if (menuDialog != null && menuDialog.isShowing()) {
                menuDialog.cancel();
            }
            menuDialog = builder.show();
        } else {
            showSortFilterDialog();
        }
    }

    /**
     * Search within the rows already shown, used while a group filter is active. A row stays when
     * its lower-cased first name, last name or location contains the filter, so callers must pass
     * lower-case text. Example: "sm" keeps a last name of Smith. Results go into a new list,
     * leaving displayedPatients intact for the next keystroke. An empty filter re-sorts and shows
     * displayedPatients, and an empty displayedPatients does nothing.
     */
    public void filterLocalPatients(String filter, boolean sortByLocation) {
        if (patientAdapter != null) {
            if (displayedPatients != null && displayedPatients.size() != 0) {
                if (filter != null && filter.length() > 0) {
                    List<PatientDisplayModel> patients = new ArrayList<>();
                    for (PatientDisplayModel patient : displayedPatients) {
                        String first, last, location;
                        first = patient.getFirstName();
                        last = patient.getLastName();
                        location = patient.getLocation();
                        if (first.toLowerCase().contains(filter) || last.toLowerCase().contains(filter) || location.toLowerCase().contains(filter)) {
                            patients.add(patient);
                        }
                    }
                    Collections.sort(patients, new PatientDisplayModel.LocationNameComparator(sortByLocation));
                    patientAdapter.setPatients(patients);
                } else {
                    Collections.sort(displayedPatients, new PatientDisplayModel.LocationNameComparator(sortByLocation));
                    patientAdapter.setPatients(displayedPatients);
                }
            }
        }
    }

    void setupViews() {
        // Vertical list with the default divider between rows.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        recyclerView.addItemDecoration(new eu.davidea.flexibleadapter.common.FlexibleItemDecoration(getActivity()).withDefaultDivider());
        swipeRefresh.setColorSchemeResources(R.color.refresh_green, R.color.red, R.color.refresh_blue);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh downloads the patient list and syncs each patient into the
                // database. It deletes local patients whose ids were not returned, applies task
                // statuses and refreshes the list.
                ApiClient client = RetrofitFactory.createIfV2Api(ApiClient.class);
                Call<ResponseBody> call = client.getPatientsList();
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            String responseString = response.body().string();
                            ServerResponse serverResponse = new ServerResponse(responseString);
                            JSONObject resultObj = (JSONObject) serverResponse.response;
                            JSONArray patientsJson = resultObj.getJSONArray("patients");

                            Dao<Patient, Integer> patientDao = App.getDatabaseHelper().getPatientDao();
                            List<Integer> patientIds = new ArrayList<Integer>();
                            for (int i = 0; i < patientsJson.length(); i++) {
                                JSONObject patJson = patientsJson.getJSONObject(i);
                                ModelSync.syncPatient(patJson, App.getDatabaseHelper());
                                // optInt gives 0 when "id" is missing, so 0 joins the ids that are
                                // kept.
                                int patientId = patJson.optInt("id");
                                patientIds.add(patientId);
                            }
                            // Remove local patients that are no longer in the server list
                            final DeleteBuilder<Patient, Integer> patientDeletes = patientDao.deleteBuilder();
                            // Matches on the "_id" column against every id the server returned in
                            // this response.
                            patientDeletes.where().notIn("_id", patientIds);
                            patientDeletes.delete();

                            // getJSONObject throws when "status" is absent; the sync and delete
                            // above have already run by then, and the error toast shows.
                            JSONObject statusesJson = resultObj.getJSONObject("status");
                            if (statusesJson.length() > 0) {
                                patientAdapter.setTaskStatuses(statusesJson);
                            }
                            refresh();
                            App.showToast("Patients refreshed");
                        } catch (Exception e) {
                            App.showToast("Error refreshing patients list");
                            e.printStackTrace();
                        }
                        // Runs after both success and a caught error, so the spinner always stops
                        // once a response arrives.
                        swipeRefresh.setRefreshing(false);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        App.showToast("Error refreshing patients list");
                        swipeRefresh.setRefreshing(false);
                    }
                });
            }
        });
        // These lists must exist before the loader, search or member callbacks clear or scan them.
        displayedPatients = new ArrayList<>();
        filteredPatients = new ArrayList<>();

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Lower-cased with the default locale to match the lower-cased fields in the
                // filter methods.
                String keyword = searchInput.getText().toString().toLowerCase(Locale.getDefault());
                if (patientAdapter != null) {
                    // With a group filter active, typing narrows the shown group; otherwise it
                    // searches the whole list.
                    if (isFilterActive()) {
                        filterLocalPatients(keyword, sortByLocation);
                    } else {
                        filterPatients(keyword, sortByLocation);
                    }
                }
            }
        });

        // The filter control is hidden when Hospital.isPatientInformationEnabled() returns false.
        if (!Hospital.isPatientInformationEnabled()) {
            filterButton.setVisibility(View.GONE);
        } else {
            filterButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Text search over allPatients. A row stays when first name, last name or location contains
     * the filter, or when its id is among the group members. Example: filter "ro" with member id 7
     * keeps member "Ann Lee" and non-member "Rob". An empty filter sorts allPatients in place,
     * shows every row and then lets loadSavedFilter reapply the stored group. Nothing happens
     * before the first load or when the list is empty.
     */
    public void filterPatients(String filter, boolean sortByLocation) {
        if (patientAdapter != null) {
            if (allPatients != null && allPatients.size() != 0) {
                if (filter != null && filter.length() > 0) {
                    // displayedPatients is rebuilt in place; the empty-filter branch shows
                    // allPatients instead.
                    displayedPatients.clear();
                    for (PatientDisplayModel patient : allPatients) {
                        String first, last, location;
                        boolean statusAvailable = containsPatientId(patient.getPatientId());
                        first = patient.getFirstName();
                        last = patient.getLastName();
                        location = patient.getLocation();
                        if (first.toLowerCase().contains(filter) || last.toLowerCase().contains(filter) || location.toLowerCase().contains(filter) || statusAvailable) {
                            displayedPatients.add(patient);
                        }
                    }
                    Collections.sort(displayedPatients, new PatientDisplayModel.LocationNameComparator(sortByLocation));
                    patientAdapter.setPatients(displayedPatients);
                } else {
                    Collections.sort(allPatients, new PatientDisplayModel.LocationNameComparator(sortByLocation));
                    patientAdapter.setPatients(allPatients);
                    loadSavedFilter();
                }
            }
        }

    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<List<PatientDisplayModel>> loader) {
    }

    /**
     * Null data empties allPatients but leaves the adapter showing its last rows. The first
     * non-null result creates and attaches the adapter, restores the saved filter and requests
     * task counts. Later results only replace the adapter's rows, without re-running the filter.
     */
    @Override
    public void onLoadFinished(androidx.loader.content.Loader<List<PatientDisplayModel>> loader, List<PatientDisplayModel> data) {
        if (data == null) {
            if (allPatients != null) {
                allPatients.clear();
            }
            return;
        }
        // Copied so in-place sorting never changes the loader's own list.
        this.allPatients = new ArrayList<>(data);
        if (patientAdapter == null) {
            patientAdapter = new PatientListAdapter(getActivity(), allPatients, this, this.groupId > 0);
            recyclerView.setAdapter(patientAdapter);
            loadSavedFilter();
            fetchTaskCounts();
        } else {
            this.patientAdapter.setPatients(this.allPatients);
        }
    }

    /**
     * Filters allPatients with the saved text when there is text and an adapter; otherwise it
     * reloads from the loader.
     */
    public void reapplyFilter() {
        if (patientAdapter != null && !TextUtils.isEmpty(filterText)) {
            filterPatients(filterText, sortByLocation);
        } else {
            loadPatients();
        }
    }

    public void loadPatients() {
        // Restarting id 0 drops the previous result and builds a fresh PatientsLoader with the
        // current filterMode and sortByLocation.
        getLoaderManager().restartLoader(0, null, this);
        fetchTaskCounts();
    }

    /**
     * Resolves the row at position and either opens the group message log or dispatches on the
     * tapped view's id.
     */
    @Override
    public void onItemClick(View view, int position) {
        if (patientAdapter == null) {
            return;
        }
        final PatientDisplayModel patient = patientAdapter.getPatient(position);
        if (patient == null) {
            return;
        }
        if (groupId > 0) {
            MessageLogActivity_.intent(getActivity()).patientId(patient.getPatientId()).filterId(groupId).start();
            return;
        }

        switch (view.getId()) {
            case R.id.mark_seen_button:
                // Marks the patient seen on the server, syncs the returned patient and physicians
                // into the database, then refreshes.
                progressDialog = ProgressDialog.show(getActivity(), "",
                        "Updating...");
                ApiClient client = RetrofitFactory.createIfV2Api(ApiClient.class);
                Call<ResponseBody> call = client.markPatientSeen(patient.getPatientId());
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // The result is applied only while the fragment is attached and resumed.
                        if (!isDetached() && isResumed()) {
                            if (getActivity() == null) {
                                return;
                            }
                            try {
                                String respStr = response.body().string();
                                ServerResponse resp = new ServerResponse(respStr);
                                ModelSync.syncPatientAndPhysicians((JSONObject) resp.response, App.getDatabaseHelper(), false);
                                refresh();
                            } catch (Exception e) {
                                e.printStackTrace();
                                App.showToast("Unable to update patient as seen.");
                            }
                            if (getActivity() != null && progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // The toast shows even when the activity is gone; only the dialog handling
                        // needs an activity.
                        App.showToast("Unable to update patient as seen. ");
                        if (getActivity() == null) {
                            return;
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
                break;
            case R.id.pat_pms_btn:
            // Both the messages button and the unread count open the patient's message log.
            case R.id.pat_unread_txt:
                MessageLogActivity_.intent(getActivity()).patientId(patient.getPatientId()).start();
                break;
            case R.id.pat_team_btn:
                MucGroupInfoActivity_.intentBuilder(BaseListFragment.this).patientId(patient.getPatientId()).start();
                break;
            case R.id.pat_view_tasks_btn:
                // Opens the patient's task page in a web view with custom headers and JavaScript
                // enabled.
                new WebViewActivity.WebViewBuilder(getActivity())
                        .withCustomHeaders(true)
                        .setJavaScriptEnabled(true)
                        .withSwipeRefresh(false)
                        .withTitle("View Task")
                        .withDisplayTitle(true)
                        .open(ServerApi.buildUrl("/view-patient-task/mobile/" + patient.getPatientId()));
                break;
            case R.id.row_layout:
                // A non-empty "patient-information" preference selects the web-based details
                // screen; the same preference chooses the server reset in the menu.
                String baseInfoEndpoint = App.getStringPref("patient-information", null, getActivity());
                if (!TextUtils.isEmpty(baseInfoEndpoint)) {
                    PatientDetailsWebViewActivity_.intentBuilder(getActivity()).withPatientId(patient.getPatientId()).start();
                } else {
                    PatientDetailsActivity_.createIntentBuilder(getActivity()).patientId(patient.getPatientId()).start();
                }
                break;
        }
    }

    /**
     * Called on resume, when shown again, after a sort change and after resets, syncs and
     * mark-seen; an active filter is re-run, otherwise the loader restarts.
     */
    public void refresh() {
        if (isFilterActive()) {
            reapplyFilter();
        } else {
            loadPatients();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public androidx.loader.content.Loader<List<PatientDisplayModel>> onCreateLoader(int id, Bundle args) {
        // Sort order and mode are fixed when the loader is created, so changes take effect on the
        // next restartLoader.
        return new PatientsLoader(getActivity(), filterMode, sortByLocation);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_patients, menu);

        // Get the search menu.
        searchMenuItem = menu.findItem(R.id.menu_search);

        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setQueryHint("First/Last Name, TAG, Group");
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding collapses search and resets the sort to name without saving it; showing again
        // refreshes the list.
        if (hidden) {
            searchMenuItem.collapseActionView();
            sortByLocation = false;
        } else {
            refresh();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_reset:
                // A non-empty "patient-information" preference resets on the server; otherwise
                // only the local database is reset.
                String baseInfoEndpoint = App.getStringPref("patient-information", null, getActivity());
                if (!TextUtils.isEmpty(baseInfoEndpoint)) {
                    App.showPositiveDialog(getActivity(),
                            "Rounding List",
                            "Would you like to reset all patients as 'No Yet Seen'",
                            "Reset", "Cancel",
                            new App.PositiveClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    resetAllPatientsUnseen();
                                }
                            });
                } else {
                    confirmResetRoundingList();
                }
                return true;
            // Each sort item sets the single sortByLocation flag to its own order.
            case R.id.sortByName:
                // Fall through.
            case R.id.sortByLocation:
                sortByLocation = item.getItemId() == R.id.sortByLocation;
                // Checks the tapped item; refresh then re-sorts with the new flag.
                item.setChecked(true);
                refresh();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes any open dialog when the fragment pauses; the async callbacks check isShowing
        // before closing theirs.
        if (menuDialog != null && menuDialog.isShowing()) {
            menuDialog.cancel();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Names are compared in lower case
        String query = newText != null ? newText.toLowerCase(Locale.getDefault()) : null;
        filterPatients(query, sortByLocation);
        if (patientAdapter != null) {
            filterPatients(query, sortByLocation);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView; filtering already happens on
        // each change.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume re-runs the active filter or reloads, so database changes made elsewhere
        // appear.
        refresh();
    }
}
