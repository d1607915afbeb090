/*
 * Lists the signed-in user's consults from the local database, split into an inbox of received
 * consults and an outbox of the rest, newest first and without hidden ones. refreshConsults runs
 * on every resume and on every "syncCompleted" local broadcast. It re-queries the database,
 * rebuilds both lists and adapters, and toggles the empty placeholders. Long-pressing a consult
 * can hide it locally after confirmation. loadHistory fetches consult history from the server,
 * saveHistory stores it through ModelSync, and hideProgress then refreshes the lists. The me field
 * set by refreshConsults is shared by the adapter's direction check and the delete rule.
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
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.model.Consult;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.util.LinkActions;
import com.rennotia.practiceunite.util.ModelSync;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import okhttp3.ResponseBody;

public class RecentConsultsActivity extends PracticeUniteActivity {
    TextView inboxLabel, outboxLabel;

    ListView inboxList, outboxList;

    View inboxEmpty, outboxEmpty;

    LinearLayout listLayout;

    /**
     * Shown in place of listLayout when both lists are empty.
     */
    ViewGroup emptyLayout;

    Button retrieveButton;

    ConsultAdapter inboxAdapter, outboxAdapter;
    ProgressDialog loadingDialog;
    /**
     * Replaced with new lists on each refresh; the adapters hold these same instances.
     */
    ArrayList<Consult> inbox, outbox;
    /**
     * The user's own physician record; rows compare receivers against it to decide direction.
     */
    Physician me;
    String title;
    /**
     * Example: a consult created March 7 at 14:05 shows as "3/7 2:05PM".
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("M/d h:mma", Locale.US);
    /**
     * When true, onPrepareOptionsMenu returns false and the menu is not shown.
     */
    boolean menuDisabled = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.menu_new) {
            MDConsultActivity_.intent(this).start();
        }
        // Returns true for every item, so even unhandled items count as consumed.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return !menuDisabled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on each resume makes a consult opened, sent or hidden elsewhere show its
        // current state on return.
        refreshConsults();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Registered in onCreate and removed in onDestroy, so syncs that finish while the screen
        // is stopped still trigger a refresh.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver,
                new IntentFilter("syncCompleted"));
        App.saveBreadcrumb(getResources().getString(R.string.consult), this);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        super.onDestroy();
    }

    protected void reload() {
        loadHistory();
    }

    protected void retry() {
        loadHistory();
    }

    public void refreshConsults() {
        try {
            // Without the user's own record, consults cannot be split into inbox and outbox, so
            // the screen shows an error and closes.
            me = getDatabaseHelper().getPhysicianDao().queryForId(App.getUserId(this));
            if (me == null) {
                App.showErrorToast("Error loading recent consults", this);
                finish();
                return;
            }

            inbox = new ArrayList<>();
            outbox = new ArrayList<>();
            QueryBuilder<Consult, Integer> consultQb = getDatabaseHelper().getConsultDao().queryBuilder();
            Where<Consult, Integer> consultWhere = consultQb.where();
            // Together with the and() below, the query is (sender_id = me OR receiver_id = me) AND
            // hidden = false.
            consultWhere.or(consultWhere.eq("sender_id", me.id), consultWhere.eq("receiver_id",
                    me.id));
            consultWhere.and();
            consultWhere.eq("hidden", false);
            consultQb.orderBy("created_at", false);

            for (Consult consult : consultQb.query()) {
                // Consults missing either party are left out, which keeps every receiver the
                // adapter later checks non-null.
                if (consult.receiver == null || consult.sender == null) {
                    continue;
                }

                // A consult goes to the inbox when its receiver equals me; everything else the
                // query returned, including consults the user sent, goes to the outbox.
                if (consult.receiver.equals(me)) {
                    inbox.add(consult);
                } else {
                    outbox.add(consult);
                }
            }
        } catch (Exception e) {
            // Returning here leaves the previous adapters and visibility untouched.
            App.reportError("RecentConsultsActivity.TESTPOINT", e, "Error when loading consults");
            App.showErrorDialog(this, "Error when trying to load consults");
            return;
        }

        // Both lists empty shows only emptyLayout; otherwise each list that is empty swaps in its
        // own placeholder.
        if (inbox.size() > 0 || outbox.size() > 0) {
            listLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            if (inbox.size() == 0) {
                inboxList.setVisibility(View.GONE);
                inboxEmpty.setVisibility(View.VISIBLE);
            } else {
                inboxList.setVisibility(View.VISIBLE);
                inboxEmpty.setVisibility(View.GONE);
            }
            if (outbox.size() == 0) {
                outboxList.setVisibility(View.GONE);
                outboxEmpty.setVisibility(View.VISIBLE);
            } else {
                outboxList.setVisibility(View.VISIBLE);
                outboxEmpty.setVisibility(View.GONE);
            }
        } else {
            // no inbox or outbox messages
            listLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }

        // New adapters are bound on every refresh, so the views always point at the freshly built
        // lists.
        inboxAdapter = new ConsultAdapter(this, R.layout.activity_consult_item, inbox);
        inboxList.setAdapter(inboxAdapter);
        outboxAdapter = new ConsultAdapter(this, R.layout.activity_consult_item, outbox);
        outboxList.setAdapter(outboxAdapter);
    }

    /**
     * Takes App.getDeletionTime divided by 60. Results up to 48 go into the hours string, and
     * larger ones are divided by 24 and rounded into the days string. Example: 7200 gives 120,
     * which is shown as 5 days.
     */
    void updateRetrieveButton() {
        if (title != null) {
            setTitle(title);
        }
        float retrieveDurationMinutes = App.getDeletionTime(getDatabaseHelper()) / 60L;
        if (retrieveDurationMinutes <= 48) {
            retrieveButton.setText(String.format(getString(R.string.retrieve_past_hours),
                    Math.round(retrieveDurationMinutes)));
        } else {
            retrieveButton.setText(String.format(getString(R.string.retrieve_past_days), Math
                    .round
                            (retrieveDurationMinutes / 24)));
        }
    }

    public class ConsultAdapter extends ArrayAdapter<Consult> {
        private Context context;
        /**
         * Keeps its own reference to the list so getView reads the same instance the activity
         * built.
         */
        private ArrayList<Consult> consults;

        public ConsultAdapter(Context context, int textViewResourceId, ArrayList<Consult>
                consults) {
            super(context, textViewResourceId, consults);
            this.context = context;
            this.consults = consults;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses a recycled row when one is given and inflates only when none is.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context
                        .LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.activity_consult_item, parent, false);
            }

            Consult item = consults.get(position);
            if (item != null) {
                TextView toTextView = (TextView) v.findViewById(R.id.text1);
                TextView nameTextView = (TextView) v.findViewById(R.id.text2);
                TextView statusTextView = (TextView) v.findViewById(R.id.status);
                TextView dateTextView = (TextView) v.findViewById(R.id.time);

                // Default is "Read". Inbox rows become "Unread" while receipt_confirmed_at is
                // null. Unconfirmed outbox rows show "Delivered" when delivered_at is set and
                // "Delivery pending" otherwise.
                String status = "Read";

                // Uses the same receiver-equals-me test as refreshConsults, so inbox rows show
                // "From:" with the sender and outbox rows show "To:" with the receiver.
                boolean isInboxItem = item.receiver.equals(me);
                if (isInboxItem) {
                    toTextView.setText("From:");
                    if (item.sender == null) {
                        nameTextView.setText("Unknown");
                    } else {
                        nameTextView.setText(item.sender.toString());
                    }
                    if (item.receipt_confirmed_at == null) {
                        status = "Unread";
                    }
                } else {
                    toTextView.setText("To:");
                    if (item.receiver == null) {
                        nameTextView.setText("Unknown");
                    } else {
                        nameTextView.setText(item.receiver.toString());
                    }
                    if (item.receipt_confirmed_at == null) {
                        if (item.delivered_at != null) {
                            status = "Delivered";
                        } else {
                            status = "Delivery pending";
                        }
                    }
                }

                statusTextView.setText(status);

                if (item.created_at != null) {
                    dateTextView.setText(timeFormat.format(item.created_at));
                }
            }

            return v;
        }
    }

    public void inboxListItemClicked(int position) {
        // The item comes from the list's current adapter, so the position maps to the list that
        // was clicked.
        Consult item = (Consult) inboxList.getAdapter().getItem(position);
        ConsultDetailsActivity_.builder(this)
                .consultId(item.id).start();
    }

    public void inboxListItemLongClicked(int position) {
        Consult selected = (Consult) inboxList.getAdapter().getItem(position);
        confirmDelete(selected);
    }

    public void outboxListItemClicked(int position) {
        Consult item = (Consult) outboxList.getAdapter().getItem(position);
        ConsultDetailsActivity_.builder(this)
                .consultId(item.id).start();
    }

    public void outboxListItemLongClicked(int position) {
        Consult selected = (Consult) outboxList.getAdapter().getItem(position);
        confirmDelete(selected);
    }

    /**
     * Hiding is local only: it sets hidden, saves the row and refreshes, after which the query's
     * hidden = false condition drops it. It is allowed when the user sent the consult or receipt
     * is confirmed. For example, a received consult with a null receipt_confirmed_at gets the
     * unread alert instead.
     */
    private void confirmDelete(final Consult selected) {
        App.showPositiveDialog(this, "Alert", getString(R.string.consult_delete_alert), "Delete",
                "Cancel",
                new App.PositiveClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        if (selected.sender.id == me.id || selected.receipt_confirmed_at != null) {
                            try {
                                selected.hidden = true;
                                getDatabaseHelper().getConsultDao().update(selected);
                                refreshConsults();
                            } catch (Exception e) {
                                App.showErrorToast("Error deleting consult",
                                        RecentConsultsActivity.this);
                                App.reportError("RecentConsultsActivity.TESTPOINT", e, "Error " +
                                        "deleting consult");
                            }
                        } else {
                            App.showErrorDialog(RecentConsultsActivity.this,
                                    getString(R.string.consult_unread_delete_alert));
                        }
                    }
                });
    }

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips the refresh when the activity is already closing.
            if (!isFinishing()) {
                refreshConsults();
            }
        }
    };

    /**
     * The progress dialog stays up until a callback cancels it. A successful body must hold a JSON
     * array, and any other shape fails the cast into the catch, which shows an error toast.
     */
    public void loadHistory() {
        loadingDialog = ProgressDialog.show(this, "Please " +
                "wait", "Loading");

        Call<ResponseBody> call = RetrofitFactory
                .createApi(ApiClient.class)
                .consultHistory(ServerApi.addCommonParams(null));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (null != loadingDialog && loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
                App.showErrorToast(t.getLocalizedMessage(), getApplicationContext());
                t.printStackTrace();
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (null != loadingDialog && loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
                if (response.body() != null) {
                    try {
                        String jsonStr = response.body().string();
                        ServerResponse serverResponse = new ServerResponse(jsonStr);
                        JSONArray history = (JSONArray) serverResponse.response;
                        saveHistory(history);
                    } catch (Exception e) {
                        App.showErrorToast("Error: " + e.getLocalizedMessage(), getApplicationContext());
                        App.reportError("RecentConsultsActivity.TESTPOINT", e, "Error when getting consults history");
                    }
                }
            }
        });
    }

    /**
     * Closes the dialog if it is still showing and reloads the lists, so newly synced consults
     * appear.
     */
    void hideProgress() {
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.cancel();
        }
        refreshConsults();
    }

    /**
     * Each JSON consult is stored by ModelSync.syncConsult using the user's own record, and
     * positive returned ids are collected into userIds for LinkActions.fetchUsers. A null array
     * skips the sync. Errors show a toast on the main thread, and hideProgress runs in every case.
     */
    void saveHistory(JSONArray consultsJson) {
        if (null != consultsJson) {
            JSONArray userIds = new JSONArray();
            try {
                Physician dbuser = getDatabaseHelper().getPhysicianDao().queryForId(App.getUserId(this));
                for (int i = 0; i < consultsJson.length(); i++) {
                    JSONObject consult = consultsJson.getJSONObject(i);
                    int id = ModelSync.syncConsult(consult, getDatabaseHelper(), dbuser);
                    if (id > 0) {
                        userIds.put(id);
                    }
                    if (userIds.length() > 0) {
                        LinkActions.fetchUsers(userIds);
                    }
                }
            } catch (Exception e) {
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        App.showErrorToast("Error finding user(s)", App.getAppContext());
                    }
                });
                e.printStackTrace();
            }
        }
        hideProgress();
    }
}
