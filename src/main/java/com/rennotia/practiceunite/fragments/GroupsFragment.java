/*
 * Shows the user's groups in a list and lets them create or leave groups. A GroupsLoader under
 * loader id 0 fills the adapter through onLoadFinished. The list reloads after each create
 * attempt, after each exit response, on resume, and on a "BROADCAST_RELOAD_GROUPS_LIST" local
 * broadcast received while resumed. Creation starts from the options menu: PhysicianSearchDialog,
 * PhysicianSelectListener and MemberToggleListener build a shared id list, a name dialog follows,
 * and createGroup sends both to the server. Leaving starts in GroupLongClickListener and ends in
 * exitGroup2, which cleans up local data once the server answers.
 */
package com.rennotia.practiceunite.fragments;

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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennotia.practiceunite.MessageLogActivity_;
import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.adapter.GroupsAdapter;
import com.rennotia.practiceunite.loader.GroupsLoader;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.model.GroupsViewModel;
import com.rennotia.practiceunite.model.PrivateMessage;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.util.MenuIconTinter;
import com.rennotia.practiceunite.util.ModelSync;
import com.rennotia.practiceunite.views.PhysicianSearchDialog;
import com.j256.ormlite.stmt.UpdateBuilder;

import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<GroupsViewModel>> {
    /**
     * Created in onActivityCreated; the loader callbacks and GroupLongClickListener read it, so it
     * is null before then.
     */
    protected GroupsAdapter adapter;
    /**
     * Replaced each time the create flow starts; MemberToggleListener pushes the selection into it
     * and createGroup's completion dismisses it.
     */
    PhysicianSearchDialog selectionDialog;
    /**
     * Found in onCreateView, which runs before onActivityCreated attaches it as the list's empty
     * view.
     */
    private TextView emptyView;
    /**
     * Shared by createGroup and exitGroup2; each run replaces it and cancels it when done.
     */
    Dialog progressDialog;

    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips the restart while a load is still running, so a burst of broadcasts does not
            // restart the same load again and again.
            if (!getLoaderManager().hasRunningLoaders()) {
                getLoaderManager().restartLoader(0, null, GroupsFragment.this);
            }
        }
    };

    // Creates the group on the server, then saves its name.
    private void createGroup(final JSONArray jArray, final String roomName) {
        // The task returns a caught exception instead of throwing, so onPostExecute on the UI
        // thread can report the failure.
        new AsyncTask<JSONArray, Void, Exception>() {
            @Override
            protected Exception doInBackground(JSONArray... params) {
                try {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    // The ids go as one JSON array string; for example, ids 4 and 9 become
                    // "[4,9]".
                    nameValuePairs.add(new BasicNameValuePair("ids", params[0].toString()));
                    String jsonText = ServerApi.postParamsForText("group/createGroup", nameValuePairs);
                    ServerResponse r = new ServerResponse(jsonText);
                    // A reply that is not a JSON object fails this cast, and any exception stops
                    // the task before the second request is sent.
                    JSONObject obj = (JSONObject) r.response;
                    ModelSync.syncPhysicianGroup(obj, App.getDatabaseHelper());
                    // optInt yields 0 when the reply has no "id", and that 0 would then be sent as
                    // group_id.
                    int roomId = obj.optInt("id");
                    // Reuses the list for the second request, which names the new group by its
                    // server id.
                    nameValuePairs.clear();
                    nameValuePairs.add(new BasicNameValuePair("name", roomName));
                    nameValuePairs.add(new BasicNameValuePair("group_id", String.valueOf(roomId)));
                    jsonText = ServerApi.postParamsForText("group/saveGroup", nameValuePairs);
                    r = new ServerResponse(jsonText);
                    obj = (JSONObject) r.response;
                    ModelSync.syncPhysicianGroup(obj, App.getDatabaseHelper());
                } catch (Exception ex) {
                    return ex;
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(getActivity(), "", "Please wait");
            }

            @Override
            protected void onPostExecute(Exception result) {
                // A failure only shows a toast, and whatever the first sync stored stays. In both
                // cases the dialogs close and the list reloads.
                if (result != null) App.showErrorToast("Error", getActivity());
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.cancel();
                selectionDialog.dismiss();
                getLoaderManager().restartLoader(0, null, GroupsFragment.this);
            }

        }.execute(jArray);
    }

    /**
     * Package-private so ExitConfirmListener can call it. The argument is sent as group_id, while
     * the local cleanup uses the id the server returns.
     */
    final void exitGroup2(final int id) {
        progressDialog = ProgressDialog.show(getActivity(), "", "Please wait");

        HashMap<String, String> nameValuePairs = new HashMap<>();
        nameValuePairs.put("group_id", String.valueOf(id));

        ApiClient apiService = RetrofitFactory.createApi(ApiClient.class);
        Call<ResponseBody> call = apiService.exitGroup(nameValuePairs, ServerApi.addCommonParams(null));
        // Retrofit on Android delivers these callbacks on the main thread, so they can touch
        // dialogs and the loader directly.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure cancels the dialog but leaves local data unchanged and does
                // not reload the list.
                App.showErrorToast(t.getLocalizedMessage(), getActivity());
                if (progressDialog != null)
                    progressDialog.cancel();
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A response without a body (an error status) skips the local cleanup; the
                // dialog still closes and the list reloads.
                if (response.body() == null) {
                    App.showErrorToast("Unable to exit the group. Please try again.", getActivity());
                } else {
                    try {
                        JSONObject obj = (JSONObject) new ServerResponse(response.body().string()).response;
                        // The rows deleted and hidden are chosen by this reply id, not by the
                        // argument; a reply without "id" yields 0.
                        int groupId = obj.optInt("id");
                        // First delete group.
                        App.getDatabaseHelper().getPhysicianGroupDao().deleteById(groupId);

                        //Now mark all the messages of this group as hidden
                        UpdateBuilder<PrivateMessage, Integer> updateBuilder = App.getDatabaseHelper().getPrivateMessageDao().updateBuilder();
                        // If the delete above threw, this update is skipped and the messages keep
                        // their hidden value.
                        updateBuilder.updateColumnValue("hidden", true);
                        updateBuilder.where().eq("physician_group_id", groupId);
                        updateBuilder.update();

                    } catch (Exception e) {
                        // Parse and database errors are logged and shown; afterwards the dialog
                        // still closes and the list reloads.
                        e.printStackTrace();
                        App.showErrorToast(e.getLocalizedMessage(), getActivity());
                    }
                }
                if (progressDialog != null)
                    progressDialog.cancel();
                getLoaderManager().restartLoader(0, null, GroupsFragment.this);
            }
        });
    }

    @Override
    public void onLoadFinished(Loader<List<GroupsViewModel>> loader, List<GroupsViewModel> data) {
        // Copies the loaded rows into the adapter's own list rather than swapping lists.
        adapter.groups.clear();
        adapter.groups.addAll(data);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<GroupsViewModel>> loader) {
        // Drops the adapter's references to the old data when the loader is reset.
        adapter.groups.clear();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        GroupsViewModel groupsViewModel = adapter.getItem(position);
        // The group id is kept as a string and parsed here, so a non-numeric id throws
        // NumberFormatException; the generated intent builder opens that group's message log.
        MessageLogActivity_.intent(getActivity()).groupId(Integer.parseInt(groupsViewModel.id)).start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the create item never appears.
        setHasOptionsMenu(true);
        adapter = new GroupsAdapter(getActivity(), android.R.layout.simple_list_item_2, new ArrayList<GroupsViewModel>());
        setListAdapter(adapter);
        getListView().setEmptyView(emptyView);
        // initLoader reuses an existing loader 0, for example after a configuration change,
        // instead of always starting a new load.
        getLoaderManager().initLoader(0, null, this);
        getListView().setOnItemLongClickListener(new GroupLongClickListener(this));
    }

    @Override
    public Loader<List<GroupsViewModel>> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored because the fragment only uses loader 0.
        return new GroupsLoader(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_groups_create, menu);
        MenuIconTinter.tintMenuItem(getActivity(), menu.findItem(R.id.menu_group_create));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_groups, container, false);
        emptyView = (TextView) view.findViewById(R.id.empty_view);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves Home to the activity; every other item, here the single create
        // item, starts group creation.
        if (item.getItemId() == android.R.id.home) return false;
        // This one list instance goes to both the dialog builder and PhysicianSelectListener, so
        // the toggles from MemberToggleListener are what the Save button later reads.
        final List physicianIds = new ArrayList<>();
        selectionDialog = new PhysicianSearchDialog.Builder((AppCompatActivity) getActivity()).setGroupIds(physicianIds).build();
        selectionDialog.setPhysicianListener(new PhysicianSelectListener(this, physicianIds));
        selectionDialog.setDoneListener(new PhysicianSearchDialog.DoneListener() {
            @Override
            public void onDoneClick() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                View view = View.inflate(getActivity(), R.layout.dialog_group_save, null);
                TextView participants = (TextView) view.findViewById(R.id.participants_text);
                participants.setText("");
                final EditText nameText = (EditText) view.findViewById(R.id.group_name_text);
                builder.setTitle("Enter Group Name");
                builder.setView(view);
                builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty name shows a toast and sends nothing.
                        if (nameText.getText().length() == 0) {
                            App.showErrorToast("Please enter group name", getActivity());
                            return;
                        }
                        JSONArray jsonArray = new JSONArray();
                        // The raw list holds the Integer values added by MemberToggleListener, so
                        // this unchecked cast holds.
                        for (Integer id : (List<Integer>) physicianIds) {
                            jsonArray.put(id);
                        }
                        // When it finishes, createGroup dismisses selectionDialog, which closes
                        // the whole flow.
                        createGroup(jsonArray, nameText.getText().toString());
                    }
                });
                // Cancel only closes this name dialog; no request is sent.
                builder.setNegativeButton("Cancel", null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        selectionDialog.show();
        selectionDialog.onPositionChanged(R.drawable.ic_done_black_24dp);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so broadcasts reach the fragment only while it
        // is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reloadReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads unless a load is already running; this also covers broadcasts sent
        // while the receiver was unregistered.
        if (!getLoaderManager().hasRunningLoaders())
            getLoaderManager().restartLoader(0, null, this);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(reloadReceiver, new IntentFilter("BROADCAST_RELOAD_GROUPS_LIST"));
    }
}
