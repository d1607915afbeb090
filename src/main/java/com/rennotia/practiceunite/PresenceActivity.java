/*
 * Screen where the signed-in physician picks a presence status, sets an optional Do Not Disturb
 * window, edits a mood message, chooses a covering physician and changes their hospital location.
 * loadPresence reads the presence types from a stored preference and the physician from the local
 * database, then builds the list adapter; saving and binding both rely on it having set physician
 * and currentPresence first. currentPresence is the shared selection: row taps write it, binding
 * reads it, and saveChanges falls back on it. The location flow fetches and caches locations,
 * posts the choice, then waits for a sync broadcast that closes the screen.
 */
package com.rennotia.practiceunite;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.adapter.UserLocationAdapter;
import com.rennotia.practiceunite.fragments.TimePickerFragment;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.misc.NamedItem;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.misc.image.ImageOptions;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.util.AnalyticsUtil;
import com.rennotia.practiceunite.views.PhysicianSearchDialog;
import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import okhttp3.ResponseBody;

public class PresenceActivity extends PracticeUniteActivity {
    TextView moodText, summaryText, locationText, coveringText;
    ImageView statusIcon, photo;
    RecyclerView presenceList;
    ProgressDialog savingDialog;
    ViewGroup locationRow, coveringRow;
    /**
     * Null until the first successful fetch in loadLocations, after which it is cached so later
     * picker opens skip the network; reset to null when parsing fails.
     */
    private List<NamedItem> locations;
    Physician physician;
    /**
     * The presence the user has selected in the list; every bind compares rows against it, and
     * tapping a selected row replaces it with an empty Presence.
     */
    Physician.Presence currentPresence;
    PresenceAdapter presenceAdapter;

    /**
     * Filled by loadPresence from the stored presence types; its order is the row order and its
     * size is the adapter's item count.
     */
    List<Physician.Presence> presences = new ArrayList<>();
    PhysicianSearchDialog physicianDialog;
    Dao<Physician, Integer> physicianDao;
    /**
     * Set true by row taps, the covering switch and DND time picks; onBackPressed asks to save
     * only while it is true.
     */
    boolean dirty = false;
    /**
     * Zero means no covering physician is chosen; saveChanges rejects zero while the covering
     * switch is on.
     */
    int coveringId = 0;
    Switch coveringSwitch;
    /**
     * Set only after the server accepts a new location, so the sync-complete receiver closes the
     * screen for location changes but not for other syncs.
     */
    private boolean locationChanged = false;
    NamedItem selectedLocation = null;

