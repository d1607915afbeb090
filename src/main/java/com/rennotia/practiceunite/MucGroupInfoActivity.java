/*
 * Shows the members of either a patient's care team or a physician group, and lets the user add,
 * remove or leave members. The mode is picked by whichever of patientId or groupId is positive.
 * setupViews wires the list, starts a loader that reads members from the local database, and calls
 * fetchMembers to pull fresh data from the server; once that data is synced into the database, the
 * loader is restarted. Adding members runs through showParticipantPicker, onPhysicianSelected,
 * submitMemberChanges and UpdateTask, sharing participantIds, addedIds and updateProgress. A long
 * press leads to confirmRemoveMember, and a "syncCompleted" broadcast received while resumed
 * reruns setupViews.
 */
package com.rennotia.practiceunite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.adapter.ParticipantsAdapter;
import com.rennotia.practiceunite.loader2.ResultLoader;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.model.Patient;
import com.rennotia.practiceunite.model.PatientPhysician;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.model.PhysicianGroup;
import com.rennotia.practiceunite.model.PhysicianPhysicianGroup;
import com.rennotia.practiceunite.model.PrivateMessage;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.util.ModelSync;
import com.rennotia.practiceunite.views.PhysicianSearchDialog;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import listener.recycler.click.RecyclerItemClickListener;
import okhttp3.ResponseBody;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * AndroidAnnotations generates a MucGroupInfoActivity_ subclass that injects the extras and views,
 * so that generated class is the one to launch.
 */
