/*
 * Shows the signed-in user's consults from the local ORMLite database in a RecyclerView with
 * sticky headers, with the query and grouping chosen by fragmentType and actionType.
 * reloadConsults rebuilds the list on every resume and whenever a local "syncCompleted" broadcast
 * arrives, and the receiver is registered only between onResume and onPause. Delete, mark-all-read
 * and swipe refresh change the server or start the sync service, and the refreshed rows come back
 * through that broadcast. The history fetch writes consults straight into the database through
 * ModelSync. The views must be assigned and setupRecyclerView called before reloadConsults can
 * create the adapter.
 */
package com.rennotia.practiceunite.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rennotia.practiceunite.ConsultDetailsActivity_;
import com.rennotia.practiceunite.MDConsultActivity_;
import com.rennotia.practiceunite.PracticeUniteFragment;
import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.adapter.ConsultListAdapter;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.model.Consult;
import com.rennotia.practiceunite.model.Hospital;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.util.MenuIconTinter;
import com.rennotia.practiceunite.util.ModelSync;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConsultsListFragment extends PracticeUniteFragment {

    RecyclerView recyclerView;
    Button loadHistoryButton;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Selects the query: 11 gives pending consults addressed to the user, 12 gives consults the
     * user sent or received, and 13 gives received consults whose status is neither accepted nor
     * pending. reloadConsults builds list items for no other value.
     */
    int fragmentType = 0;
    /**
     * A value of 3 limits the list to referrals, and any other value keeps consults whose
     * consult_type is null or 'consult'. A value of 2 or 3 can also narrow list type 12 to
     * accepted consults. It is passed to the new-consult screen as its consultType.
     */
    int actionType;
    boolean isConsult2 = false;
    boolean isConsultDirectory = false;
    String componentTitle = "Consults";
    List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> items;
    ConsultListAdapter adapter;
    ProgressDialog progressDialog;
    private Menu menu;
    /**
     * Holds the rows from the last query; hasUnreadConsults reads it to decide whether the
     * mark-read item is enabled.
     */
    private List<Consult> consults = new ArrayList<>();

    /**
     * Runs when the sync service finishes: the list is rebuilt from the database, the swipe
     * spinner stops, and the progress dialog opened by markAllAsRead closes.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        reloadConsults();
        setRefreshingState(false);
          // The dialog is cancelled only while the fragment is still attached and not being
          // removed.
          if (isAdded() && (!isDetached() && !isRemoving()) && progressDialog != null && progressDialog.isShowing()) {
              progressDialog.cancel();
          }
      }
    };

  /**
   * Returns true once it finds a consult received by the current user with no
   * receipt_confirmed_at. Consults with no receiver, or sent to someone else, are skipped, and an
   * empty or null list gives false.
   */
  private boolean hasUnreadConsults() {
    if (consults != null && consults.size() > 0) {
      for (int i = 0; i < consults.size(); i++) {
        if (consults.get(i).receiver == null || consults.get(i).receiver.id != App.getUserId(getActivity()) || consults.get(i).receipt_confirmed_at != null) continue;
        return true;
      }
    }
    return false;
  }


  private void updateMarkReadMenu() {
    if (menu != null) {
      MenuItem item = menu.findItem(R.id.menu_mark_read);
      if (item != null) {
        if (!hasUnreadConsults()) {
          item.setEnabled(false);
          // An alpha of 130 dims the disabled icon and 255 restores full opacity, so the icon
          // state follows the enabled flag.
          item.getIcon().setAlpha(130);
        } else {
          item.setEnabled(true);
          item.getIcon().setAlpha(255);
        }
      }
    }
  }

  /**
   * Asks for confirmation, then hides the consult locally, refreshes the list and sends the delete
   * request to the server.
   */
  private void confirmDeleteConsult(final Consult consult) {

    App.showPositiveDialog(getActivity(), "Alert", getString(R.string.consult_delete_alert), "Delete", "Cancel", new App.PositiveClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        try {
          // A consult the user did not send cannot be deleted while its receipt is unconfirmed, so
          // an error dialog is shown and nothing changes.
          if (consult.sender.id != App.getUserId(App.getAppContext()) && consult.receipt_confirmed_at == null) {
            App.showErrorDialog(getActivity(), getString(R.string.consult_unread_delete_alert));
            return;
          }
          // Setting hidden locally first makes the ne("hidden", true) filter in reloadConsults
          // drop the row at once, before the server answers.
          consult.hidden = true;
          getDatabaseHelper().getConsultDao().update(consult);
          reloadConsults();
          deleteConsultRemote(consult);
        } catch (Exception e) {
          App.showToast("Error deleting consult");
          App.reportError(ConsultsListFragment.class.getName(), e, "Error deleting consult");
        }
      }
    });
  }

  /**
   * Runs the ORMLite query for the current list type, wraps each row in a ConsultItem with its
   * header, and hands the items to the adapter. The adapter and its click listeners are created on
   * the first call. Any exception is reported, and the list the adapter already has stays as it
   * was.
   */
  private void reloadConsults() {

    try {

      // New lists are made on each call, so updateDataSet receives a fresh list rather than one it
      // already holds.
      items = new ArrayList<>();
      consults = new ArrayList<>();

      QueryBuilder<Consult, Integer> queryBuilder = getDatabaseHelper().getConsultDao().queryBuilder();
      Where<Consult, Integer> where = queryBuilder.where();

      if (fragmentType == 11) {

        where.eq("status", "pending")
            .and().eq("receiver_id", App.getUserId(App.getAppContext())).and()
            .ne("hidden", true);

        // Unconfirmed consults with stat = 1 sort first and all the rest after them, newest first
        // within each group.
        queryBuilder.orderByRaw("CASE WHEN receipt_confirmed_at IS NULL AND stat = 1 THEN 0 ELSE 1 END, created_at DESC");

      } else if (fragmentType == 12) {

        where.or(
            where.eq("sender_id", App.getUserId(App.getAppContext())),
            where.eq("receiver_id", App.getUserId(App.getAppContext()))
        ).and().ne("hidden", true);

        // When response actions exist for the current kind (referral with 3, consult with 2), only
        // accepted consults are listed.
        if ((actionType == 3 && Consult.hasReferralResponseActions()) ||
            (actionType == 2 && Consult.hasConsultResponseActions())) {
          where.and().eq("status", "accepted");
        }
        queryBuilder.orderBy("created_at", false);
      } else if (fragmentType == 13) {

        where.notIn("status", Arrays.asList("accepted", "pending")).and().eq("receiver_id", App.getUserId(App.getAppContext())).and().ne("hidden", true);
        queryBuilder.orderBy("created_at", false);
      }

      // The type filter is appended to whichever list-type clause ran above it.
      if (actionType == 3) {
        where.and().eq("consult_type", "referral");
      } else {
        where.and().raw("(consult_type IS NULL or consult_type = 'consult')");
      }

      consults = queryBuilder.query();

      int physicianId = App.getUserId(getActivity());

      // Received consults go into the list before sent ones, and each group keeps the query's
      // newest-first order. Consults with a null sender count as received.
      if (fragmentType == 12) {
        List<ConsultListAdapter.ConsultItem> incoming = new ArrayList<>();
        List<ConsultListAdapter.ConsultItem> outgoing = new ArrayList<>();

        String headerText = getString(R.string.consults_received_header, componentTitle);

        if ((actionType == 3 && Consult.hasReferralResponseActions()) ||
            (actionType == 2 && Consult.hasConsultResponseActions())) {
          headerText = getString(R.string.consults_accepted_header, componentTitle);
        }
        for (Consult consult : consults) {
          if (consult.sender != null && consult.sender.id == physicianId) {
            // Outbox
            outgoing.add(new ConsultListAdapter.ConsultItem(consult, new ConsultListAdapter.ConsultHeaderItem(getString(R.string.consults_sent_header, componentTitle), 123)));
          } else {
            // Inbox
            incoming.add(new ConsultListAdapter.ConsultItem(consult, new ConsultListAdapter.ConsultHeaderItem(headerText, 1), false));
          }
        }
        items.addAll(incoming);
        items.addAll(outgoing);
      } else if (fragmentType == 11) {
        for (Consult consult : consults) {
          items.add(new ConsultListAdapter.ConsultItem(consult, new ConsultListAdapter.ConsultHeaderItem("PENDING " + componentTitle, 12)));
        }
      } else if (fragmentType == 13) {
        for (Consult consult : consults) {
          items.add(new ConsultListAdapter.ConsultItem(consult, new ConsultListAdapter.ConsultHeaderItem("GROUP " + componentTitle, 14)));
        }
      }


      // The adapter is built only once, so the listeners below are attached once; later reloads
      // only swap its data set.
      if (adapter != null) {
        adapter.updateDataSet(items);
      } else {

        adapter = new ConsultListAdapter(items);
        adapter.addListener(new eu.davidea.flexibleadapter.FlexibleAdapter.OnItemLongClickListener() {
          @Override
          public void onItemLongClick(final int position) {
           final eu.davidea.flexibleadapter.items.AbstractFlexibleItem item = adapter.getItem(position);

            if (item instanceof ConsultListAdapter.ConsultItem) {
             final Consult consult = ((ConsultListAdapter.ConsultItem) item).consult;

              // Items without a positive id are ignored on long press and on click.
              if (consult != null && consult.id > 0) {
                confirmDeleteConsult(consult);
              }
            }
          }
        });

        recyclerView.setAdapter(adapter);

        adapter.addListener(new eu.davidea.flexibleadapter.FlexibleAdapter.OnItemClickListener() {
          @Override
          public boolean onItemClick(android.view.View view, final int position) {
           final eu.davidea.flexibleadapter.items.AbstractFlexibleItem item = adapter.getItem(position);

            if (item instanceof ConsultListAdapter.ConsultItem) {

             final Consult consult = ((ConsultListAdapter.ConsultItem) item).consult;

              if (consult != null && consult.id > 0) {
                ConsultDetailsActivity_.builder(getActivity()).consultId(consult.id).start();
              }
            }
            return false;
          }
        });
      }
      // Header setup and the menu refresh run on every reload; an IllegalStateException from them
      // is ignored so the list still shows.
      try {
        adapter.setDisplayHeadersAtStartUp(true);
        adapter.setStickyHeaders(true);
        updateMarkReadMenu();
      } catch (IllegalStateException ignored) {

      }
    } catch (Exception e) {
      App.reportError(getClass().getName(), e, "Error loading consults");
    }
  }

  /**
   * Parses the reply body as JSON and shows any "error" value as a toast. When the nested response
   * reports result "ok", it starts the sync service, whose completion broadcast reloads the list.
   */
  private void deleteConsultRemote(final Consult consult) {

    RetrofitFactory.createApi(ApiClient.class).deleteConsult(consult.id).enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        try {
          JSONObject jsonObject = new JSONObject(response.body().string());
          if (jsonObject.has("error")) {
            App.showToast(jsonObject.getString("error"));
          }
          if (jsonObject.has("request_completed_at") && jsonObject.has("response")) {
            // The "response" field holds JSON as a string, so it is parsed a second time.
            JSONObject res = new JSONObject(jsonObject.getString("response"));

            if (res.getString("result").equalsIgnoreCase("ok")) { // Force sync
              App.startSyncService(getActivity());
            }
          }
        } catch (Exception e) {
          App.showToast("Error deleting consult");
          App.reportError(ConsultsListFragment.class.getName(), e, "Error deleting consult");
        }
      }

      @Override
      public void onFailure(Call<ResponseBody> call, Throwable t) {
      }
    });
  }

  /**
   * The spinner is changed only while the fragment is attached and not being removed, and only
   * once swipeRefresh has been assigned.
   */
  private void setRefreshingState(boolean refreshing) {
    if (getActivity() != null && isAdded() && !isRemoving() && swipeRefresh != null) {
      swipeRefresh.setRefreshing(refreshing);
    }
  }

  private void confirmMarkAllRead() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle("Are you sure?");
    builder.setMessage("All your consults will be marked as read.");
    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        markAllAsRead();
      }
    });

    builder.setNegativeButton("Cancel", null);
    builder.create().show();
  }

  /**
   * The progress dialog opened here stays up until the sync broadcast arrives or the request
   * fails.
   */
  private void markAllAsRead() {
    progressDialog = ProgressDialog.show(getActivity(), "Please wait", "Loading");
    RetrofitFactory.createApi(ApiClient.class).markReadAllConsults(ServerApi.addCommonParams(null)).enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // Any HTTP response, error codes included, triggers a history fetch and a sync.
        loadConsultHistory();
        App.startSyncService(getActivity());
      }

      @Override
      public void onFailure(Call<ResponseBody> call, Throwable t) {
        App.showToast(t.getLocalizedMessage());
        App.reportError(ConsultsListFragment.class.getName(), new Exception(t), "Error when getting consults history");
        if (isAdded() && (!isDetached() && !isRemoving()) && progressDialog != null && progressDialog.isShowing()) {
          progressDialog.cancel();
        }
      }
    });
  }

  /**
   * Each element of the returned array is stored through ModelSync.syncConsult. The current
   * physician is loaded once and used for every element. The list itself is not rebuilt here; the
   * rows appear on the next resume or sync broadcast.
   */
  void loadConsultHistory() {

    // On success or failure the spinner is turned off again, also when the body is null.
    setRefreshingState(true);

    RetrofitFactory.createApi(ApiClient.class).getConsultHistory().enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (response.body() != null) {
          try {

            ServerResponse serverResponse = new ServerResponse(response.body().string());
            // If the response is not a JSONArray, the cast throws and the catch below reports it.
            JSONArray jsonArray = (JSONArray) serverResponse.response;
            Physician currentPhysician = getDatabaseHelper().getPhysicianDao().queryForId(App.getUserId(App.getAppContext()));

            for (int i = 0; i < jsonArray.length(); i++) {
              JSONObject jsonObject = jsonArray.getJSONObject(i);
              ModelSync.syncConsult(jsonObject, getDatabaseHelper(), currentPhysician);
            }
          } catch (Exception e) {
            App.showToast("Error: " + e.getLocalizedMessage());
            App.reportError(ConsultsListFragment.class.getName(), e, "Error when getting consults history");
          }
        }
        setRefreshingState(false);
      }

      @Override
      public void onFailure(Call<ResponseBody> call, Throwable t) {
        setRefreshingState(false);
        App.showToast(t.getLocalizedMessage());
        App.reportError(ConsultsListFragment.class.getName(), new Exception(t), "Error when getting consults history");
      }
    });
  }

  /**
   * Must run after recyclerView and swipeRefresh are assigned. A swipe only starts the sync
   * service, and syncReceiver stops the spinner when the sync completes.
   */
  void setupRecyclerView() {
    setHasOptionsMenu(true);

    swipeRefresh.setColorSchemeResources(R.color.refresh_green, R.color.red, R.color.refresh_blue);
    swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        App.startSyncService(getActivity());
      }
    });

    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.addItemDecoration(
        new eu.davidea.flexibleadapter.common.FlexibleItemDecoration(getContext())
            .withDrawDividerOnLastItem(true)
            .withDefaultDivider());

    if (loadHistoryButton != null) {
        loadHistoryButton.setText(Hospital.getRetrieveWindowLabel());
    }

    recyclerView.setItemAnimator(new DefaultItemAnimator());

  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    // The menu is shown only outside the directory and recent modes. Consult write permission
    // alone is enough, so actionType 3 without referral rights still gets the menu when consults
    // can be written.
    if (!isConsultDirectory && !isConsult2 && ((actionType == 3 && Consult.canWriteReferral()) || (Consult.canWriteConsult()))) {
      inflater.inflate(R.menu.activity_recent_consults, menu);
      // The menu is stored only here, so updateMarkReadMenu does nothing until this branch has
      // inflated it.
      this.menu = menu;
      MenuIconTinter.tintMenu(getActivity(), menu);

      updateMarkReadMenu();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_new) {
      MDConsultActivity_.intent(this).consultType(actionType).start();
      return true;
    } else if (item.getItemId() == R.id.menu_mark_read) {
      confirmMarkAllRead();

      return true;
    }
    return false;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Broadcasts sent while the fragment is paused are missed; onResume makes up for this by
    // reloading.
    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The list is reloaded before the receiver is registered, so rows synced during the pause show
    // on return.
    reloadConsults();
    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, new IntentFilter("syncCompleted"));
  }
}
