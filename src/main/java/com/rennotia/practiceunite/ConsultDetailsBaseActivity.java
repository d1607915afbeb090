/*
 * Shows one consult read from the local database by consultId, either as decrypted HTML in a
 * WebView or as decrypted patient fields in text views. loadConsult reads consultId and the view
 * fields, so they must be set before it runs. It decides whether the current user sent or received
 * the consult. For a receiver it confirms receipt with the server, and for a pending consult with
 * options it sets up an action button. Server replies are wrapped in ServerResponse. changeStatus
 * syncs the returned consult back into the database and then updates the button.
 */
package com.rennotia.practiceunite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.misc.image.SecureImageLoader;
import com.rennotia.practiceunite.model.AesCrypto;
import com.rennotia.practiceunite.model.Consult;
import com.rennotia.practiceunite.model.InsurancePlan;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.util.ModelSync;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okhttp3.ResponseBody;

public class ConsultDetailsBaseActivity extends PracticeUniteActivity {

    /**
     * Primary key for the consult DAO lookups and the status-change call.
     */
    int consultId;
    /**
     * Null until loadConsult finds the row. onCreateOptionsMenu returns false while it or its
     * sender is null.
     */
    Consult consult;
    /**
     * The other party: the receiver when the current user sent the consult, otherwise the sender,
     * which can be null. Stays null in HTML mode.
     */
    Physician partner;
    /**
     * Set in loadConsult and compared with sender.id to choose the To or From layout and to hide
     * Reply.
     */
    int currentUserId;

    ImageView imageView;

    LinearLayout imageContainer;
    WebView webView;
    ScrollView scrollView;

    TextView firstNameView,
            lastNameView,
            birthdateView,
            ssnView,
            emailView,
            phoneView,
            locationView,
            insurancePlanView,
            reasonView,
            commentsView;

    TextView dateView;
    TextView npiView;
    TextView roleTitle;
    TextView roleLabel;
    TextView partnerView;

    Button actionButton;

    TextView statView;
    /**
     * Used only by changeStatus. sendResponse keeps its progress dialog in the shared dialog field
     * instead.
     */
    private ProgressDialog loadingDialog;
    /**
     * Shared by the error dialogs of changeStatus and the progress dialog of sendResponse.
     * sendResponse's callbacks cancel whatever dialog it holds at that moment.
     */
    Dialog dialog;

    /**
     * Starts at the CallHelper default and is replaced in onCreate by the FONT_SIZE preference. It
     * is applied only to the plain-field layout.
     */
    private int fontSize = CallHelper.CallLengthLimit.Default.getValue();

    ViewGroup attachmentGroup;

    /**
     * Parsed in loadConsult only for pending consults that the current user received.
     * showResponseActions does nothing while it is null.
     */
    private JSONObject consultOptions;