@EActivity(R.layout.activity_mucgroup_info)
public class MucGroupInfoActivity extends PracticeUniteActivity
        implements LoaderManager.LoaderCallbacks<List<Physician>>, PhysicianSearchDialog.PhysicianListener {

    /**
     * Zero means no group. Most methods test patientId before groupId, but confirmRemoveMember,
     * the long-press menu and UpdateTask test groupId first.
     */
    @Extra
    int groupId = 0;

    /**
     * A positive value selects patient mode, where members are the physicians linked to this
     * patient.
     */
    @Extra
    int patientId = 0;

    /**
     * When true, setupViews opens the picker once and then clears the flag, so a later setupViews
     * run triggered by a sync broadcast does not reopen it.
     */
    @Extra
    boolean pickingParticipants = false;

    @ViewById
    RecyclerView recyclerView;

    @ViewById
    ProgressBar progressBar;

    /**
     * Created only on the first setupViews run; the null check keeps repeated runs from stacking
     * extra touch listeners on the list.
     */
    RecyclerItemClickListener itemClickListener;

    /**
     * Created on the first non-null load result and reused for every later load.
     */
    ParticipantsAdapter physicianAdapter;

    /**
     * Dismissed by the Done handler when nothing was added, by UpdateTask after a submit, and by
     * finish.
     */
    PhysicianSearchDialog participantDialog;

    /**
     * Shared by submitMemberChanges and UpdateTask, so a single dialog covers the network call and
     * the database sync that follows it.
     */
    ProgressDialog updateProgress;
    /**
     * Holds the current member ids read from the database plus any picked in this session; the
     * whole list is posted on submit.
     */
    List<Integer> participantIds = new ArrayList<>();
    /**
     * Holds only the ids picked in this session; these are the only ones that can be deselected,
     * and an empty list on Done means nothing is sent.
     */
    List<Integer> addedIds = new ArrayList<>();

    private ProgressDialog exitProgress;

    private Dialog actionDialog;

    /**
     * Reruns the whole setupViews flow, which includes a new server fetch, each time a sync
     * finishes while this screen is resumed.
     */
    BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupViews();
        }
    };

    /**
     * Reads the current member ids from the local join table, then opens the search dialog with
     * them preselected. Both lists are cleared first, so each picker session starts from database
     * state rather than leftovers from an earlier session.
     */
    private void showParticipantPicker() {

        GenericRawResults<String[]> res = null;

        try {

            participantIds.clear();
            addedIds.clear();

            if (patientId > 0) {
                String q = "select physician_id from patientphysician where patient_id=" + patientId;
                res =  getDatabaseHelper().getPatientPhysicianDao().queryRaw(q);
            } else if (groupId > 0) {
                String q = "select physician_id from physicianphysiciangroup where physicianGroup_id =" + groupId;
                res =  getDatabaseHelper().getPhysicianPhysicianGroupDao().queryRaw(q);
            }

            // Neither id is positive, so there is no member table to query and no picker is shown.
            if (res == null) {
                return;
            }

            // Each raw row has one column, the physician id as text, which is parsed back to an
            // Integer.
            for (String[] item : res.getResults()) {
                participantIds.add(Integer.valueOf(item[0]));
            }

            PhysicianSearchDialog.Builder dialogBuilder = new PhysicianSearchDialog.Builder(this)
                    .setGroupIds(participantIds);

            participantDialog = dialogBuilder.build();
            participantDialog.setSearchMode(PhysicianSearchDialog.SearchMode.ADD_PARTICIPANTS);
            participantDialog.setPhysicianListener(this);
            // Nothing new picked closes the dialog without a request. Otherwise the dialog stays
            // open during the submit and is dismissed later by UpdateTask.
            participantDialog.setDoneListener(new PhysicianSearchDialog.DoneListener() {
                @Override
                public void onDoneClick() {

                    if (addedIds.size() > 0) {
                        submitMemberChanges();
                    } else {
                        participantDialog.dismiss();
                    }
                }
            });
            participantDialog.show();
            participantDialog.onPositionChanged(R.drawable.ic_done_black_24dp);

        } catch (Exception e) {
            App.showErrorToast("Error. Try again.", this);
        }

    }

    /**
     * Refreshes the members from the server and syncs them into the local database. In patient
     * mode the single id is wrapped in a JSON array, so patientId 42 is sent as patient_ids
     * "[42]". In group mode group_id is sent as plain text. With neither id set it returns before
     * any request, and progressBar is left unchanged.
     */
    private void fetchMembers() {


        Map<String, String> params = new HashMap<>();
        String api = null;

        if (patientId > 0) {

            JSONArray ids = new JSONArray();
            ids.put(patientId);
            params.put("patient_ids", ids.toString());

            api = "user/getPatients";

        } else if (groupId > 0) {

            params.put("group_id", String.valueOf(groupId));
            api = "group/participants";

        } else {
            return;
        }

        ApiClient apiClient = RetrofitFactory.createApi(ApiClient.class);

        apiClient.callDynamicLink("/api.php/" + api, ServerApi.addCommonParams(params))
                .enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                        // Callbacks can arrive after the activity is finishing, so views are only
                        // touched while it is still active.
                        if (!isFinishing()) {
                            progressBar.setVisibility(View.GONE);
                        }

                        App.showErrorToast("Error", App.getAppContext());
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // Retrofit gives a null body for an unsuccessful response; the spinner is hidden
                // and the loader is not restarted.
                if (response.body() == null) {
                    if (!isFinishing()) {
                        progressBar.setVisibility(View.GONE);
                    }
                    return;
                }

                try {

                    ServerResponse r = new ServerResponse(response.body().string());

                    // Patient mode expects an array of patient objects and group mode a single
                    // group object; a parse or cast failure is only printed, and the list still
                    // reloads from the database below.
                    if (patientId > 0) {

                        JSONArray patients = (JSONArray) r.response;
                        if (patients.length() > 0) {
                            for (int i = 0; i < patients.length(); i++) {
                                ModelSync.syncPatient(patients.getJSONObject(i), App.getDatabaseHelper());
                            }
                        }
                    } else {
                        ModelSync.syncPhysicianGroup((JSONObject) r.response, App.getDatabaseHelper());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // restartLoader, not initLoader, so the loader queries the database again and
                // picks up what was just synced.
                if (!isFinishing()) {
                    getSupportLoaderManager().restartLoader(0, null, MucGroupInfoActivity.this);
                    progressBar.setVisibility(View.GONE);
                }

            }
        });
    }

    /**
     * Decides whether the options menu appears. A missing local row makes queryForId return null,
     * and the resulting exception is reported and treated as no privilege.
     */
    private boolean canManageMembers() {

        try {
            // privilege 2: manage members
            if (patientId > 0) {
                Patient p = getDatabaseHelper().getPatientDao().queryForId(patientId);
                return p.hasPrivilege(2);
            } else if (groupId > 0) {
                PhysicianGroup g = getDatabaseHelper().getPhysicianGroupDao().queryForId(groupId);
                return g.hasPrivilege(2);
            }
        } catch (Exception e) {
            App.reportError("MucGroupInfoActivity", e, "");
        }

        return false;
    }

    /**
     * Posts the full participantIds list, existing members included, not only the new ones;
     * existing members 3 and 5 plus a newly picked 9 are sent as ids "[3,5,9]". The progress
     * dialog cannot be cancelled by the user, so only the callbacks or UpdateTask close it.
     */
    private void submitMemberChanges() {

        updateProgress = ProgressDialog.show(this, "", "Updating changes");
        updateProgress.setCancelable(false);

        Map<String, String> params =  new HashMap<>();
        String api = null;

        if (patientId > 0) {
            params.put("patient_id", String.valueOf(patientId));
            api = "patient/addMembers";
        } else if (groupId > 0) {
            params.put("group_id", String.valueOf(groupId));
            api = "group/addMembers";
        }

        JSONArray ids  = new JSONArray(participantIds);

        params.put("ids", ids.toString());

        // Neither id is positive: the request is dropped and the progress dialog is closed again.
        if (api == null) {

            App.showErrorToast("Invalid Request", this);
            if (updateProgress != null && updateProgress.isShowing())
                updateProgress.cancel();

            return;
        }

        final ApiClient client = RetrofitFactory.createApi(ApiClient.class);
        client.callPostLink("/api.php/" + api, params, ServerApi.addCommonParams(null))
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                        updateProgress.cancel();
                        App.showErrorToast("Unable to update changes", MucGroupInfoActivity.this);
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        // The parsed response object goes to UpdateTask, which syncs it into the
                        // database off the main thread and then closes the picker and progress.
                        if (response.body() != null) {

                            JSONObject json = null;

                            try {

                                ServerResponse r = new ServerResponse(response.body().string());

                                // A non-object response throws here and is shown as an error
                                // toast, with the picker left open.
                                json = (JSONObject) r.response;
                                new UpdateTask().execute(json);

                            } catch (Exception e) {

                                App.showErrorToast("Error: "+ e.getLocalizedMessage(), MucGroupInfoActivity.this);
                                if (updateProgress != null && updateProgress.isShowing())
                                    updateProgress.cancel();
                            }
                        } else {
                            if (updateProgress != null && updateProgress.isShowing())
                                updateProgress.cancel();
                            App.showErrorToast("Unable to update changes", MucGroupInfoActivity.this);
                        }

                    }
                });
    }

    /**
     * Toggles a physician in the pending selection. Tapping someone already in participantIds only
     * removes them if they were added in this session, so existing members cannot be removed from
     * the picker. A new physician goes through pickPhysician, and only the picked callback adds
     * them to both lists.
     */
    @Override
    public void onPhysicianSelected(Physician physician) {

        if (participantIds.contains(physician.id)) {
            if (addedIds.contains(physician.id)) {
                // Passing an Integer makes List.remove match by value; a plain int would remove by
                // index instead.
                addedIds.remove(Integer.valueOf(physician.id));
                participantIds.remove(Integer.valueOf(physician.id));
                participantDialog.updateSelectedIds(participantIds);
            }
        } else {
            physician.pickPhysician(this, new Physician.Listener() {
                @Override
                public void onPhysicianPicked(Physician physician) {
                    participantIds.add(physician.id);
                    addedIds.add(physician.id);
                    participantDialog.updateSelectedIds(participantIds);
                }

                @Override
                public void onDeclined(Physician physician) {

                }
            });
        }

    }

    /**
     * Closes the picker first so its window is not left attached to an activity that is going
     * away.
     */
    @Override
    public void finish() {

        if (participantDialog !=null && participantDialog.isShowing()) {
            participantDialog.dismiss();
        }

        super.finish();
    }

    /**
     * Captures the ids at creation time. Every call site uses loader id 0, so restartLoader
     * replaces this same loader.
     */
    @NonNull
    @Override
    public Loader<List<Physician>> onCreateLoader(int i, @Nullable Bundle bundle) {
        return new PhysicianLoader(this, patientId, groupId);
    }

    /**
     * Returning false shows no menu, so users without privilege 2 never see the management items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (canManageMembers()) {
            MenuInflater inflater =  getMenuInflater();
            inflater.inflate(R.menu.activity_mucgroup_info, menu);
            return true;
        }

        return false;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume so the broadcast only reruns setupViews while
        // the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("syncCompleted"));
    }

    /**
     * The action-bar up arrow behaves the same as the back button.
     */
    @OptionsItem(android.R.id.home)
    void goBack() {
        onBackPressed();
    }

    /**
     * Builds the request before asking for confirmation. The same endpoint serves leaving and
     * removing someone else, with ids holding that one physician; only the alert text changes when
     * the physician is the current user. Any groupId that is not positive falls into the patient
     * branch.
     */
    void confirmRemoveMember(final Physician physician) {

        if (physician == null)
            return;

        Map<String, String> params = new HashMap<>();

        JSONArray ids  = new JSONArray();
        ids.put(physician.id);
        params.put("ids", ids.toString());

        String api = null;

        String alert = null;

        if (groupId > 0) {

            params.put("group_id", String.valueOf(groupId));
            api = "group/exitGroup";

            if (App.getUserId(this) == physician.id) {
                alert = getString(R.string.muc_exit_alert_text);
            } else {
                alert = getString(R.string.remove_member_alert);
            }

        } else {

            params.put("patient_id", String.valueOf(patientId));
            api = "patient/exitGroup";

            if (App.getUserId(this) == physician.id) {

                alert = getString(R.string.patient_exit_alert_text);

            } else {
                alert = getString(R.string.remove_member_alert);
            }

        }

        // api is assigned more than once, so it is not effectively final and must be copied before
        // the anonymous listener can capture it.
        final String _apikey = api;
        final Map<String, String> _params = params;

        App.showPositiveDialog(this, "Are you sure?", alert,
                "OK", "Cancel", new App.PositiveClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The progress dialog only appears once the user confirms with OK.
                        exitProgress = ProgressDialog.show(MucGroupInfoActivity.this, "", "Please wait");

                        final ApiClient client = RetrofitFactory.createApi(ApiClient.class);
                        client.callPostLink("/api.php/" + _apikey,  _params, ServerApi.addCommonParams(null))
                                .enqueue(new Callback<ResponseBody>() {
                                    @Override
                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                        App.showErrorToast(t.getLocalizedMessage(), MucGroupInfoActivity.this);

                                        if (!isFinishing()) {
                                            if (exitProgress != null && exitProgress.isShowing())
                                                exitProgress.cancel();
                                        }
                                    }

                                    @Override
                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response1) {

                                        // Set only when the current user left and the local
                                        // cleanup finished without an exception; otherwise the
                                        // list is reloaded instead of leaving the screen.
                                        boolean exited = false;

                                        if (response1.body() != null) {

                                            JSONObject json = null;

                                            try {

                                                ServerResponse r = new ServerResponse(response1.body().string());
                                                // When the user left, the patient or group row
                                                // returned by the server is deleted locally and its
                                                // private messages are marked hidden. For example, a
                                                // response with id 17 in patient mode deletes
                                                // patient 17 and hides messages whose patient_id is
                                                // 17. Patient mode uses getInt, which throws if id
                                                // is missing, while group mode uses optInt, which
                                                // yields 0.
                                                if (physician.id == App.getUserId(App.getAppContext())) {

                                                    UpdateBuilder<PrivateMessage, Integer> builder =
                                                            App.getDatabaseHelper().getPrivateMessageDao().updateBuilder();

                                                    json = (JSONObject) r.response;
                                                    builder.updateColumnValue("hidden", true);

                                                    if (patientId > 0) {

                                                        int _patientId = json.getInt("id");

                                                        App.getDatabaseHelper().getPatientDao().deleteById(_patientId);
                                                        builder.where().eq("patient_id", _patientId);

                                                    } else {
                                                        int _groupId = json.optInt("id");
                                                        App.getDatabaseHelper().getPhysicianGroupDao().deleteById(_groupId);
                                                        builder.where().eq("physician_group_id", _groupId);
                                                    }

                                                    // The update runs only after the where clause above
                                                    // is set, so only the messages of the left chat are
                                                    // hidden.
                                                    builder.update();

                                                    exited = true;

                                                } else {

                                                    // When another member was removed, the server
                                                    // returns the updated patient or group, which is
                                                    // synced in place of the local copy.
                                                    json = (JSONObject) r.response;

                                                    if (patientId > 0) {
                                                        ModelSync.syncPatient(json, App.getDatabaseHelper());
                                                    } else {
                                                        ModelSync.syncPhysicianGroup(json, App.getDatabaseHelper());
                                                    }

                                                }

                                            } catch (Exception e) {
                                                App.showErrorToast(e.getLocalizedMessage(), MucGroupInfoActivity.this);
                                            }

                                            if (!isFinishing()) {

                                                if (exitProgress != null && exitProgress.isShowing()) {
                                                    exitProgress.cancel();
                                                }

                                                App.startSyncService(App.getAppContext());

                                                // FLAG_ACTIVITY_CLEAR_TOP drops any activities above
                                                // an existing recent-contacts instance, and
                                                // finishing this one keeps the user from returning
                                                // to a chat they left.
                                                if (exited) {
                                                    RecentContactsActivity_.intent(MucGroupInfoActivity.this)
                                                            .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                            .start();

                                                    finish();

                                                } else {
                                                    getSupportLoaderManager().restartLoader(0, null, MucGroupInfoActivity.this);
                                                }
                                            }

                                        } else if (!isFinishing()) {
                                            if (exitProgress != null && exitProgress.isShowing())
                                                exitProgress.cancel();
                                            // A null body closes the progress and reloads from the
                                            // database with no error toast.
                                            getSupportLoaderManager().restartLoader(0, null, MucGroupInfoActivity.this);
                                        }

                                    }
                                });

                    }
                });

    }

    /**
     * Runs after view injection and again on every sync broadcast, so each step must tolerate
     * being repeated: the divider count check, initLoader reusing the existing loader, and the
     * listener null check.
     */
    @AfterViews
    void setupViews() {

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (pickingParticipants) {
            pickingParticipants = false;
            showParticipantPicker();
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false));

        // Without this check, every rerun would add another divider between rows.
        if (recyclerView.getItemDecorationCount() == 0)
            recyclerView.addItemDecoration(new DividerItemDecoration(this,
                    DividerItemDecoration.VERTICAL));

        // On later runs, initLoader keeps the existing loader with id 0 and redelivers its last
        // result instead of creating a new one.
        getSupportLoaderManager().initLoader(0, null, this);

        try {
            ActionBar actionBar = getSupportActionBar();
            // The patient title is the decrypted last name, a space, then the first name. A
            // missing row throws here, which is reported and leaves the title unchanged.
            if (patientId > 0) {
                Patient patient = getDatabaseHelper().getPatientDao().queryForId(patientId);
                patient = patient.decryptFields();
                actionBar.setTitle(patient.last_name + " " + patient.first_name);
            } else if (groupId > 0) {
                PhysicianGroup physicianGroup = getDatabaseHelper().getPhysicianGroupDao().queryForId(groupId);
                actionBar.setTitle(physicianGroup.name);
            }
        } catch (Exception e) {
            App.reportError("MucGroupInfoActivity", e, "");
        }

        // Started after the loader so locally stored members appear while the server refresh is in
        // flight.
        fetchMembers();

        if (itemClickListener == null) {
            itemClickListener = new RecyclerItemClickListener(this, recyclerView);
            itemClickListener.setOnItemClickListener(new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemSelected(int position, int mode) {

                }

                @Override
                public void onItemClick(final int position) {

                    if (physicianAdapter != null && physicianAdapter.getParticipants() != null) {

                        // The adapter list can be replaced by a reload, so a stale position is
                        // ignored rather than indexed.
                        if (position < physicianAdapter.getParticipants().size()) {

                            Physician p = physicianAdapter.getParticipants().get(position);

                            PhysicianProfile_.newProfileBuilder(MucGroupInfoActivity.this)
                                    .physicianId(p.id).start();

                        }

                    }

                }
            }).setOnItemLongClickListener(false, new RecyclerItemClickListener.OnItemLongClickListener() {
                // Builds a menu with at most one entry, using privileges read from the local
                // database at press time: "Exit" on the user's own row with privilege 1, "Remove"
                // on another row with privilege 4. Without the matching privilege, no dialog
                // appears.
                @Override
                public void onItemLongClick(int position) {

                    if (actionDialog != null && actionDialog.isShowing()) {
                        actionDialog.dismiss();
                    }

                    Physician p = physicianAdapter.getParticipants().get(position);
                    List<String> items = new ArrayList<>();

                    try {

                        // privilege 1: exit, privilege 4: remove others
                        if (p.id == App.getUserId(App.getAppContext())) {

                            if (groupId > 0) {

                                PhysicianGroup pg = App.getDatabaseHelper().getPhysicianGroupDao().queryForId(groupId);
                                if (pg.hasPrivilege(1)) {
                                    items.add("Exit");
                                }

                            } else if (patientId > 0) {
                                Patient patient = App.getDatabaseHelper().getPatientDao().queryForId(patientId);
                                if (patient.hasPrivilege(1)) {
                                    items.add("Exit");
                                }
                            }

                        } else {

                            if (groupId > 0) {
                                PhysicianGroup pg = App.getDatabaseHelper().getPhysicianGroupDao().queryForId(groupId);
                                if (pg.hasPrivilege(4)) {
                                    items.add("Remove");
                                }
                            } else if (patientId > 0) {
                                Patient patient = App.getDatabaseHelper().getPatientDao().queryForId(patientId);
                                if (patient.hasPrivilege(4)) {
                                    items.add("Remove");
                                }
                            }

                        }

                    } catch (Exception e) {
                        App.showErrorToast("Error occured", App.getAppContext());
                    }

                    if (items.size() == 0) {
                        return;
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(MucGroupInfoActivity.this,
                            android.R.layout.simple_list_item_1);

                    String[] itemStrings = items.toArray(new String[0]);
                    adapter.addAll(itemStrings);

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MucGroupInfoActivity.this);
                    // The list never has more than one entry, so any click goes to the
                    // confirmation step for that physician.
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            confirmRemoveMember(p);
                        }
                    };

                    dialogBuilder.setAdapter(adapter, clickListener);
                    actionDialog = dialogBuilder.create();
                    actionDialog.show();
                }
            });
            recyclerView.addOnItemTouchListener(itemClickListener);
        }

    }

    /**
     * A null result is ignored. The first real result creates the adapter, and later ones swap the
     * list into it.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<List<Physician>> loader, List<Physician> physicians) {

        if (physicians == null)
            return;

        if (physicianAdapter == null) {
            physicianAdapter = new ParticipantsAdapter(physicians);
            recyclerView.setAdapter(physicianAdapter);
        } else {
            physicianAdapter.setParticipants(physicians);
            physicianAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<Physician>> loader) {

    }

    void reloadParticipants() {
        showParticipantPicker();
    }

    /**
     * Static so it holds no reference to the activity; the ids it needs are copied in through the
     * constructor.
     */
    private static class PhysicianLoader extends ResultLoader<List<Physician>> {

        private int patientId, groupId;

        PhysicianLoader(Context context, int patientId, int groupId) {
            super(context);
            this.patientId = patientId;
            this.groupId = groupId;
        }

        @Override
        public List<Physician> loadInBackground() {

            // Reset to an empty list on each load, so a SQLException returns only what was
            // gathered in this run.
            result = new ArrayList<>();

            try {

                QueryBuilder<PatientPhysician, Integer> ppDao = App.getDatabaseHelper().getPatientPhysicianDao().queryBuilder();
                QueryBuilder<PhysicianPhysicianGroup, Integer> ppgDao = App.getDatabaseHelper().getPhysicianPhysicianGroupDao().queryBuilder();

                // Patient mode needs two queries: the join rows give physician ids, which are then
                // fetched in a single in() query. Group mode takes the physician objects straight
                // from the join rows.
                if (patientId > 0) {

                    List<PatientPhysician> ppList = ppDao.where()
                            .eq("patient_id", patientId).query();

                    List<Integer> ids = new ArrayList<>();

                    for (PatientPhysician pp: ppList) {
                        if (pp.physician != null)
                            ids.add(pp.physician.id);
                    }

                    result = App.getDatabaseHelper().getPhysicianDao().queryBuilder()
                            .where().in("_id", ids).query();

                } else if (groupId > 0) {

                    List<PhysicianPhysicianGroup> ppgList =  ppgDao.where()
                            .eq("physicianGroup_id", groupId).query();

                    for (PhysicianPhysicianGroup ppg: ppgList) {
                        if (ppg.physician != null) {
                            result.add(ppg.physician);
                        }
                    }
                }

                // Sorts by last name, ignoring case, so "adams" comes before "Baker".
                Collections.sort(result, new Comparator<Physician>() {
                    @Override
                    public int compare(Physician o1, Physician o2) {
                        return o1.last_name.compareToIgnoreCase(o2.last_name);
                    }
                });


            } catch (SQLException e) {
                e.printStackTrace();
            }

            return result;
        }
    }

    /**
     * Non-static so it can read the activity's ids and database helper. It returns an exception
     * instead of throwing, so the error can be reported on the main thread in onPostExecute.
     */
    private class UpdateTask extends AsyncTask<JSONObject, Void, Exception> {
        @Override
        protected Exception doInBackground(JSONObject... params) {

            try {

                JSONObject json = params[0];

                if (groupId > 0) {
                    ModelSync.syncPhysicianGroup(json , getDatabaseHelper());
                } else if (patientId > 0) {
                    ModelSync.syncPatient(json, getDatabaseHelper());
                }

                return null;

            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception e) {

            // Once the activity is finishing, no dialogs or loaders are touched.
            if (isFinishing()) {
                return;
            }

            // On both success and failure, a sync is started, the list is reloaded and the dialogs
            // are closed; only a failure also shows a toast.
            App.startSyncService(App.getAppContext());

            getSupportLoaderManager().restartLoader(0, null,
                    MucGroupInfoActivity.this);

            if (participantDialog != null && participantDialog.isShowing()) {
                participantDialog.dismiss();
            }

            if (updateProgress != null && updateProgress.isShowing()) {
                updateProgress.cancel();
            }

            if (e != null) {
                App.showErrorToast("Error", MucGroupInfoActivity.this);
            }

        }

        @Override
        protected void onPreExecute() {

            // The non-cancellable dialog from submitMemberChanges is usually still showing, so it
            // is reused rather than stacking a second one.
            if (updateProgress == null || !updateProgress.isShowing())
                updateProgress = ProgressDialog
                        .show(MucGroupInfoActivity.this, "", "Please wait");

        }
    }
}