    /**
     * The positive choice runs saveChanges, which closes the screen only after a successful reply;
     * the neutral choice finishes at once and drops the unsaved edits.
     */
    void confirmDiscard() {
        App.showNeutralDialog(this,
                "Alert", new SpannableString("Save your changes?"),
                "Save", "", "Cancel",
                new App.PositiveClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveChanges();
                    }
                },
                new App.NeutralClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    private void saveChanges() {
        // The adapter exists only once loadPresence has run, so saving before that does nothing.
        if (presenceAdapter == null) {
            return;
        }
        // Read from the on-screen row views, else from the last tap. An empty string means no row
        // is selected.
        final String presence = presenceAdapter.findSelectedPresence();
        // An empty selection is an error only when presence types exist; with an empty list the
        // empty status is sent as it is.
        if (presences.size() > 0 && presence.length() == 0) {
            App.showErrorDialog(PresenceActivity.this, "Please select a presence.");
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        // DND needs both interval ends, each a four-character HHmm string written by formatTime,
        // and they must differ, so "2200" to "0700" passes but "2200" to "2200" is rejected.
        if (presence.equals(getResources().getString(R.string.presence_dnd))) {
            // Validate that Start and End times are both set and not the same
            String startTime = physician.getDndIntervalStart();
            String endTime = physician.getDndIntervalEnd();
            if (startTime == null || startTime.length() == 0 || endTime == null || endTime.length() == 0) {
                App.showErrorDialog(PresenceActivity.this, "Please set start and end times");
                return;
            }
            if (startTime.equals(endTime)) {
                App.showErrorDialog(PresenceActivity.this, "Start and End times cannot be same");
                return;
            }
            params.put("DndIntervalStart", physician.getDndIntervalStart());
            params.put("DndIntervalEnd", physician.getDndIntervalEnd());
            // The reference time is the current clock in the same HHmm form, so a save at 9:05
            // sends "0905".
            params.put("DndIntervalRef", formatTime(Calendar.getInstance()));
        }
        // Covering is sent only when coverage is allowed; with the switch off it sends 0 to clear
        // any existing covering physician.
        if (CallHelper.isDefaultCoverageAllowed()) {
            if (coveringSwitch.isChecked()) {
                if (coveringId == 0) {
                    App.showErrorDialog(PresenceActivity.this, "Please select the covering physician.");
                    return;
                } else {
                    params.put("covering_physician_id", String.valueOf(coveringId));
                }
            } else {
                params.put("covering_physician_id", String.valueOf(0));
            }
        }
        params.put("presence", presence);

        // The mood field is read even when loadPresence disabled it because the showMoodMessage
        // preference is false.
        params.put("mood", moodText.getText().toString());

        // Kept in a field so onPause can cancel it if the screen leaves the foreground while the
        // request is in flight.
        savingDialog = new ProgressDialog(PresenceActivity.this);
        savingDialog.setMessage("Please wait.");
        savingDialog.show();
        // Both callbacks cancel the wait dialog first, so it never outlives the request.
        RetrofitFactory.createApi(ApiClient.class).callPostLink("/api.php/user/mood", params, ServerApi.addCommonParams(null)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (savingDialog != null && savingDialog.isShowing()) {
                    savingDialog.cancel();
                }
                App.showPositiveDialog(PresenceActivity.this, "Alert", new SpannableString("Unable to update presence. Please try again.\n" + t.getLocalizedMessage()), "Try again", "Cancel", new App.PositiveClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A retry runs the full validation again against whatever is on screen at
                        // that moment, not the values of the failed attempt.
                        saveChanges();  // Try again
                    }
                } );
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (savingDialog != null && savingDialog.isShowing()) {
                    savingDialog.cancel();
                }
                // Only a successful response updates the local physician and closes the screen.
                if (response != null && !response.isSuccessful()) {
                    App.showErrorDialog(PresenceActivity.this, "Unable to update presence. Please try again.");
                } else if (response != null) {
                    App.startSyncService(PresenceActivity.this);
                    physician.mood = moodText.getText().toString();
                    physician.setPresence(presence);
                    currentPresence = physician.getPresenceOrDefault();
                    finish();
                }
            }
        });
    }