    /**
     * Shows a blocking progress dialog and posts the new status through the V2 API. On reply it
     * syncs the returned consult JSON into the database against the current user's physician
     * record and reloads the consult. It then greys out and disables the button, labelled with the
     * server's status. Any exception, including a null body, is reported and its message shown in
     * a dialog.
     */
    private void changeStatus(String status) {
        loadingDialog = ProgressDialog.show(ConsultDetailsBaseActivity.this, "", "Please wait");
        ApiClient service =
                RetrofitFactory.createIfV2Api(ApiClient.class);
        Call<ResponseBody> call = service.changeConsultStatus(consultId, status);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // body() is null for non-success replies. The resulting exception lands in the
                    // catch below.
                    ServerResponse serverResponse = new ServerResponse(response.body().string());

                    final JSONObject jObj = (JSONObject) serverResponse.response;
                    ModelSync.syncConsult(jObj, getDatabaseHelper(), getDatabaseHelper().getPhysicianDao().queryForId(App.getUserId(App.getAppContext())));
                    consult = getDatabaseHelper().getConsultDao().queryForId(consultId);
                    actionButton.setBackgroundColor(android.graphics.Color.parseColor("gray"));
                    // optString gives an empty string for a missing key, so the button would be
                    // left blank.
                    String status = jObj.optString("status") != null ? jObj.optString("status") : "";
                    actionButton.setText(status);
                    actionButton.setEnabled(false);
                } catch (Exception e) {
                    App.reportError("ConsultDetailsActivity.TESTPOINT", e, e.getMessage());
                    dialog = App.showPositiveDialog(ConsultDetailsBaseActivity.this, "Alert", e.getMessage(), "", "OK", null);
                }
                // Runs after both the success and the exception path, so the progress dialog is
                // always closed.
                if(loadingDialog != null && loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if(loadingDialog != null && loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
                dialog = App.showPositiveDialog(ConsultDetailsBaseActivity.this, "Alert", "Error occurred. Please try again.", "", "OK", null);
            }
        });
    }

    /**
     * The positive button shows the title upper-cased, and only it triggers changeStatus. For
     * example, title "Accept" asks "Are you sure you want to Accept?" with an ACCEPT button.
     */
    private void confirmAction(String title, final String status) {
        App.showPositiveDialog(ConsultDetailsBaseActivity.this, "", "Are you sure you want to " + title + "?", title.toUpperCase(), "Cancel", new App.PositiveClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                changeStatus(status);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        // loadConsult later applies this size to every field view.
        fontSize = App.getIntPref("FONT_SIZE", CallHelper.CallLengthLimit.Default.getValue(), this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no menu, so the menu appears only if the consult was already
        // loaded when the menu was created.
        if (consult == null || consult.sender == null) return false;

        getMenuInflater().inflate(R.menu.menu_consult_respond, menu);

        // Reply opens a conversation with consult.sender, so it is hidden when that sender is the
        // current user.
        if (consult.sender.id == currentUserId)
            menu.findItem(R.id.menu_reply).setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_reply:
                // The sender can be null; in that case Reply does nothing.
                if (consult.sender != null)
                    consult.sender.startPm(this, false);
                break;

            case android.R.id.home://the little app icon on the top left
                onBackPressed();
        }

        // Returns true for every item, including ones not handled above.
        return true;
    }

    /**
     * Posts a receipt confirmation for the loaded consult. On success it finds the local consult
     * by the id in the reply and stamps it with the device's current time. It saves the row and
     * broadcasts "syncCompleted" locally. Network failures are only logged; parse or database
     * errors show a toast.
     */
    public void confirmReceipt() {
        final ApiClient api =
                RetrofitFactory.createApi(ApiClient.class);
        api.confirmConsultReceipt(consult.id,
                ServerApi.addCommonParams(null))
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        t.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // A null body, from a non-success reply, is ignored without any message.
                        if (response.body() != null) {//try get local consult copy
                            try {
                                JSONObject object = (JSONObject) new ServerResponse(response.body().string()).response;
                                // Uses the id from the reply, not consultId. If that id is not
                                // stored locally, c is null and the update fails into the catch.
                                Consult c = getDatabaseHelper().getConsultDao().queryForId(object.getInt("id"));
                                c.receipt_confirmed_at = new Date();
                                getDatabaseHelper().getConsultDao().update(c);

                                LocalBroadcastManager.getInstance(ConsultDetailsBaseActivity.this).sendBroadcast(new Intent("syncCompleted"));

                            } catch (Exception e) {
                                App.showErrorToast(e.getLocalizedMessage(), getApplicationContext());
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Loads the consult by consultId. When none is found, it shows a toast and closes the screen.
     * Otherwise it renders one of two modes, chosen by whether html_string is set.
     */
    void loadConsult() {
        try {
            consult = getDatabaseHelper().getConsultDao().queryForId(consultId);

        } catch (SQLException e) {
            App.reportError("ConsultDetailsActivity.TESTPOINT", e, "Unable to get consult from id");
        }

        if (consult == null) {
            App.showErrorToast("Unable to display consult", this);
            finish();

        } else {
            setTitle(consult.getTypeTitle() + " Details");

            currentUserId = App.getUserId(this);

            if (consult.html_string != null) {
                String html = AesCrypto.decryptBase64(consult.html_string);

                // The decrypted text must start with exactly "<html>". Otherwise the positive
                // button, labelled Cancel, closes the screen.
                if (html.length() == 0 || !html.startsWith("<html>")) {
                    App.showPositiveDialog(ConsultDetailsBaseActivity.this, "Alert", "Invalid data received.", "Cancel", "", new App.PositiveClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

                } else {
                    // HTML mode replaces the field layout entirely.
                    scrollView.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);

                    webView.loadData(html, "text/html", "UTF-8");
                    webView.getSettings().setJavaScriptEnabled(true);
                    // Page scripts can call Android.showToast(message) through the bridge.
                    webView.addJavascriptInterface(new JavascriptBridge(this), "Android");

                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            webView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                            if (url == null) {
                                App.showErrorDialog(ConsultDetailsBaseActivity.this, "Error processing response");
                            } else
                                sendResponse(url);

                            return true;
                        }
                    });
                }

            } else {
                // df prints month/day with 12-hour time and an AM/PM marker. pf prints
                // year-month-day.
                SimpleDateFormat df = new SimpleDateFormat("M/d h:mma", Locale.US);
                SimpleDateFormat pf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                dateView.setText(df.format(consult.created_at));

                firstNameView.setText(AesCrypto.decryptBase64(consult.patient_first_name));
                lastNameView.setText(AesCrypto.decryptBase64(consult.patient_last_name));
                birthdateView.setText(pf.format(consult.patient_birthdate));
                ssnView.setText(AesCrypto.decryptBase64(consult.patient_ssn));
                emailView.setText(AesCrypto.decryptBase64(consult.patient_email));
                phoneView.setText(AesCrypto.decryptBase64(consult.patient_phone));

                // The phone is decrypted again to get the raw text. Only when CallHelper can
                // extract a number does the view become an underlined blue link that dials it.
                String raw = AesCrypto.decryptBase64(consult.patient_phone);
                if (raw != null && raw.length() != 0) {
                    final String number = CallHelper.extractPhoneNumber(raw);
                    if (number != null) {
                        phoneView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                        phoneView.setTextColor(getResources().getColor(R.color.blue));
                        phoneView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CallHelper.dialNumber(ConsultDetailsBaseActivity.this, number, "Consult");
                            }
                        });
                    }
                }

                locationView.setText(AesCrypto.decryptBase64(consult.patient_location));

                // Shows the plan name, or the "none" string resource when there is no plan.
                InsurancePlan plan = consult.insurance_plan;
                if (plan != null) {
                    insurancePlanView.setText(plan.name);
                } else {
                    insurancePlanView.setText(R.string.none);
                }

                reasonView.setText(AesCrypto.decryptBase64(consult.reason));
                // Makes URLs, emails, phone numbers and similar text in the reason tappable.
                Linkify.addLinks(reasonView, Linkify.ALL);

                // Unlike the patient fields, other_comments is shown as stored, without
                // decryption.
                commentsView.setText(consult.other_comments);
                Linkify.addLinks(commentsView, Linkify.ALL);

                // An image_id of 0 means no attachment, so the container is hidden. Otherwise a
                // thumbnail is loaded, and openImagePreview shows the full image.
                if (consult.image_id != 0) {
                    SecureImageLoader.sharedInstance().displayImage(consult.getThumbUrl(), imageView);
                } else imageContainer.setVisibility(View.GONE);

                if (consult.stat)
                    statView.setVisibility(View.VISIBLE);
                else
                    statView.setVisibility(View.GONE);

                // Sender view: the partner is the receiver, labels read "To", and no receipt is
                // confirmed.
                if (consult.sender != null && consult.sender.id == currentUserId) { //the current user is the sender of the consult
                    partner = consult.receiver;

                    roleTitle.setText("To");
                    roleLabel.setText("To:");
                    partnerView.setText(partner.toString());

                    if (partner.npi_number != null) {
                        npiView.setText("NPI# " + partner.npi_number);
                    }
                } else {
                    // Receiver view, which also covers a null sender. In that case the partner is
                    // null and "Unknown" is shown.
                    partner = consult.sender;

                    roleTitle.setText("From");
                    roleLabel.setText("From:");
                    //since we're viewing it, we've confirmed receipt
                    if (consult.receipt_confirmed_at == null)
                        confirmReceipt();

                    if (consult.sender == null) partnerView.setText("Unknown");
                    else {
                        partnerView.setText(partner.toString());

                        if (partner.npi_number != null) {
                            npiView.setText("NPI# " + partner.npi_number);
                        }
                    }

                    //check for a custom response
                    if (consult.status != null && consult.status.equals("pending") && !TextUtils.isEmpty(consult.options)) {
                        try {
                            consultOptions = new JSONObject(consult.options);
                            JSONObject consultResponseActions = consultOptions.optJSONObject("consult_response_actions");
                            if (consultResponseActions != null) {
                                actionButton.setText(consultResponseActions.optString("button_title", "Accept"));
                                try {
                                    // parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a
                                    // color name. A missing or malformed value throws, is
                                    // reported, and the default background stays. A parsed value
                                    // of 0, as from "#00000000", is skipped.
                                    int backgroundColor = android.graphics.Color.parseColor(consultResponseActions.optString("button_color"));
                                    if (backgroundColor != 0) {
                                        actionButton.setBackgroundColor(backgroundColor);
                                    }
                                } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                                    App.reportError("ConsultDetailsActivity.TESTPOINT", e, "");
                                }
                                // The button is shown only when consult_response_actions exists.
                                // Which choices it offers is read later by showResponseActions.
                                actionButton.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            // Malformed options JSON hides the button, and consultOptions stays
                            // unset if parsing failed.
                            App.reportError("ConsultDetailsActivity.TESTPOINT", e, "");
                            actionButton.setVisibility(View.GONE);
                        }
                    }
                }

                // Only the field layout gets the preferred font size; HTML mode is not affected.
                dateView.setTextSize(fontSize);
                npiView.setTextSize(fontSize);
                roleTitle.setTextSize(fontSize);
                roleLabel.setTextSize(fontSize);
                partnerView.setTextSize(fontSize);

                firstNameView.setTextSize(fontSize);
                lastNameView.setTextSize(fontSize);
                birthdateView.setTextSize(fontSize);
                ssnView.setTextSize(fontSize);
                emailView.setTextSize(fontSize);
                phoneView.setTextSize(fontSize);
                locationView.setTextSize(fontSize);
                insurancePlanView.setTextSize(fontSize);
                reasonView.setTextSize(fontSize);
                commentsView.setTextSize(fontSize);
            }
        }
    }

    /**
     * Opens the partner's profile. It does nothing when there is no partner, as in HTML mode or
     * with an unknown sender.
     */
    public void showPhysicianDetails(View view) {
        if (partner != null)
            partner.openProfile(ConsultDetailsBaseActivity.this, false);
    }

    private class JavascriptBridge {
        private Context context;

        JavascriptBridge(Context c) {
            context = c;
        }

        @android.webkit.JavascriptInterface
        public void showToast(String message) {
            App.showErrorToast(message, context);
        }
    }

    /**
     * Turns the URL's query into a parameter map and posts it to the URL's path. For example,
     * "/reply?choice=yes&note=ok" posts to "/reply" with {choice=yes, note=ok}. A repeated key
     * keeps only its first value, since getQueryParameter returns the first.
     */
    @SuppressWarnings("ConstantConditions")
    void sendResponse(String urlString) {
        Uri uri = Uri.parse(urlString);

        Set<String> keys = uri.getQueryParameterNames();
        final Map<String, String> params = new HashMap<String, String>();
        for (String key : keys) {
            String value = uri.getQueryParameter(key);
            params.put(key, value);
        }

        // Stored in the shared dialog field so that both callbacks can cancel it.
        dialog = ProgressDialog.show(ConsultDetailsBaseActivity.this, "", "Please wait");
        final ApiClient api =
                RetrofitFactory.createApi(ApiClient.class);
        api.consultResponse(uri.getPath(), params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                App.showErrorDialog(ConsultDetailsBaseActivity.this, "Error processing request. \n" + t.getLocalizedMessage());

                if (dialog != null && dialog.isShowing())
                    dialog.cancel();
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (dialog != null && dialog.isShowing())
                    dialog.cancel();

                // Building ServerResponse is the only check on the reply. If it throws, an error
                // dialog appears instead of the success dialog, whose OK button closes the screen.
                if (response.body() != null) {
                    try {
                        ServerResponse serverResponse = new ServerResponse(response.body().string());

                        App.showPositiveDialog(ConsultDetailsBaseActivity.this, "Response Sent.", "Your response is sent successfully!", "Ok", "", new App.PositiveClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });

                    } catch (Exception e) {
                        App.reportError("ConsultDetailsActivity.TESTPOINT", e, "Error in consult response");
                        App.showErrorDialog(ConsultDetailsBaseActivity.this, "An Error Occurred.\n" + e.getLocalizedMessage());
                    }
                } else {
                    App.showErrorDialog(ConsultDetailsBaseActivity.this, "Error processing request.");
                }

            }
        });
    }

    /**
     * Builds a title-to-value map from action_options. An empty list gives a toast. A single
     * option goes straight to confirmation, and several options open a pick list. A repeated title
     * keeps its last value. A missing title or value, or a non-object entry, throws into the catch
     * and shows a toast.
     */
    void showResponseActions() {
        if (consult.status != null && consult.status.equals("pending") && consultOptions != null) {
            try {
                JSONObject consultResponseActions = consultOptions.getJSONObject("consult_response_actions");
                JSONArray actionsOptions = consultResponseActions.optJSONArray("action_options");
                if (actionsOptions == null || actionsOptions.length() == 0) {
                    App.showToast("No actions available");
                    return;
                }

                final HashMap<String, String> actions = new HashMap<>();

                for (int i = 0; i < actionsOptions.length(); i++) {
                    JSONObject optionsJSONObject = actionsOptions.optJSONObject(i);

                    actions.put(optionsJSONObject.getString("title"), optionsJSONObject.getString("value"));
                }

                if (actions.size() == 1) {
                    // With one option, such as {"title":"Approve","value":"approved"}, the dialog
                    // uses the button's current text, for example "Accept", and sends "approved".
                    confirmAction(actionButton.getText().toString(), actions.get(actions.keySet().toArray(new String[0])[0]));
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // HashMap order need not match the JSON order. The click handler rebuilds the same
                // key array from the unchanged map, so index i maps back to the title shown at
                // that position.
                builder.setItems(actions.keySet().toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String[] options = actions.keySet().toArray(new String[0]);
                        String title = options[i];
                        String value = actions.get(title);
                        confirmAction(title, value);
                    }
                });
                builder.show();
            } catch (Exception e) {
                App.showToast("Error occurred. Try again");
                App.reportError("ConsultDetailsActivity.TESTPOINT", e, e.getMessage());
            }
        }
    }

    public void openImagePreview() {
        // Opens the preview with the full image URL. consult must already be loaded.
        ImagePreviewActivity_.newImagePreviewBuilder(this).imageUrl(consult.getImageUrl()).start();
    }
}
