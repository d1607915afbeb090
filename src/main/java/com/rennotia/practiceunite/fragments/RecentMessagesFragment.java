/*
 * Shows the user's recent conversations (physician, group and patient threads) in a RecyclerView
 * fed by a MessageListLoader under loader id 0, and lets the user open, mute, exit or clear a
 * thread. Local database edits, server replies, sync broadcasts and resume almost all end by
 * restarting that same loader. onLoadFinished then pushes the new list into the adapter and
 * refreshes the mark-read menu item. Network work runs through Retrofit callbacks or an AsyncTask,
 * and these share the one progressDialog field. Each path shows that dialog and later cancels it
 * only while the fragment is still attached.
 */
package com.rennotia.practiceunite.fragments;

import android.app.AlertDialog;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rennotia.practiceunite.MDContactActivity_;
import com.rennotia.practiceunite.MessageLogActivity_;
import com.rennotia.practiceunite.PracticeUniteFragment;
import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.adapter.RecentContactsAdapter;
import com.rennotia.practiceunite.loader.MessageListLoader;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ListDividerDecoration;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.model.Hospital;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.model.PrivateMessage;
import com.rennotia.practiceunite.model.PrivateMessageItem;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.orm.DatabaseHelper;
import com.rennotia.practiceunite.util.LinkActions;
import com.rennotia.practiceunite.util.MenuIconTinter;
import com.rennotia.practiceunite.util.ModelSync;
import com.google.android.material.snackbar.Snackbar;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import okhttp3.ResponseBody;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RecentMessagesFragment extends PracticeUniteFragment implements LoaderManager.LoaderCallbacks<List<PrivateMessageItem>> {

  SwipeRefreshLayout refreshLayout;

  Button loadHistoryButton;

  RecyclerView recyclerView;

  ViewGroup rootLayout;

  /**
   * Passed to the loader, sent to pm-history as is_ceo_connect 1 or 0, and forwarded to message
   * screens; when true, the options menu is not inflated.
   */
  boolean ceoConnect = false;

  /**
   * Only read when creating the MessageListLoader.
   */
  boolean includeGroups = false;

  /**
   * Forwarded when opening a thread; a value above zero suppresses the options menu.
   */
  int filterId = 0;

  /**
   * Kept from onCreateOptionsMenu so updateMenuState can reach the mark-read item later; stays
   * null when the menu was not inflated.
   */
  private Menu menu;

  /**
   * Created on the first non-null load result and null until then, which is why most callers check
   * it first.
   */
  RecentContactsAdapter adapter;

  private final DatabaseHelper databaseHelper = App.getDatabaseHelper();
  /**
   * Holds the dialog most recently shown by mute, mark-all-read, exit or history fetch; each show
   * replaces the reference.
   */
  ProgressDialog progressDialog;
  /**
   * Cancelled in onLoadFinished once a load completes.
   */
  ProgressDialog loadingDialog;
  /**
   * Row touch listener built in onActivityCreated; onResume attaches it and onPause removes it, so
   * taps are ignored while paused.
   */
  listener.recycler.click.RecyclerItemClickListener swipeListener;
  Animation showAnimation;
  Animation hideAnimation;

  /**
   * Returns true at the first row whose getTimeValue() is non-zero, the same value that
   * exitConversation and clearConversation treat as an unread count.
   */
  private boolean hasUnread() {
    if (adapter == null || adapter.getContacts() == null || adapter.getContacts().size() <= 0) {
      return false; // nothing loaded yet.
    }
    for (int i = 0; i < adapter.getContacts().size(); i++) {
      PrivateMessageItem message = adapter.getContacts().get(i);
      if (message.getTimeValue() != 0) {
        return true; // found one unread.
      }
    }
    return false; // no unread messages.
  }

  /**
   * Enables the mark-read item at full icon alpha 255 when any row is unread, otherwise disables
   * it and dims it to alpha 130. It runs after each load and after menu creation because either
   * can happen first; before the menu exists it does nothing.
   */
  private void updateMenuState() {
    if (menu != null) {
      MenuItem messageMenu = menu.findItem(R.id.menu_read_mark);
      if (messageMenu != null) {
        boolean hasUnread = hasUnread();
        if (!hasUnread) {
          messageMenu.setEnabled(false);
          messageMenu.getIcon().setAlpha(130);
        }
        else {
          messageMenu.setEnabled(true);
          messageMenu.getIcon().setAlpha(255);
        }
      }
    }
  }

  /**
   * Only group and patient threads can be muted. The request sends the group or patient id to
   * group/mute or patient/mute, with mute set to the opposite of the item's current state. The
   * returned JSON object is synced into the local group or patient row, so the flag seen after the
   * reload comes from the server.
   */
  private void toggleMute(final PrivateMessageItem item) {
    if (item == null || !(item.isGroupMessage() || item.isPatientMessage())) {
      return;
    }
    HashMap<String, String> params = new HashMap<>();
    if(item.isGroupMessage()){
      params.put("group_id", String.valueOf(item.message.physician_group_id));
    }
    else
      params.put("patient_id", String.valueOf(item.message.patient_id));
    // Captured before the request so the snackbar describes the change: muted true sends mute 0
    // and shows "Notifications turned on".
    final boolean muted = item.isMuted();
    if (muted){
      // user wants to unmute it, calling mute api with mute = 0.
      params.put("mute", "0");
    }
    else {
      // user wants to mute it, calling mute api with mute = 1.
      params.put("mute", "1");
    }
    progressDialog = ProgressDialog.show(getActivity(), "", "Please wait");
    String url = (item.isGroupMessage() ? "group/mute" : "patient/mute");
    Call<ResponseBody> request = RetrofitFactory.createApi(ApiClient.class).callPostLink("/api.php/" + url, params, ServerApi.addCommonParams(null));

    request.enqueue(new Callback<ResponseBody>() {
      @Override
      public void onFailure(Call<ResponseBody> call, Throwable e) {
        App.showErrorToast(e.getLocalizedMessage(), getActivity());
        if( isAdded() && !isDetached() && !isRemoving() ){
          if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.cancel();
          }
        }
      }
      @Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if(response != null){
          try {
            // ServerResponse throws on an error reply; that is reported with no snackbar, but the
            // dialog is still cancelled and the list reloaded below.
            ServerResponse serverResp = new ServerResponse(response.body().string());
            JSONObject responseData = (JSONObject) serverResp.response;
            if(item.isPatientMessage())
              ModelSync.syncPatient(responseData, databaseHelper);
            else
              ModelSync.syncPhysicianGroup(responseData, databaseHelper);
            // The sync has already run by now; returning here also skips the dialog cancel and
            // reload below.
            if(getActivity() == null || getActivity().isFinishing()){
              return;
            }
            Snackbar.make(RecentMessagesFragment.this.rootLayout, "Notifications turned " + (muted ? "on" : "off"), Snackbar.LENGTH_SHORT).show();
          }
          catch (Exception ex) {
            App.reportError("RecentMessagesFragment", ex, "Error muting thread");
          }
          // as soon as user has muted it, update recents list also.
          if (getActivity() != null && isAdded() && !isRemoving() && getLoaderManager() != null) {
            if(progressDialog != null && progressDialog.isShowing()){
              progressDialog.cancel();
            }
            getLoaderManager().restartLoader(0, null, RecentMessagesFragment.this);
            // Receivers of this action elsewhere in the app refresh their group lists as well.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("BROADCAST_RELOAD_GROUPS_LIST"));
          }
        }
      }
    });
  }

  /**
   * Only the Ok button calls markAllRead, and any exception from it is printed and swallowed;
   * Cancel has no listener and just closes the dialog.
   */
  private void confirmMarkAllRead() {
    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
    b.setTitle("Are you sure?");
    b.setMessage("All your secure messages including group messages will be marked as read.");
    b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        try {
          markAllRead();
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    });
    b.setNegativeButton("Cancel", (DialogInterface.OnClickListener) null);
    b.create().show();
  }

  /**
   * Loads every PrivateMessage and stamps each one whose receipt_confirmed_at is null with the
   * current UTC time, parsed through App.parseDate. Rows are updated one at a time, and messages
   * already confirmed keep their time.
   */
  private void markAllMessagesRead() throws SQLException, ParseException {
    QueryBuilder<PrivateMessage, Integer> qb = getDatabaseHelper().getPrivateMessageDao().queryBuilder();
    Dao<PrivateMessage, Integer> dao = getDatabaseHelper().getPrivateMessageDao();
    List<PrivateMessage> msgs = qb.query();
    for (int i = 0; i < msgs.size(); i++) {
      PrivateMessage msg = msgs.get(i);
      if (msg.receipt_confirmed_at == null) {
        msg.setReceiptConfirmedAt(App.parseDate(App.getCurrentUtcTimestamp()));
        dao.update(msg);
      }
    }
    // reload the recents list
    if (!getLoaderManager().hasRunningLoaders()) {
      getLoaderManager().restartLoader(0, null, RecentMessagesFragment.this);
    }
  }

  /**
   * Sends mark-all-read with only the common params. Local rows change only on HTTP status 200;
   * any other status, or an exception from the local update, just cancels the dialog.
   */
  private void markAllRead() {
    progressDialog = ProgressDialog.show(getActivity(), "Please wait", "Loading");
    Call<ResponseBody> request = RetrofitFactory.createApi(ApiClient.class).markReadAllPM(ServerApi.addCommonParams(null));

    request.enqueue(new Callback<ResponseBody>() {
      @Override public void onFailure(Call<ResponseBody> call, Throwable e) {
        App.showErrorToast(e.getLocalizedMessage(), getActivity());
        if( isAdded() && !isDetached() && !isRemoving() ){
          if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.cancel();
          }
        }
      }
      @Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        try {
          // The body is not parsed here, so any 200 reply counts as success.
          if (response.code() == 200) {
            markAllMessagesRead();
          }
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
        if( isAdded() && !isDetached() && !isRemoving() ){
          if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.cancel();
          }
        }
      }
    });
  }

  /**
   * Deletes the group row (isPhysicianGroup true) or the patient row by id, then sets hidden to
   * true on every private message carrying that physician_group_id or patient_id. For example,
   * (true, 12) deletes group 12 and hides messages whose physician_group_id is 12. On any database
   * exception it reports the error and returns false.
   */
  final boolean hideConversation(boolean isPhysicianGroup, int id) {
    try {
      Dao<PrivateMessage, Integer> pmDao = databaseHelper.getPrivateMessageDao();
      UpdateBuilder<PrivateMessage, Integer> ub = pmDao.updateBuilder();
      // The value is set once; the where clause chosen below decides which messages it reaches.
      ub.updateColumnValue("hidden", true);
      if (isPhysicianGroup) {
        databaseHelper.getPhysicianGroupDao().deleteById(id);
        ub.where().eq("physician_group_id", id);
        ub.update(); //run the update
      }
      else {
        databaseHelper.getPatientDao().deleteById(id);
        ub.where().eq("patient_id", id);
        ub.update(); //run the update
      }
      return true;
    }
    catch (Exception ex) {
      App.reportError("RecentMessagesFragment", ex, "Error deleteing conversation");
      return false;
    }
  }

  /**
   * Builds params and path for a group, or for the patient branch otherwise; the long-click menu
   * offers Exit only on group or patient rows. A row with unread messages (getTimeValue() above 0)
   * gets an alert instead. Otherwise a confirmation dialog appears whose OK runs
   * ExitConversationListener.
   */
  void exitConversation(final PrivateMessageItem item, final int position) {
    if(item == null) return;
    final HashMap<String, String> params = new HashMap<>();
    String defaultAlertMsg;
    final String lastUrlPath;
    if (item.isGroupMessage()) {
      params.put("group_id", String.valueOf(item.message.physician_group_id));
      defaultAlertMsg = getString(R.string.muc_exit_alert_text);
      lastUrlPath = "group/exitGroup";
    }
    else {
      params.put("patient_id", String.valueOf(item.message.patient_id));
      defaultAlertMsg = getString(R.string.patient_exit_alert_text);
      lastUrlPath = "patient/exitGroup";
    }
    // Checked before any request is made: with 3 unread, for example, the alert appears and
    // nothing is sent.
    if(item.getTimeValue() > 0){ // if unread messages available, show a msg.
      String alertMsg = item.isPatientMessage() ?
          "Unable to exit patient group, you have some unread messages." :
          "Unable to exit conversation, you have some unread messages." ;
      // An empty positive label and a null listener are passed, leaving Cancel as the only
      // labelled button.
      App.showPositiveDialog(getActivity(), "Alert", alertMsg, "", "Cancel",
          null);
      return;
    }
    // Parsed here, so a non-numeric recipient id throws before the dialog is shown.
    final int recipientId = Integer.valueOf(item.getRecipientId());
    App.showPositiveDialog(getActivity(), "Are you sure?", defaultAlertMsg, "OK", "Cancel",
        new ExitConversationListener(this, lastUrlPath, params, item, position, recipientId));
  }

  /**
   * Downloads the message history in the background and syncs each entry into the database against
   * the current user's Physician row. It collects the ids above 0 returned by ModelSync and, if
   * there are any, fetches those users. Errors are returned rather than thrown, so onPostExecute
   * can toast and report them; either way it cancels the dialog and reloads while the fragment is
   * attached.
   */
  public void fetchPmHistory() {
    new AsyncTask<Void, Void, Exception>() {
      @Override
      protected Exception doInBackground(Void... voids) {
        try {
          String json = ServerApi.postParamsForText("user/pm-history?is_ceo_connect="+ (ceoConnect ? "1" : "0"), null);
          ServerResponse server = new ServerResponse(json);
          JSONArray list = (JSONArray) server.response;
          Physician physician = databaseHelper.getPhysicianDao().queryForId(App.getUserId(getActivity()));
          JSONArray results = new JSONArray();
          for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            int id = ModelSync.syncPrivateMessage(item, databaseHelper, physician);
            // Non-positive ids from syncPrivateMessage are left out, so only positive ids reach
            // LinkActions.fetchUsers.
            if (id > 0) {
              results.put(id);
            }
          }
          if (results.length() > 0) {
            LinkActions.fetchUsers(results);
          }
          return null;
        }
        catch (Exception ex) {
          return ex;
        }
      }

      @Override
      protected void onPostExecute(Exception e) {
        if (e != null) {
          App.showToast(e.getLocalizedMessage());
          App.reportError("RecentMessagesFragment", e, "Error when fetching pm history");
        }
        if (isAdded() && !isDetached() && !isRemoving()) {
          if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
          }
          getLoaderManager().restartLoader(0, null, RecentMessagesFragment.this);
        }
      }

      @Override
      protected void onPreExecute() {
        // Reuses a dialog already on screen instead of stacking a second one.
        if (progressDialog == null || !progressDialog.isShowing()) {
          progressDialog = ProgressDialog.show(getActivity(), "Please wait", "Loading");
        }
      }
    }.execute();
  }

  /**
   * Registered for "syncCompleted" only between onResume and onPause. It stops the pull-to-refresh
   * spinner and reloads unless a load is already running.
   */
  private BroadcastReceiver syncReceiver=new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if(getActivity() != null && !isRemoving()) {
        refreshLayout.setRefreshing(false);
        if (!getLoaderManager().hasRunningLoaders()) {
          getLoaderManager().restartLoader(0, null, RecentMessagesFragment.this);
        }
      }
    }
  };

  /**
   * The first non-null result creates the adapter and attaches it to the list; later results
   * replace its contacts, and a null result clears them.
   */
  @Override public void onLoadFinished(Loader<List<PrivateMessageItem>> loader, List<PrivateMessageItem> data) {
    if(data != null) {
      if (adapter == null) {
        adapter = new RecentContactsAdapter(getContext(), data);
        recyclerView.setAdapter(adapter);
      }
      else {
        adapter.setContacts(data);
      }
    }
    else {
      adapter.clear();
    }
    adapter.notifyDataSetChanged();

    if(loadingDialog != null && loadingDialog.isShowing()){
      loadingDialog.cancel();
    }
    if(loadHistoryButton != null){
      // The label is refreshed from Hospital.getRetrieveWindowLabel after every load.
      loadHistoryButton.setText(Hospital.getRetrieveWindowLabel());
    }
    // The mark-read state depends on the freshly loaded rows, so it is recomputed here.
    updateMenuState();
  }

  @Override public void onLoaderReset(Loader<List<PrivateMessageItem>> loader) {}

  /**
   * Sets up the layout manager, divider, row click and long-click handling, loader 0, the slide
   * animations and pull-to-refresh. The swipe listener is only built here; it is added to the
   * RecyclerView in onResume.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    setHasOptionsMenu(true);

    LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
    recyclerView.setLayoutManager(mLayoutManager);
    recyclerView.addItemDecoration(new ListDividerDecoration(getContext(), LinearLayoutManager.VERTICAL));

    (swipeListener =
        new listener.recycler.click.RecyclerItemClickListener(getActivity(), recyclerView)).setOnItemClickListener(new listener.recycler.click.RecyclerItemClickListener.OnItemClickListener() {
          @Override public void onItemClick(int position) {
            // Ignores taps when the activity is gone or the position is past the end of the
            // current list.
            if(getActivity() == null || adapter == null || adapter.getContacts() == null || position >= adapter.getContacts().size()) return;
            PrivateMessageItem item = adapter.getContacts().get(position);
            // Group and patient rows open MessageLogActivity_ with the parsed recipient id.
            // Physician rows go through the counterpart Physician, and any exception there shows a
            // toast and is reported.
            if (item.isGroupMessage()) {
              MessageLogActivity_.intent(getActivity())
                  .groupId(Integer.valueOf(item.getRecipientId()))
                  .filterId(filterId)
                  .ceoConnect(ceoConnect)
                  .start();
            }
            else if (item.isPatientMessage()) {
              MessageLogActivity_.intent(getActivity())
                  .patientId(Integer.valueOf(item.getRecipientId()))
                  .filterId(filterId)
                  .ceoConnect(ceoConnect)
                  .start();
            }
            else {
              try {
                Physician physician = item.getCounterpart();
                //noinspection ConstantConditions
                physician.startRecentsAt(getActivity(), ceoConnect, filterId);
              }
              catch (Exception ex) {
                App.showErrorToast("Error", getActivity());
                App.reportError("RecentMessagesFragment", ex, "Error when clicked on a recents list row");
              }
            }
          }
          @Override public void onItemSelected(int position, int direction) {
            // no need to implement this.
          }
        }).setOnItemLongClickListener(false, new listener.recycler.click.RecyclerItemClickListener.OnItemLongClickListener() {
          // Mute or Unmute is offered for group or patient threads only when the local join table
          // lists the current user as a member; if that lookup throws, the option is offered
          // anyway. Exit is added for those threads only when hasPrivilegeBitOne() is true, and
          // Clear always comes last. For example, a muted group the user belongs to, without that
          // privilege, shows "Unmute" and "Clear".
          @Override public void onItemLongClick(final int position) {
            if (getActivity() == null || adapter == null || adapter.getContacts() == null || position >= adapter.getContacts().size()) return;
            final PrivateMessageItem item = adapter.getContacts().get(position);
            ArrayList<String> options = new ArrayList<>();
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
            if (item.isGroupMessage() || item.isPatientMessage()) {
              try {
                if(item.isGroupMessage()){
                  if(App.getDatabaseHelper().getPhysicianPhysicianGroupDao().queryBuilder()
                      .where().eq("physicianGroup_id", item.getRecipientId()).and().eq("physician_id", App.getUserId(App.getAppContext())).query().size() > 0)
                    options.add(item.isMuted() ? "Unmute" : "Mute");
                }
                else {
                  if(App.getDatabaseHelper().getPatientPhysicianDao().queryBuilder()
                      .where().eq("patient_id", item.getRecipientId()).and().eq("physician_id", App.getUserId(App.getAppContext())).query().size() > 0)
                    options.add(item.isMuted() ? "Unmute" : "Mute");
                }
              }
              catch (Exception e) {
                options.add(item.isMuted() ? "Unmute" : "Mute");
              }
              if (item.hasPrivilegeBitOne()) {
                options.add("Exit");
              }
            }
            options.add("Clear");
            // Kept so the clicked index maps back to its label; the switch below matches on label
            // text, so a label must change in both places.
            final String[] optionsArr = options.toArray(new String[0]);

            arrayAdapter.addAll(optionsArr);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                String optionName = optionsArr[which];
                switch (optionName) {
                  case "Mute":
                  case "Unmute":
                    toggleMute(item);
                    break;
                  case "Exit":
                    exitConversation(item, position);
                    break;
                  case "Clear":
                    clearConversation(item, position);
                    break;
                }
              }
            });
            AlertDialog alert = builder.create();
            alert.show();
          }
        });
    // initLoader reuses a live loader 0 if there is one; onResume restarts it afterwards.
    getLoaderManager().initLoader(0, null, this);
    showAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.show_from_bottom);
    hideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.hide_to_bottom);
    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override public void onRefresh() {
        // Refresh only starts the sync service; the spinner stops when "syncCompleted" reaches
        // syncReceiver, or on pause or resume.
        App.startSyncService(getActivity());
      }
    });
  }

  @Override
  public Loader<List<PrivateMessageItem>> onCreateLoader(int id, Bundle args) {
    // Reads ceoConnect and includeGroups at creation, so changes to them take effect on the next
    // restartLoader.
    return new MessageListLoader(getActivity(), ceoConnect, includeGroups);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_compose) {
      MDContactActivity_.intent(this).start();
    }
    else if (item.getItemId() == R.id.menu_read_mark) {
      confirmMarkAllRead();
    }
    return true;
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // The menu appears only in the plain recents view, not for CEO connect or a positive filter;
    // otherwise menu stays null and updateMenuState does nothing.
    if (!this.ceoConnect && this.filterId <= 0) {
      inflater.inflate(R.menu.fragment_recents, menu);
      this.menu = menu;
      MenuIconTinter.tintMenu(getActivity(), menu);
      updateMenuState();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_recent_messsages, container, false);
    refreshLayout = view.findViewById(R.id.swipe_refresh);
    loadHistoryButton = view.findViewById(R.id.loadHistoryButton);
    // rootLayout is the anchor for the mute snackbar.
    rootLayout = view.findViewById(R.id.root_layout);
    refreshLayout.setColorSchemeResources(R.color.refresh_green, R.color.red, R.color.refresh_blue);
    return view;
  }

  @Override
  public void onPause() {
    super.onPause();
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
    if(progressDialog != null && progressDialog.isShowing()){
      progressDialog.cancel();
    }
    recyclerView.removeOnItemTouchListener(swipeListener);
    refreshLayout.setRefreshing(false);
  }

  @Override
  public void onResume(){
    super.onResume();
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver,new IntentFilter("syncCompleted"));
    // Reloads on each resume unless a load is in flight, picking up changes made while another
    // screen was shown.
    if(!getLoaderManager().hasRunningLoaders()){
      getLoaderManager().restartLoader(0, null, RecentMessagesFragment.this);
    }
    recyclerView.addOnItemTouchListener(swipeListener);
    refreshLayout.setRefreshing(false);
  }

  /**
   * Asks for confirmation, then refuses if the row had unread messages. Otherwise it hides the
   * messages locally through LinkActions.hideMessages, passing a physician, group or patient id in
   * one of its three positions with zeros in the others. The unread count, group flag and group id
   * are captured before the dialog, so the check uses the state at long-click time.
   */
  public void clearConversation(final PrivateMessageItem item, final int position) {
    final boolean isGroup = item.isGroupMessage();
    final int unread = item.getTimeValue();
    // Read for every row type and passed to removeContact, so for non-group rows it is whatever
    // physician_group_id holds.
    final int groupId = item.message.physician_group_id;
    App.showPositiveDialog(getActivity(), "Are you sure?", "This conversation would be permanently cleared from this device." ,"OK", "Cancel",
        new App.PositiveClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        try{
          if(unread > 0){
            //noinspection ConstantConditions
            App.showPositiveDialog(getActivity(), "Alert", "Unable to delete conversation, you have some unread messages.", "", "Cancel",
                null);
            return;
          }
          if (isGroup) {
            LinkActions.hideMessages(0, item.message.physician_group_id, 0, databaseHelper);
          } else if (item.isPatientMessage()) {
            LinkActions.hideMessages(0, 0, item.message.patient_id, databaseHelper);
          } else {
            // The other party is the receiver when the user sent the message, else the sender: for
            // user 7, sender 7 and receiver 9, the recipient is 9.
            int recipientId = (item.message.sender.id == App.getUserId(App.getAppContext())) ? item.message.receiver.id : item.message.sender.id;
            Physician toUser = databaseHelper.getPhysicianDao().queryForId(recipientId);
            LinkActions.hideMessages(toUser.id, 0, 0, databaseHelper);
          }
          App.showErrorToast("Conversation Deleted", getActivity());
          // Reloads and also removes the row from the adapter, so it disappears before the new
          // load arrives.
          getLoaderManager().restartLoader(0, null, RecentMessagesFragment.this);
          if(adapter != null) {
            adapter.removeContact(position, groupId);
          }
        }
        catch (Exception e) {
          App.reportError("RecentMessagesFragment", e, "Unable to delete conversation. ");
          App.showErrorDialog(getActivity(), "Error occurred. Please try again.");
        }
      }
    });
  }
}