/*
     * Sends the selected location to the server.
     */

    private void updateLocation() {
        // selectedLocation is set only by tapping a row in the location picker.
        if (selectedLocation == null) {
            App.showErrorToast("No Location selected", this);
            return;
        }
        // On success this dialog stays up; syncCompleteReceiver or syncProblemReceiver closes it
        // once the sync started below reports back.
        progressDialog = ProgressDialog.show(this, "", "Updating your location");
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("location_id", String.valueOf(selectedLocation.getId()));
        RetrofitFactory.createIfV2Api(ApiClient.class).setUserLocation(requestParams, ServerApi.addCommonParams(null)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Skips all dialog work when the activity is already closing, since showing a
                // dialog on a finishing activity is not allowed.
                if (isFinishing()) {
                    return;
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                App.showErrorDialog(PresenceActivity.this, "Error changing location");
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (isFinishing()) {
                    return;
                }
                if (!response.isSuccessful()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    App.showErrorDialog(PresenceActivity.this, "Error changing location");
                    return;
                }
                // The location is stored locally under the current user id before the sync starts,
                // so the next screen to read the saved location sees the new one.
                Physician.saveUserLocation(selectedLocation, App.getUserId(PresenceActivity.this));
                // now sync in background
                locationChanged = true;
                App.startSyncService(PresenceActivity.this);
            }
        });
    }

    private void showLocationPicker() {

        // loadLocations calls this even after a failed parse, so a null list ends here with a
        // toast.
        if (locations == null || locations.size() == 0) {
            App.showErrorToast("No locations to display", PresenceActivity.this);
            return;
        }
        // -1 leaves no row preselected; any exception in the lookup, such as a null saved
        // location, keeps it at -1.
        int chosen = -1;
        try {
            NamedItem savedLocation = physician.getSavedLocation();
            for (int i = 0; i < locations.size(); i++) {
                if (locations.get(i).getId() == savedLocation.getId()) {
                    chosen = i;
                    break;
                }
            }
        } catch (Exception e) {
        }
        AlertDialog alertDialog = new AlertDialog.Builder(PresenceActivity.this).setTitle("Choose a location")
                .setSingleChoiceItems(new UserLocationAdapter(PresenceActivity.this, locations), chosen, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // User selected an item
                        selectedLocation = locations.get(which);
                        // check to disable the OK if the user selected his own location
                        try {
                            if (physician.getSavedLocation() != null && physician.getSavedLocation().getId() == selectedLocation.getId()) {
                                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                            } else {
                                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                            }
                        } catch (Exception e) {
                            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        }
                    }
                }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (selectedLocation != null) {
                            // Only the positive button sends anything to the server; cancel just
                            // closes the picker.
                            updateLocation();
                        }
                    }
                }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.show();
        // OK starts disabled and is enabled only by tapping a row, so the preselected saved
        // location cannot be sent back unchanged.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    void openProfileEditor() {
        // The profile editor opens for the signed-in user's id.
        EditProfileActivity_.intent(this).userId(App.getUserId(PresenceActivity.this)).start();
    }

    @Override
    public void onBackPressed() {
        // Unsaved edits route the back press through the save prompt instead of closing the
        // screen.
        if (dirty) {
            confirmDiscard();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the framework action bar is set up here; loadPresence does the same for the support
        // action bar.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow goes through onBackPressed so it gets the same save prompt; every item
        // returns true, so no item reaches the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.menu_save) {
            saveChanges();
        }
        return true;
    }

    /**
     * Sync completion closes the progress dialog left open by loadLocations or updateLocation, and
     * finishes the screen only after a location change.
     */
    private BroadcastReceiver syncCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            if (locationChanged) {
                finish();
            }
        }
    };

    @Override
    public void onPause() {
        // Cancelling here keeps the save dialog from outliving the paused screen; the save
        // callback checks isShowing before cancelling again.
        if (savingDialog != null && savingDialog.isShowing()) {
            savingDialog.cancel();
        }
        super.onPause();
        // Unregistered here and registered in onResume, so broadcasts are heard only while the
        // screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncCompleteReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncProblemReceiver);
    }

    /**
     * On a sync error the progress dialog is swapped for an alert stored in the same field, so a
     * later sync-complete broadcast cancels that alert too.
     */
    private BroadcastReceiver syncProblemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = App.showPositiveDialog(PresenceActivity.this, "Alert", "Error occurred during sync", null, "Dismiss", null);
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // The action names must match the strings the sync broadcasts use, or neither receiver
        // ever fires.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncCompleteReceiver, new IntentFilter("syncCompleted"));
        LocalBroadcastManager.getInstance(this).registerReceiver(syncProblemReceiver, new IntentFilter("syncProblemOccurred"));
    }


