/*
 * Binds the developer tools screen: populateViews shows or hides the signed-in section, wires the
 * two re-sync buttons, the log upload and the organization chooser switch, and writes the app
 * state text. A re-sync stores a new last_synced_at in preferences, starts the sync service and
 * refreshes that text. Sending logs reads the whole logcat stream into one string and uploads it
 * as a multipart file together with the user id. populateViews expects every view field to be
 * bound before it runs.
 */
package com.rennotia.practiceunite;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.util.AuthUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Developer tools behind six taps on the login logo: re-sync from the start or from a week ago,
 * send the app log to the server, hide the organization chooser of the login screen, and the
 * app's state.
 */
public class SyncSettingsActivity extends AppCompatActivity {

    Button syncFromStartButton;

    Button sendLogsButton;

    Button syncLastWeekButton;

    SwitchCompat locationChooserSwitch;

    ViewGroup loggedInSection;

    ViewGroup developerSection;

    TextView appInfoText;

    private ProgressDialog progressDialog;

    void close() {
        finish();
    }

    /**
     * Sets listeners on every view field without null checks, so each field must be bound before
     * this call.
     */
    void populateViews() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        boolean loggedIn = AuthUtil.hasUserId(App.getDatabaseHelper());
        // Syncing needs a signed-in user.
        loggedInSection.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        developerSection.setVisibility(View.VISIBLE);

        syncFromStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is also the default that showAppInfo prints when nothing has been stored,
                // so a re-sync from the start matches a never-synced state.
                resync("2000-01-01 00:00:00");
            }
        });
        syncLastWeekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The time is formatted in UTC with Locale.US in the same pattern as the stored
                // default, so the value has the form the rest of the sync code stores.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                // 7L keeps the product in long: 7 * 24 * 60 * 60 * 1000 is 604,800,000 ms, one
                // week back from now.
                resync(format.format(new Date(System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000)));
            }
        });
        sendLogsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendLogs();
            }
        });

        // LoginActivity hides its organization chooser while this is on.
        locationChooserSwitch.setChecked(App.getBooleanPref("hide_location_chooser", false, this));
        // The preference is written on every change, so the value is kept even if the screen is
        // closed without any further step.
        locationChooserSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                App.setBooleanPref("hide_location_chooser", isChecked, SyncSettingsActivity.this);
            }
        });
        showAppInfo();
    }

    /**
     * When the package lookup fails, the error is reported and the version line stays empty, while
     * the rest of the text is still shown.
     */
    private void showAppInfo() {
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            App.reportError("SyncSettingsActivity", e, "Exception reading version name");
        }
        appInfoText.setText("Version: " + versionName
                + "\nServer: " + App.getServerUrl()
                + "\nOrganization: " + CallHelper.getHospitalId(this)
                + "\nUser: " + App.getUserId(this)
                + "\nLast synced at: " + App.getStringPref("last_synced_at", "2000-01-01 00:00:00", this));
    }

    /**
     * The next sync asks the server for everything changed since the given time.
     */
    private void resync(String since) {
        // The preference is written before the service starts, so the sync started here uses the
        // new time; showAppInfo then prints it.
        App.setStringPref("last_synced_at", since, this);
        App.startSyncService(this);
        App.showToast("Sync started");
        showAppInfo();
    }

    /**
     * The whole log is held in memory as one string; if reading it fails, a toast explains why and
     * no request is made.
     */
    private void sendLogs() {
        String log;
        try {
            log = new String(ServerApi.readAllBytes(CallHelper.getLogcatStream()), "UTF-8");
        } catch (Exception e) {
            App.showErrorToast("Could not read the log: " + e.getLocalizedMessage(), this);
            return;
        }
        Map<String, RequestBody> params = new HashMap<>();
        // The user id goes as a text part beside the file part.
        params.put("user_id", RetrofitFactory.createMultipartBody(String.valueOf(App.getUserId(this))));
        ArrayList<MultipartBody.Part> files = new ArrayList<>();
        // One file part, field "logs" and file name logcat.txt, sent as text/plain.
        files.add(MultipartBody.Part.createFormData("logs", "logcat.txt", RequestBody.create(MediaType.parse("text/plain"), log)));

        // The dialog opens only once the log has been read, and both callbacks cancel it.
        progressDialog = ProgressDialog.show(this, "Please wait", "Sending logs");
        RetrofitFactory.createApi(ApiClient.class).sendUserLogs(params, files, ServerApi.addCommonParams(null)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                // isSuccessful covers 2xx statuses; any other status shows the server's status
                // message.
                if (response.isSuccessful()) {
                    App.showToast("Logs sent");
                } else {
                    App.showErrorToast("Error sending logs: " + response.message(), SyncSettingsActivity.this);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                App.showErrorToast("Error sending logs: " + t.getLocalizedMessage(), SyncSettingsActivity.this);
            }
        });
    }
}
