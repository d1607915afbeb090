/*
 * Sends one text message to a list of recipient ids and stores the resulting private messages
 * locally. Once views are bound, updateRecipientCount shows how many ids recipientIds holds.
 * sendBroadcast checks the text, posts it with the ids as a JSON array plus the common parameters,
 * and shows a progress dialog until the call ends. On success each returned conversation entry
 * becomes a PrivateMessage saved through the DAO with the current user as sender, and the screen
 * closes, after an info dialog if the server sent a message.
 */
package com.rennotia.practiceunite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.model.PrivateMessage;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class BroadcastMessageActivity extends PracticeUniteActivity {

    /**
     * Ids to broadcast to; the count label and the request both read it without a null check, so
     * it has to be set before views are bound.
     */
    ArrayList<Integer> recipientIds;

    @ViewById EditText messageInput;
    @ViewById TextView recipientCountView;

    /**
     * Shown while the request runs and cancelled in both callbacks.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void updateRecipientCount() {
        recipientCountView.setText("Broadcasting to: " + recipientIds.size() + " recipients");
    }

    @Click
    void sendBroadcast() {

        // An empty input is rejected with a toast before any request is made.
        if (messageInput.length() == 0) {
            CallHelper.showToast("Please, enter your message!", getApplicationContext());
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("text", messageInput.getText().toString());
        // Ids are sent as a JSON array string, e.g. ids 12 and 40 give "[12,40]".
        params.put("ids", new JSONArray(recipientIds).toString());

        progressDialog = ProgressDialog.show(this, "Please wait", "Sending");

        RetrofitFactory.createApi(ApiClient.class).pmBroadcast(ServerApi.
                        addCommonParams(params)).
                enqueue(new retrofit2.Callback<ResponseBody>() {

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }

                        // A null body, as Retrofit gives for an unsuccessful HTTP status, ends
                        // handling here and the screen stays open.
                        if (response.body() != null) {

                            try {

                                ServerResponse serverResponse = new ServerResponse(response.body().string());
                                // The cast expects the response payload to be a JSON object
                                // holding a "data" array; anything else lands in the catch and is
                                // shown as a toast.
                                JSONObject responseData = (JSONObject) serverResponse.response;
                                JSONArray conversationArray = responseData.getJSONArray("data");
                                // The sender is looked up once and shared by every stored message,
                                // while each receiver is looked up by its receiver_id.
                                Physician sender = getDatabaseHelper().getPhysicianDao().
                                        queryForId(App.getUserId(BroadcastMessageActivity.this));

                                for (int i = 0; i < conversationArray.length(); i++) {
                                    JSONObject conversationJSONObject = conversationArray.getJSONObject(i);
                                    PrivateMessage pm = new PrivateMessage(conversationJSONObject);
                                    pm.sender = sender;
                                    pm.receiver = getDatabaseHelper().getPhysicianDao().queryForId(
                                            conversationJSONObject.getInt("receiver_id"));
                                    // stored_at records the local save time, not a server time.
                                    pm.stored_at = new Date();

                                    getDatabaseHelper().getPrivateMessageDao().create(pm);
                                }

                                // When the server sends a message, the user must acknowledge it
                                // before the screen closes; otherwise it closes at once.
                                if (responseData.has("message")) {
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                                            BroadcastMessageActivity.this);
                                    alertDialog.setMessage(responseData.getString("message"));
                                    alertDialog.setTitle("Info");
                                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                                    alertDialog.create().show();
                                }

                                else finish();

                            } catch (Exception e) {
                                // A parse or database error keeps the screen open; messages saved
                                // before the error stay stored.
                                CallHelper.showToast(e.getLocalizedMessage(), getApplicationContext());
                                e.printStackTrace();
                            }
                        }

                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                        // A network failure only reports the error and keeps the typed text for
                        // another attempt.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                        CallHelper.showToast(t.getLocalizedMessage(), getApplicationContext());
                        t.printStackTrace();
                    }
                });


    }

}