/*
     * Called when the physician requests to change location.  This loads all locations for the hospital
     * and displays them for the user to choose.
     */

    void loadLocations() {
        // A cached list opens the picker straight away, without a network call or the analytics
        // event below.
        if (locations != null) {
            showLocationPicker();
            return;
        }
        progressDialog = ProgressDialog.show(this, "", "Please wait");
        RetrofitFactory.createIfV2Api(ApiClient.class).changeUserLocation(ServerApi.addCommonParams(null)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (isFinishing()) {
                    return;
                }
                // The error dialog is shown only while the wait dialog is still up, so a failure
                // after it was dismissed stays silent.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                    App.showErrorDialog(PresenceActivity.this, "Unable to get locations");

                }
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (isFinishing()) {
                    return;
                }
                // Create list of locations
                if (response != null) {
                    try {
                        ResponseBody resp = response.body();
                        // The body's "response" member is expected to be a JSON array of location
                        // objects; any other shape throws in the cast and lands in the catch.
                        ServerResponse serverResponse = new ServerResponse(resp.string());
                        JSONArray jloc = (JSONArray) serverResponse.response;
                        // If parsing fails, locations is null again and the picker shows "No
                        // locations to display"; the next tap fetches again.
                        locations = new ArrayList<>();
                        for (int i = 0; i < jloc.length(); i++) {
                            NamedItem location = NamedItem.fromJson(jloc.getJSONObject(i));
                            locations.add(location);
                        }
                        // Sorted by name with String.compareTo, which is case-sensitive, so "Zeta"
                        // sorts before "alpha".
                        Collections.sort(locations, new Comparator<NamedItem>() {
                            @Override
                            public int compare(NamedItem o1, NamedItem o2) {
                                return o1.getName().compareTo(o2.getName());
                            }
                        });
                    } catch (Exception e) {
                        App.showErrorToast("Error", PresenceActivity.this);
                        App.reportError("PresenceActivity", e, "Error processing locations list");
                        locations = null;
                    }
                    // The wait dialog is cancelled whether parsing worked or not, before the
                    // picker opens.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    // Now, we can show the locations pick out of the locations list.
                    showLocationPicker();
                }
            }
        });
        // Logged once per network fetch, right after the request is queued and before its result
        // is known.
        AnalyticsUtil.logEvent("location_update");
    }

    /**
     * Builds a zero-padded 24-hour HHmm string, e.g. 7:05 PM gives hh 19 and min 5, so "1905", and
     * midnight gives "0000"; a null Calendar gives "".
     */
    String formatTime(Calendar c) {
        if (c == null) {
            return "";
        }
        int hh = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        String t = "";
        t += "" + (hh < 10 ? "0" + hh : hh);
        t += "" + (min < 10 ? "0" + min : min);
        return t;
    }

    public void loadPresence() {
        try {
            // Each stored presence type is itself a JSON array, passed whole to the Presence
            // constructor; rows are appended to presences, never replaced.
            String jsons = App.getStringPref("presenceTypes", null, this);
            if (jsons != null) {
                JSONArray jstatus = new JSONArray(jsons);
                for (int i = 0; i < jstatus.length(); i++) {
                    Physician.Presence status = new Physician.Presence(jstatus.getJSONArray(i));
                    presences.add(status);
                }
            }
            // Any exception here is only reported, so a failed lookup leaves physician null and
            // the check below closes the screen.
            physician = (Physician) getDatabaseHelper().getPhysicianDao().queryForId(App.getUserId(this));
        } catch (Exception e) {
            App.reportError("PresenceActivity", e, "Error loading presence.");
        }
        if (physician == null) {
            App.showErrorToast("Unable to load presence at this time. Please try later.", this);
            finish();
            return;
        }
        // Must be set before the adapter is attached, because every bind compares rows against
        // currentPresence.status and label.
        currentPresence = physician.getPresenceOrDefault();

        if (App.getBooleanPref("showMoodMessage", true, this)) {
            moodText.setText(physician.mood);
        } else {
            moodText.setEnabled(false);
        }
        summaryText.setText(physician.toString());
        // The icon uses getPresence rather than getPresenceOrDefault, so it shows the stored
        // presence's bitmap as it is.
        statusIcon.setImageBitmap(physician.getPresence().bitmap);
        ImageLoader.getInstance().displayImage(physician.getFullImageUrl(), photo, ImageOptions.selfiePlaceholderOptions());

        presenceList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        presenceList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        presenceList.setLayoutManager(llm);
        // The adapter reads presences, physician and currentPresence from the activity, so it is
        // created only after all three are loaded.
        presenceAdapter = new PresenceAdapter();
        presenceList.setAdapter(presenceAdapter);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The listener is attached before the setChecked call below so it also fires for the
        // preloaded state and shows coveringText.
        coveringSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    coveringText.setVisibility(View.VISIBLE);
                } else {
                    coveringText.setVisibility(View.GONE);
                }
                dirty = true;
            }
        });
        // A stored covering physician is shown only when its id is positive and it resolves to a
        // Physician.
        if (physician.covering_physician_id > 0 && physician.getCoveringPhysician() != null) {
            coveringSwitch.setChecked(true);
            coveringText.setText(physician.getCoveringPhysician().toString());
            coveringId = physician.covering_physician_id;
            // Resets the flag the switch listener just set, so preloaded covering state does not
            // count as an unsaved edit.
            dirty = false;
        }
        // The location row appears only when the hospital preference says locations exist; a
        // failure reading the saved location is reported and the row stays without a name.
        if (App.getBooleanPref("HOSPITAL_HAS_LOCATIONS", false, this)) {
            locationRow.setVisibility(View.VISIBLE);
            try {
                NamedItem userLoc = physician.getSavedLocation();
                if (userLoc != null) {
                    locationText.setText(userLoc.getName());
                }
            } catch (Exception e) {
                App.reportError("PresenceActivity", e, "Error displaying user location");
            }
        } else {
            locationRow.setVisibility(View.GONE);
        }
        // Row visibility follows the same isDefaultCoverageAllowed test that decides whether
        // saveChanges sends covering_physician_id.
        if (!CallHelper.isDefaultCoverageAllowed()) {
            coveringRow.setVisibility(View.GONE);
        } else {
            coveringRow.setVisibility(View.VISIBLE);
        }
    }

    public void handleCoveringResult(int resultCode, Intent data) {
        // Any result other than OK leaves the physician and the selection untouched.
        if (resultCode != RESULT_OK) {
            return;
        }
        // update presence to covered
        physician.setPresence(getResources().getString(R.string.presence_covered));

        // the first cc entry, if any, is the covering physician
        List<Integer> clist = data.getIntegerArrayListExtra("cc");
        // A missing or empty cc list clears the covering physician to 0; otherwise only the first
        // id is kept, e.g. cc [12, 40] gives 12.
        if (clist == null || clist.size() == 0) {
            physician.covering_physician_id = 0;
        } else {
            physician.covering_physician_id = clist.get(0);
        }
        // Recomputing the selection and rebinding every row moves the select indicator to the
        // covered presence.
        currentPresence = physician.getPresenceOrDefault();
        presenceAdapter.notifyDataSetChanged();
    }

    void showCoveringPicker() {
        List<Integer> groupIds = new ArrayList<>();
        // Built with an empty group id list.
        physicianDialog = new PhysicianSearchDialog.Builder(this).setGroupIds(groupIds).build();
        physicianDialog.setPhysicianListener(new PhysicianSearchDialog.PhysicianListener() {
            @Override
            public void onPhysicianSelected(Physician physician) {
                // A physician who already has a covering physician is refused with an alert, and
                // the search dialog stays open for another choice.
                if (physician.covering_physician_id > 0) {
                    App.showErrorDialog(PresenceActivity.this, getString(R.string.coverage_alert));
                    return;
                }
                physicianDialog.dismiss();
                coveringText.setText(physician.toString());
                // Only coveringId and the label change here; saveChanges reads coveringId when the
                // covering switch is on.
                coveringId = physician.id;
            }
        });
        physicianDialog.show();

    }

    /**
     * Renders each presence type as a selectable row; the DND row also holds start and end time
     * pickers shown only while it is selected.
     */
    public class PresenceAdapter extends RecyclerView.Adapter<PresenceAdapter.PresenceViewHolder> {

        // returns the status of the selected presence, or an empty string if none is selected
        private String findSelectedPresence() {
            for (int i = 0; i < presences.size(); i++) {
                // findViewHolderForPosition returns null for rows that are not laid out, so only
                // visible rows are checked here.
                PresenceViewHolder holder = (PresenceViewHolder) presenceList.findViewHolderForPosition(i);
                if (holder != null) {
                    if (holder.selectIndicator.getVisibility() == View.VISIBLE) {
                        return presences.get(i).status;
                    }
                }
            }
            // The selected row may be off screen; the last tap is kept in currentPresence.
            return currentPresence.status;
        }

        @Override
        public int getItemCount() {
            // One row per loaded presence type; an empty list shows no rows.
            return presences.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Positions beyond the list size get type 99 instead of reading presences.
            if (presences.size() < position) {
                return 99;
            }
            Physician.Presence presence = presences.get(position);
            // String resource ids double as view type keys, so onCreateViewHolder can give DND its
            // own layout; active and covered rows use the default layout but stay separate types
            // for recycling.
            if (presence.status.equals(getResources().getString(R.string.presence_dnd))) {
                return R.string.presence_dnd;
            } else if (presence.status.equals(getResources().getString(R.string.presence_active))) {
                return R.string.presence_active;
            } else if (presence.status.equals(getResources().getString(R.string.presence_covered))) {
                return R.string.presence_covered;
            } else {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(PresenceViewHolder holder, int position) {
            // Show the select indicator only on the current presence
            Physician.Presence presence = presences.get(position);
            // Both status and label must match. On each bind the indicator follows
            // currentPresence, which taps update. currentPresence must be set before binding.
            if (presence.status.equals(currentPresence.status) && presence.label.equals(currentPresence.label)) {
                holder.selectIndicator.setVisibility(View.VISIBLE);
                holder.showContent();
            } else {
                holder.selectIndicator.setVisibility(View.GONE);
                holder.hideContent();
            }
            // The instanceof test guards the cast, since only onCreateViewHolder decides which
            // holder a type gets.
            if (holder.getItemViewType() == R.string.presence_dnd) {
                if (holder instanceof DndViewHolder) {
                    DndViewHolder dndHolder = (DndViewHolder) holder;
                    String dndStart = physician.getDndIntervalStart();


                    // A stored HHmm value like "2130" splits into hh 21 and mm 30 and shows as
                    // "9:30 PM"; a value that is not four characters leaves the label unchanged.
                    if (dndStart != null && dndStart.length() == 4) {
                        int hh = Integer.parseInt(dndStart.substring(0, 2));
                        int mm = Integer.parseInt(dndStart.substring(2));
                        dndHolder.startTimeText.setText(dndHolder.formatTimeLabel(hh, mm));
                    }
                    String dndEnd = physician.getDndIntervalEnd();
                    if (dndEnd != null && dndEnd.length() == 4) {
                        int hh = Integer.parseInt(dndEnd.substring(0, 2));
                        int mm = Integer.parseInt(dndEnd.substring(2));
                        dndHolder.endTimeText.setText(dndHolder.formatTimeLabel(hh, mm));
                    }
                }
            }
            // Set the status text
            holder.titleText.setText(presences.get(position).label);
        }

        @Override
        public PresenceViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            // Every type other than DND, including 99 and 0, gets the default layout.
            if (type == R.string.presence_dnd) {
                View view = LayoutInflater.from(PresenceActivity.this).inflate(R.layout.presence_dnd, parent, false);
                return new DndViewHolder(view);
            } else {
                View view = LayoutInflater.from(PresenceActivity.this).inflate(R.layout.presence_main, parent, false);
                return new DefaultViewHolder(view);
            }
        }

        /**
         * Holds the views shared by every row and handles taps on the row root; contentLayout may
         * be absent from a layout, so both helpers test it for null.
         */
        class PresenceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView titleText;
            ViewGroup rootLayout, contentLayout;
            ImageView selectIndicator;

            PresenceViewHolder(View view) {
                super(view);
                titleText = (TextView) view.findViewById(R.id.title);
                rootLayout = (ViewGroup) view.findViewById(R.id.presence_root);
                contentLayout = (ViewGroup) view.findViewById(R.id.container);
                selectIndicator = (ImageView) view.findViewById(R.id.presence_select_indicator);
                rootLayout.setOnClickListener(this);
            }

            void hideContent() {
                if (contentLayout != null) {
                    contentLayout.setVisibility(View.GONE);
                }
            }

            void showContent() {
                if (contentLayout != null) {
                    contentLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onClick(View v) {
                // Any tap counts as an edit, including one that clears the selection.
                dirty = true;
                if (selectIndicator.getVisibility() != View.VISIBLE) {
                    // getLayoutPosition is the row's current place on screen, which indexes
                    // presences because rows are never inserted or removed.
                    currentPresence = presences.get(getLayoutPosition());
                    selectIndicator.setVisibility(View.VISIBLE);
                    showContent();

                    // Set the others to be off
                    for (int i = 0; i < presences.size(); i++) {
                        PresenceViewHolder holder = (PresenceViewHolder) presenceList.findViewHolderForPosition(i);
                        if (holder != null && !holder.equals(this)) {
                            holder.selectIndicator.setVisibility(View.GONE);
                            holder.hideContent();
                        }
                    }
                } else {
                    // Tapping the selected row clears the selection with an empty Presence, so no
                    // bound row matches it afterwards.
                    currentPresence = new Physician.Presence((JSONArray) null);
                    selectIndicator.setVisibility(View.GONE);
                    hideContent();
                }
                // Rows kept off screen are bound again from currentPresence.
                notifyDataSetChanged();
            }
        }

        class DefaultViewHolder extends PresenceViewHolder {
            DefaultViewHolder(View view) {
                super(view);
            }
        }

        /**
         * DND row whose time labels open pickers that write the interval ends straight onto the
         * physician; saveChanges reads them from there.
         */
        class DndViewHolder extends PresenceViewHolder {
            TextView startTimeText;
            TextView endTimeText;
            ViewGroup timePickerRow;

            DndViewHolder(View view) {
                super(view);
                startTimeText = (TextView) view.findViewById(R.id.startTime);
                endTimeText = (TextView) view.findViewById(R.id.endTime);
                timePickerRow = (ViewGroup) view.findViewById(R.id.timePicker);
                if (startTimeText != null) {
                    startTimeText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The picker starts at 0:00 unless the stored start is a
                            // four-character HHmm value that parses; a parse failure is reported
                            // and keeps 0:00.
                            int hh = 0;
                            int mm = 0;
                            String k = physician.getDndIntervalStart();
                            if (k != null && k.length() == 4) {
                                try {
                                    hh = Integer.parseInt(k.substring(0, 2));
                                    mm = Integer.parseInt(k.substring(2));
                                } catch (Exception e) {
                                    App.reportError("PresenceActivity", e, "Exception when parsing dndStartTime in TimePicker");
                                }
                            }
                            final TimePickerFragment picker = TimePickerFragment.newInstance();
                            picker.setTime(hh, mm);
                            picker.setOnTimeSetListener(new TimePickerFragment.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(int hour, int minute) {
                                    // The picked time is stored as HHmm through formatTime and
                                    // shown with formatTimeLabel, e.g. 21:30 is stored as "2130"
                                    // and shown as "9:30 PM".
                                    dirty = true;
                                    Calendar c = Calendar.getInstance();
                                    c.set(Calendar.HOUR_OF_DAY, hour);
                                    c.set(Calendar.MINUTE, minute);
                                    physician.setDndIntervalStart(formatTime(c));
                                    startTimeText.setText(formatTimeLabel(hour, minute));

                                }
                            });
                            // The fragment tags keep the start and end pickers apart in the
                            // fragment manager.
                            picker.show(getSupportFragmentManager(), "TimePickerStart");
                        }
                    });
                }
                if (endTimeText != null) {
                    endTimeText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same as the start picker but reads and writes the interval end,
                            // starting at 0:00 when nothing valid is stored.
                            int hh = 0;
                            int mm = 0;
                            String k = physician.getDndIntervalEnd();
                            if (k != null && k.length() == 4) {
                                try {
                                    hh = Integer.parseInt(k.substring(0, 2));
                                    mm = Integer.parseInt(k.substring(2));
                                } catch (Exception e) {
                                    App.reportError("PresenceActivity", e,   "Exception when parsing dndStartTime in TimePicker");
                                }
                            }

                            final TimePickerFragment picker = TimePickerFragment.newInstance();
                            picker.setTime(hh, mm);
                            picker.setOnTimeSetListener(new TimePickerFragment.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(int hour, int minute) {
                                    dirty = true;
                                    Calendar c = Calendar.getInstance();
                                    c.set(Calendar.HOUR_OF_DAY, hour);
                                    c.set(Calendar.MINUTE, minute);
                                    // Setting the end also marks the screen dirty, so leaving
                                    // afterwards asks to save.
                                    physician.setDndIntervalEnd(formatTime(c));
                                    endTimeText.setText(formatTimeLabel(hour, minute));
                                }
                            });
                            picker.show(getSupportFragmentManager(), "TimePickerEnd");
                        }
                    });
                }
            }

            @Override
            void hideContent() {
                super.hideContent();
                // Unlike contentLayout, timePickerRow is used without a null test, so the DND
                // layout must contain R.id.timePicker.
                timePickerRow.setVisibility(View.GONE);
            }

            @Override
            void showContent() {
                super.showContent();
                timePickerRow.setVisibility(View.VISIBLE);
            }

            /**
             * Converts 24-hour values to a 12-hour label with a padded minute but unpadded hour:
             * 0,5 gives "12:05 AM", 12,0 gives "12:00 PM" and 13,7 gives "1:07 PM".
             */
            private String formatTimeLabel(int hh, int mm) {
                String minute = "";
                if (mm < 10) {
                    minute = "0" + mm;
                } else {
                    minute = mm + "";
                }
                if (hh == 12) {
                    return "12:" + minute + " PM";
                } else if (hh > 12) {
                    return (hh - 12) + ":" + minute + " PM";
                } else {
                    return (hh == 0 ? 12 : hh) + ":" + minute + " AM";
                }
            }
        }
    }
}
