/*
 * Shows stored alerts newest first in a two-line list and tells the server about each alert that
 * has not yet been read. loadAlerts reads every alert from the local alert DAO, hands the list to
 * AlertAdapter, then posts one confirmAlertRead request per alert whose read_at is null. Each
 * reply goes to an AlertReadCallback, which stamps read_at with the current time and writes the
 * row back only when the reply has a body. An alert whose request fails therefore keeps read_at
 * null and is reported again the next time loadAlerts runs.
 */
package com.rennotia.practiceunite;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.model.Alert;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;
import okhttp3.ResponseBody;

public class AlertsActivity extends PUListActivity {

    AlertAdapter alertAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Binds each Alert to the platform's simple_list_item_2 row: the alert text as the title, at
     * the stored font size, and its creation time as the subtitle.
     */
    private class AlertAdapter extends ArrayAdapter<Alert> {

        /**
         * Read once per adapter from the FONT_SIZE preference, with
         * CallHelper.CallLengthLimit.Default's value passed as the fallback; it is applied as the
         * title text size.
         */
        private final int fontSize = App.getIntPref("FONT_SIZE", CallHelper.CallLengthLimit.Default.getValue(), App.getAppContext());

        private Context context;
        private ArrayList<Alert> alerts;

        AlertAdapter(Context c, int rid, ArrayList<Alert> a) {
            super(c, rid, a);
            context = c;
            alerts = a;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // row view
            View row = convertView;
            // Reuses the recycled row when the list offers one and inflates a new row only
            // otherwise.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(android.R.layout.simple_list_item_2, null);
            }

            // set content for each message in the list
            Alert alert = alerts.get(position);
            if (alert != null) {
                TextView title = (TextView) row.findViewById(android.R.id.text1);
                TextView subtitle = (TextView) row.findViewById(android.R.id.text2);
                title.setText(alert.text);
                title.setTextSize(fontSize);
                // The subtitle uses a fixed 24-hour year-month-day pattern with the US locale, so
                // it does not change with the device language.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

                subtitle.setText(sdf.format(alert.created_at));
            }
            return row;
        }
    }

    void loadAlerts() {
        List<Alert> alerts = null;
        try {
            // Passing false to orderBy sorts created_at descending, so the newest alert is row 0.
            alerts = getDatabaseHelper().getAlertDao().queryBuilder().orderBy("created_at", false).query();
            getListView().setEmptyView(findViewById(R.id.empty));
            alertAdapter = new AlertAdapter(this, android.R.layout.simple_list_item_2, (ArrayList<Alert>) alerts);
            setListAdapter(alertAdapter);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // report every unread alert as read to the server
        if (alerts != null) {
            for (Alert alert : alerts) {
                // Alerts that already have read_at are skipped, so repeated loads do not resend
                // their confirmations.
                if (alert.read_at == null) {
                    RetrofitFactory.createApi(ApiClient.class).confirmAlertRead(alert.id, ServerApi.addCommonParams(null)).enqueue(new AlertReadCallback(this, alert));
                }
            }
        }
    }

    /**
     * Holds the one alert whose read confirmation it handles; the context argument is not kept.
     */
    private class AlertReadCallback implements retrofit2.Callback<ResponseBody> {

        private Alert alert;

        AlertReadCallback(Context context, Alert alert) {
            this.alert = alert;
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            t.printStackTrace();
        }

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            // The alert is the same object held in the adapter's list, so read_at changes in
            // memory as well as in the database.
            if (response.body() != null) {
                try {
                    alert.read_at = new Date();
                    getDatabaseHelper().getAlertDao().update(alert);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
