/*
 * Lets the user send an H911 message with a description. Every onStart fetches the recipient list
 * from the server and shows it. The send menu item posts the message and description only after a
 * non-empty message and a loaded recipient string exist. Both requests share the progressDialog
 * field: each shows it before queuing and cancels it in its callbacks.
 */
package com.rennotia.practiceunite;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;

import org.json.JSONObject;

import retrofit2.Call;
import okhttp3.ResponseBody;

public class SendH911MessageActivity extends PracticeUniteActivity {

    Toolbar toolbar;

    EditText messageInput, descriptionInput;

    TextView titleText, recipientsText;

    /**
     * Stays null until a recipients reply parses. While it is null or empty, sendMessage returns
     * without telling the user.
     */
    private String recipients;

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the screen fetches the list again.
        loadRecipients();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.simple_send, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        else if (item.getItemId() == R.id.menu_send) {
            sendMessage();
        }
        // Both handled items still fall through to the superclass, whose return value is passed
        // back.
        return super.onOptionsItemSelected(item);
    }

    void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        titleText.setText("H911 Message");
    }

    private void loadRecipients() {
        progressDialog = ProgressDialog.show(SendH911MessageActivity.this, "", "Please wait");
        Call<ResponseBody> call = RetrofitFactory.createApi(ApiClient.class).getRecipientsList();
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.cancel();
                if (response.body() != null) {
                    try {
                        JSONObject jsonResponse = new JSONObject(response.body().string());
                        // A reply without "recipients" throws and is shown as an error toast,
                        // leaving recipients unchanged.
                        recipients = jsonResponse.getString("recipients");

                        if (recipientsText != null) {
                            recipientsText.setText(recipients);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        App.showErrorToast(e.getLocalizedMessage(), SendH911MessageActivity.this);
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                App.showErrorToast(t.getLocalizedMessage(),SendH911MessageActivity.this);
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.cancel();
            }
        });
    }

    private void sendMessage() {
        // Both checks test for zero length, so only an empty message is rejected. Whitespace
        // passes, and the description is not checked.
        if (TextUtils.isEmpty(messageInput.getText()) && messageInput.getText().length() == 0) {
            App.showErrorToast("Please, enter your message description!", getApplicationContext());
            return;
        }

        // Without recipients the send is skipped with no message to the user.
        if (recipients == null || TextUtils.isEmpty(recipients) || recipients.length() <= 0) {
            return;
        }

        try {
            App.toggleOrientation(this);
            progressDialog = ProgressDialog.show(this, "Please wait", "Sending");
            Call<ResponseBody> call = RetrofitFactory.createApi(ApiClient.class).sendH911Message(messageInput.getText().toString(), descriptionInput.getText().toString());
            call.enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.cancel();
                    if (response.body() != null) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response.body().string());

                            // Only a reply holding both "msg" and "phyGroupID" gets a visible
                            // result: its msg is shown through the error toast and both inputs are
                            // cleared. Any other body is read and nothing is shown.
                            if (jsonResponse.has("msg") && jsonResponse.has("phyGroupID")) {
                                String errorMsg = jsonResponse.getString("msg");
                                App.showErrorToast(errorMsg, SendH911MessageActivity.this);
                                messageInput.setText("");
                                descriptionInput.setText("");
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                            App.showErrorToast(e.getLocalizedMessage(), SendH911MessageActivity.this);
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                    App.showErrorToast(t.getLocalizedMessage(),SendH911MessageActivity.this);
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.cancel();
                }
            });
        }
        catch (Exception e) {
            App.showErrorToast(e.getLocalizedMessage(), this);
            App.reportError("H911.TESTPOINT", e, "Error sending message");
        }

    }
}
