/*
 * Shows a list of patient results passed in as a JSON array string and confirms their receipt with
 * the server. loadResults parses resultsJson into the shared results array, titles the screen with
 * the first item's patName, hands the array to ResultsAdapter and then calls sendReceipts.
 * sendReceipts posts a confirmation for each item without receipt_confirmed_at on a background
 * thread, then broadcasts "syncCompleted". ResultsAdapter reads the activity's results field
 * directly. It uses toRichText to turn a body that is itself a JSON array into text with bold
 * headings.
 */
package com.rennotia.practiceunite;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.util.ModelSync;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultsDisplayActivity extends PracticeUniteActivity {

    private static String TAG = "ResultsDisplayActivity";

    /**
     * Raw JSON array text. It must be set before loadResults, which finishes the activity when it
     * is null or empty.
     */
    String resultsJson;
    /**
     * Shared by loadResults, sendReceipts and ResultsAdapter; it stays null if parsing fails.
     */
    JSONArray results;

    ListView listView;
    ResultsAdapter adapter;

    void closeActivity() {

        finish();
    }

    /**
     * Needs listView bound. Any path that cannot produce at least one result closes the screen
     * instead of showing an empty list.
     */
    void loadResults() {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (TextUtils.isEmpty(resultsJson)) {
            finish();
            return;
        }

        try {
            results = new JSONArray(resultsJson);
        } catch (JSONException e) {
            // The error is only reported here; results then stays null and the length check below
            // finishes the activity.
            App.reportError(TAG, e, "Error loading results");
        }

        if (results != null && results.length() > 0) {
            try {
                // Only the first result's patName is used for the title; other names appear only
                // in their own rows.
                setTitle(results.getJSONObject(0).optString("patName"));
                adapter = new ResultsAdapter(this, results);
                listView.setAdapter(adapter);
                // Receipts go out only after the adapter is set, so the list is already on screen
                // while they are sent.
                sendReceipts();
            } catch (JSONException e) {
                App.reportError(TAG, e, "Error loading results");
                finish();
            }

        } else {
            finish();
        }
    }

    public void sendReceipts() {

        if (results == null || results.length() == 0) {
            return;
        }

        List<String> msgIds = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) {

            JSONObject item = results.optJSONObject(i);
            // An item needs confirming when receipt_confirmed_at is JSON null, missing or empty;
            // optString gives "" for a missing key.
            if (item != null && (item.isNull("receipt_confirmed_at") || TextUtils.isEmpty(item.optString("receipt_confirmed_at")))) {
                msgIds.add(item.optString("id"));
            }
        }

        if (msgIds.size() == 0) {
            return;
        }

        // The network calls run off the main thread, with the id list as the task's single
        // parameter.
        new AsyncTask<List<String>, Void, Exception>() {

            @Override
            protected Exception doInBackground(List<String>... params) {

                Physician user;
                try {
                    // If the current user cannot be loaded, the task returns that exception before
                    // sending any receipt.
                    user = App.getDatabaseHelper().getPhysicianDao().queryForId(App.getUserId(App.getAppContext()));
                } catch (Exception e) {
                    return e;
                }
                for (String id : params[0]) {
                    try {
                        List<NameValuePair> parms = new ArrayList<>();
                        parms.add(new BasicNameValuePair("id", id));

                        // Each id gets its own request, so one failure is only logged and the
                        // remaining ids are still confirmed.
                        String message_result = ServerApi.postParamsForText("pm/confirm-receipt", parms);

                        ServerResponse message_response = new ServerResponse(message_result);
                        JSONObject response = (JSONObject) message_response.response;
                        // The server's reply is written back into the local private message
                        // records for this user.
                        ModelSync.syncPrivateMessage(response, App.getDatabaseHelper(), user);

                    } catch (Exception e) {
                        Log.i(TAG, "Error processing pm-receipt: " + e.getLocalizedMessage());
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Exception e) {

                if (e != null) {
                    App.reportError(TAG, e, "Error sending patient result receipt");
                }

                // Sent even when the task failed, so listeners refresh in either case.
                LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(new Intent("syncCompleted"));
            }

        }.execute(msgIds);
    }

    private class ResultsAdapter extends ArrayAdapter<JSONObject> {

        private String patientNameFormat;

        /**
         * The array argument is not stored. getCount and getView read the activity's results
         * field, so the ArrayAdapter's own list stays empty.
         */
        ResultsAdapter(Context context, JSONArray results) {

            super(context, R.layout.results_display_item);
            patientNameFormat = context.getResources().getString(R.string.results_patient_name_text);
        }

        @Override
        public int getCount() {

            if (results != null) {
                return results.length();
            } else {
                return 0;
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.results_display_item, parent, false);
            }

            final TextView patientNameView = convertView.findViewById(R.id.patientNameLabel);
            final TextView patientResultView = convertView.findViewById(R.id.patientResultData);

            // Starts as an empty object, so a bad position yields blank fields instead of an
            // exception.
            JSONObject result = new JSONObject();
            try {
                result = results.getJSONObject(position);
            } catch (JSONException e) {
            }

            Spannable message = new SpannableString("");
            String patName = result.optString("patName");
            patientNameView.setText(String.format(patientNameFormat, patName));

            // Rows for an unspecified patient skip the DOB, PID and rich-text formatting and show
            // only the receipt time and the raw body.
            if (patName != null && patName.equals("Unspecified")) {
                patientResultView.setText("Received At: " + result.optString("created_at") + "\n\n" + result.optString("body"));
                return convertView;
            }

            Date dob = null;
            String notifiedTime = "";

            SimpleDateFormat source = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
            SimpleDateFormat dest = new SimpleDateFormat("MMM dd yyyy HH:mm ", Locale.US);
            SimpleDateFormat src = new SimpleDateFormat("yyyyMMdd", Locale.US);
            try {

                // An 8-character DOB is read as yyyyMMdd and any other as yyyyMMddHHmm. It is
                // printed with dest, so a date-only DOB shows 00:00 as its time. An unparseable
                // value leaves dob null and the DOB line blank.
                if (result.optString("patDOB").length() == 8) {
                    dob = src.parse(result.optString("patDOB"));
                } else {
                    dob = source.parse(result.optString("patDOB"));
                }
            } catch (Exception e) {
                //Leave blank
            }

            try {
                String ttime = result.optString("ttime");
                if (ttime != null && ttime.length() > 0) {
                    // ttime uses the yyyyMMddHHmm layout and is reformatted like the DOB; a bad
                    // value leaves the line empty.
                    notifiedTime = dest.format(source.parse(ttime));
                }
            } catch (Exception e) {
                //Leave blank.
            }

            try {
                try {
                    // A body that is a JSON array of rows is rendered by toRichText. Any other
                    // body throws JSONException and is shown as plain text.
                    message = toRichText(result.get("body"));
                } catch (JSONException e) {
                    message = new SpannableString(result.optString("body"));
                }

                CharSequence cs = TextUtils.concat("DOB: ", dob != null ? dest.format(dob) : "", "\n",
                        "PID: ", result.optString("pid"), "\n", "Notified Time: ",
                        notifiedTime, "\n", message);

                String location = result.optString("location");
                if (location != null && location.length() > 0) {
                    // When a location is present, it goes above the DOB line.
                    cs = TextUtils.concat("Location : ", location, "\n", cs);
                }
                // If anything above throws, message keeps whatever was set last, which can be the
                // body without the header lines.
                message = new SpannableString(cs);

            } catch (Exception e) {
                //Leave blank
            }

            patientResultView.setText(message);
            return convertView;
        }
    }

    /**
     * Each element of the array is a row array. Its first entry is bold and its other entries
     * follow on their own lines, with an empty line after each row. Pieces are joined with "\n"
     * from an empty start, so [["Na","140"],["K","4.1"]] gives "\nNa\n140\n\nK\n4.1\n" with Na and
     * K in bold. A row that is not an array is skipped. JSONException is thrown when obj is not
     * array text.
     */
    public Spannable toRichText(Object obj) throws JSONException {
        JSONArray arr = new JSONArray(obj.toString());

        Spannable spnSeperator = new SpannableString("");
        List lst = new ArrayList();

        int i = 0;
        while (i < arr.length()) {
            try {
                JSONArray rowObj = arr.getJSONArray(i);
                int parts = rowObj.length();
                if (parts > 0) {
                    Spannable spn = new SpannableString(rowObj.getString(0));
                    spn.setSpan(new StyleSpan(Typeface.BOLD), 0, spn.length(), 0);
                    lst.add(spn);
                }
                for (int j = 1; j < parts; j++) {
                    lst.add(new SpannableString(rowObj.getString(j)));
                }
                lst.add(spnSeperator);


            } catch (Exception e) {
                Log.w(TAG, "");
            }
            i++;
        }
        Spannable jointSpn = spnSeperator;
        for (Object spnObj : lst) {
            try {
                Spannable nspn = (Spannable) spnObj;
                Spannable lspn = jointSpn;
                // TextUtils.concat keeps the bold spans of each piece. A new SpannableString is
                // built at each step, so the shared empty separator is never changed.
                jointSpn = new SpannableString(TextUtils.concat(lspn, "\n", nspn));
            } catch (Exception e) {
                Log.i(TAG, "Exception Rich Text: " + e);
            }
        }
        return jointSpn;
    }

}
