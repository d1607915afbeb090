/*
 * Runs the sign-in screen. At start it forwards to the home screen or the public dashboard when
 * that applies; otherwise it fetches the organization list, lets the user pick one, and shows
 * access-code (AC), credential (AD) or web (WEB) login as that organization's comma-separated
 * access field allows. Credentials go to the server with the organization id as hid, and the reply
 * is matched against locally stored users to open password entry or the terms screen. If the list
 * fails to load, loader 99 rechecks server reachability every five seconds, pausing with the
 * activity. selectedHospitalJson, hospitalsJson and loginAccessTypes are shared by the list
 * callback, the popup click handler and updateLoginViews.
 */
package com.rennotia.practiceunite;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennotia.practiceunite.loader.ServerReachableLoader;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.model.Hospital;
import com.rennotia.practiceunite.model.User;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.orm.DatabaseHelper;
import com.rennotia.practiceunite.outside.DashboardActivity_;
import com.rennotia.practiceunite.util.AuthUtil;
import com.rennotia.practiceunite.views.HospitalSpinnerTextView;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import okhttp3.ResponseBody;

public class LoginActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener, LoaderManager.LoaderCallbacks<Boolean> {

    /**
     * Action of the local broadcast that resetReceiver listens for. Receiving it only raises
     * hospitalsReset; the next updateLoginViews call, for example from onResume, clears the chosen
     * organization and reloads the list.
     */
    public static String usersListResetAction = "users_list_reset";

    ImageView logoImageView;

    HospitalSpinnerTextView hospitalChooser;

    ProgressBar loadingIndicator;

    Button loginButton;

    Button adLoginButton;

    TextView usersListButton;

    TextView requestAccessButton;

    TextView versionTextView;

    ViewGroup mainContainer;

    ImageView errorIndicator;

    ViewGroup accessCodeContainer;

    ViewGroup adLoginContainer;

    EditText accessCodeEditText;

    EditText passwordEditText;

    EditText usernameEditText;

    ViewGroup locationChooserContainer;

    TextView loginSwitchAc;

    TextView loginSwitchAd;

    ViewGroup parentContainer;

    TextView locationSelectorText;

    ViewGroup webLoginContainer;

    Button webLoginButton;

    /**
     * Chosen organization as a model object. restoreSelectedHospital fills it from the local
     * database, and onItemClick builds it from the picked list entry. The request-access link
     * needs its id to be positive.
     */
    Hospital selectedHospital = null;

    /**
     * Created anew on each successful list load and null before the first one, so the chooser's
     * click handler and the refresh header depend on that load having finished.
     */
    ListPopupWindow hospitalPopup;

    /**
     * Adapter set on the popup. It reads hospitalsJson directly rather than holding its own copy
     * of the entries.
     */
    HospitalListAdapter hospitalAdapter;

    /**
     * JSON entry of the chosen organization. Its id is sent as hid with credentials, its api_url
     * is saved as the server URL, and its access field fills loginAccessTypes. While it is null,
     * logins send an empty hid.
     */
    JSONObject selectedHospitalJson;

    /**
     * Loader most recently created by onCreateLoader; startNetworkCheck reads its lastCheckedAt
     * before starting another check.
     */
    private ServerReachableLoader networkLoader;

    /**
     * True only for a launcher start (ACTION_MAIN with CATEGORY_LAUNCHER). It selects the splash
     * background and the 800 ms reveal delay in initViews.
     */
    private boolean launchedFromLauncher = false;

    /**
     * Created lazily in onLoadFinished for the first delayed retry and set back to null by
     * stopNetworkCheck.
     */
    private Handler retryHandler;

    /**
     * Raised when onPause tears down a running check or a pending retry, so onResume knows to
     * restart loader 99; stopNetworkCheck clears it.
     */
    private boolean networkCheckPaused = false;

    /**
     * Number of delayed retries posted after failed reachability checks; onLoadFinished stops
     * checking once it has reached 15.
     */
    private int retryCount = 0;

    private ProgressDialog progressDialog;

    /**
     * Restarts loader 99 so a fresh reachability check runs instead of the loader handing back its
     * previous result. It is posted by onLoadFinished and removed in onPause and stopNetworkCheck.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            getSupportLoaderManager().restartLoader(99, null, LoginActivity.this);
        }
    };

    /**
     * Set by resetReceiver; updateLoginViews reads it, clears it and acts on it.
     */
    private boolean hospitalsReset = false;

    /**
     * Organization list as received from the server. The adapter and onItemClick both index it by
     * popup position, so the shown names and the picked entry come from the same array.
     */
    JSONArray hospitalsJson = new JSONArray();

    /**
     * Login methods for the chosen organization, upper-cased and kept in the order the server
     * listed them; the first entry decides which form updateLoginViews shows first.
     */
    List<String> loginAccessTypes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launcher start is read from the intent itself: action MAIN plus category LAUNCHER. A
        // null action counts as a non-launcher start.
        launchedFromLauncher = getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER);
        // When the launcher starts this screen but other activities already sit below it in the
        // task, finishing uncovers them instead of showing another login screen on top.
        if (launchedFromLauncher) {
            if (!isTaskRoot()) {
                finish();
                return;
            }
            // A stored user id means someone is already signed in, so the home screen opens and
            // this screen closes before any layout is inflated.
            if (AuthUtil.hasUserId(getDatabaseHelper())) {
                HomeActivity_.intentBuilder(this).fromLauncher(launchedFromLauncher).start();
                finish();
                return;
            }
            // Public dashboard mode only redirects launcher starts; a non-launcher start skips
            // this check and shows the login form.
            if (App.isPublicFacingDashboard()) {
                DashboardActivity_.intentBuilder(this).start();
                finish();
                return;
            }
            // The splash drawable stays as the window background until initViews reveals the main
            // container 800 ms later.
            getWindow().setBackgroundDrawableResource(R.drawable.splash_screen);
        } else {
            if (AuthUtil.hasUserId(getDatabaseHelper())) {
                HomeActivity_.intentBuilder(this).fromLauncher(launchedFromLauncher).start();
                finish();
                return;
            }
            getWindow().setBackgroundDrawable(null);
        }

        // FLAG_SECURE keeps the window out of screenshots and screen recordings when the app
        // setting asks for it.
        if (App.isScreenshotSecurityEnabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        setContentView(R.layout.activity_login_new);
        logoImageView = (ImageView) findViewById(R.id.logoImageView);
        hospitalChooser = (HospitalSpinnerTextView) findViewById(R.id.hospital_chooser);
        loadingIndicator = (ProgressBar) findViewById(R.id.loading_indicator);
        loginButton = (Button) findViewById(R.id.login_button);
        adLoginButton = (Button) findViewById(R.id.ad_login_button);
        usersListButton = (TextView) findViewById(R.id.users_list);
        requestAccessButton = (TextView) findViewById(R.id.request_access_button);
        versionTextView = (TextView) findViewById(R.id.versionTextView);
        mainContainer = (ViewGroup) findViewById(R.id.main);
        errorIndicator = (ImageView) findViewById(R.id.error_indicator);
        accessCodeContainer = (ViewGroup) findViewById(R.id.access_code_container);
        adLoginContainer = (ViewGroup) findViewById(R.id.ad_login_container);
        accessCodeEditText = (EditText) findViewById(R.id.access_code_edittext);
        passwordEditText = (EditText) findViewById(R.id.password_edittext);
        usernameEditText = (EditText) findViewById(R.id.username_edittext);
        locationChooserContainer = (ViewGroup) findViewById(R.id.location_chooser_container);
        loginSwitchAc = (TextView) findViewById(R.id.login_switch_ac);
        loginSwitchAd = (TextView) findViewById(R.id.login_switch_ad);
        parentContainer = (ViewGroup) findViewById(R.id.parent);
        locationSelectorText = (TextView) findViewById(R.id.location_selector_text);
        webLoginContainer = (ViewGroup) findViewById(R.id.web_login_container);
        webLoginButton = (Button) findViewById(R.id.web_login_button);

        // These focus handlers keep only one kind of credential filled. Entering the access code
        // field wipes username and password, and entering either of those wipes the access code.
        accessCodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    usernameEditText.setText("");
                    passwordEditText.setText("");
                }
            }
        });

        usernameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    accessCodeEditText.setText("");
                }
            }
        });

        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    accessCodeEditText.setText("");
                }
            }
        });

        // The keyboard's Done key submits the access code. Returning false leaves the editor's
        // default Done handling in place.
        accessCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginWithAccessCode(accessCodeEditText.getText().toString());
                }
                return false;
            }
        });

        // Done on the password field submits username and password together; blank values are
        // rejected inside loginWithAdCredentials with a toast.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginWithAdCredentials(usernameEditText.getText().toString(), passwordEditText.getText().toString());
                }
                return false;
            }
        });

        // The watchers enable the login buttons only once the matching fields hold text. onPause
        // clears the fields, which disables the buttons again.
        setupTextWatchers();

        loginButton.setOnClickListener(this);
        adLoginButton.setOnClickListener(this);
        errorIndicator.setOnClickListener(this);
        usersListButton.setOnClickListener(this);
        requestAccessButton.setOnClickListener(this);
        loginSwitchAd.setOnClickListener(this);
        loginSwitchAc.setOnClickListener(this);
        parentContainer.setOnClickListener(this);
        webLoginButton.setOnClickListener(this);

        // OR-ing the underline flag into the existing paint flags keeps the other flags intact.
        loginSwitchAc.setPaintFlags(loginSwitchAc.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        loginSwitchAd.setPaintFlags(loginSwitchAd.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Registered here and unregistered in onDestroy, so a reset broadcast is noticed whenever
        // this activity exists, even while it is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(resetReceiver, new IntentFilter(usersListResetAction));

        // warn once about rooted devices
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return App.isRootedDevice();
            }

            @Override
            protected void onPostExecute(Boolean rooted) {
                // The root check runs on a background thread. The prompt appears only if the
                // activity is still open, the device is rooted and the user has not chosen Yes
                // before. Yes stores rootedDeviceProceed so later starts skip the prompt, No
                // closes this screen, and setCancelable(false) forces one of the two choices.
                if (!LoginActivity.this.isFinishing() && rooted
                        && !App.getBooleanPref("rootedDeviceProceed", false, LoginActivity.this)) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
                    alert.setTitle("You have a rooted device.").setMessage("Proceed?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    App.setBooleanPref("rootedDeviceProceed", true, LoginActivity.this);
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    LoginActivity.this.finish();
                                }
                            });
                    AlertDialog dialog = alert.create();
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }
        }.execute();

        // A web login link that launched the activity is handled here; links arriving later come
        // through onNewIntent.
        initViews();
        handleWebLoginReturn(getIntent());
    }

    /**
     * Reveals the form, after 800 ms on a launcher start so the splash shows briefly. It then
     * wires the logo and chooser handlers, sets the version label, shows any saved organization
     * from the local database, and finally starts the organization list request.
     */
    public void initViews() {

        if (launchedFromLauncher) {
            new Handler(getMainLooper()).postDelayed(new Runnable() {

                @Override
                public void run() {
                    mainContainer.setVisibility(View.VISIBLE);
                    getWindow().setBackgroundDrawable(null);
                }

            }, 800);
        } else {
            mainContainer.setVisibility(View.VISIBLE);
            getWindow().setBackgroundDrawable(null);
        }

        // Hidden developer-tools shortcut on the logo: six taps with no gap longer than 3 s open
        // PUDeveloperTools_. From the second tap a toast counts down, so tap 2 shows "Click 4 more
        // time(s)" and tap 5 shows "Click 1 more time(s)". Each tap reposts resetRunnable 3000 ms
        // ahead, so a longer pause sets the count back to zero.
        logoImageView.setOnClickListener(new View.OnClickListener() {

            volatile int clickCount = 0;

            volatile Handler handler = new Handler();

            @SuppressLint("ShowToast")
            private Toast toast = Toast.makeText(LoginActivity.this, "", Toast.LENGTH_LONG);

            volatile Runnable resetRunnable = new Runnable() {
                @Override
                public void run() {
                    clickCount = 0;
                }
            };

            @Override
            public void onClick(View v) {
                clickCount++;
                // Reaching six opens the tools, cancels the countdown toast and resets the count.
                // The early return skips reposting the reset timer.
                if (clickCount == 6) {
                    PUDeveloperTools_.createIntentBuilder(LoginActivity.this).start();
                    toast.cancel();
                    clickCount = 0;
                    return;
                } else if (clickCount >= 2) {
                    toast.setText("Click " + (6 - clickCount) + " more time(s)");
                    toast.show();
                }
                handler.removeCallbacks(resetRunnable);
                handler.postDelayed(resetRunnable, 3000);
            }
        });

        try {
            // The version name from the package manager fills the version_string_label format. A
            // missing package is only reported, and the label keeps its layout text.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionTextView.setText(String.format(
                    getResources().getString(R.string.version_string_label),
                    versionName));
        } catch (PackageManager.NameNotFoundException e) {
            App.reportError("LoginActivity.TESTPOINT", e, "Exception setting version name in login page");
        }

        hospitalChooser.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the keyboard and shows the popup as a modal list anchored to the chooser.
                // hospitalPopup is only assigned in the successful branch of loadHospitals.
                hideKeyboard(v);
                hospitalPopup.setAnchorView(hospitalChooser);
                hospitalPopup.setModal(true);
                hospitalPopup.show();
            }
        });

        // A positive saved organization id shows its name from the local database at once, before
        // the network list arrives. loadHospitals separately looks up the hospital_id preference
        // in the fetched list.
        int hospitalId = CallHelper.getHospitalId(this);
        if (hospitalId > 0) {
            restoreSelectedHospital(hospitalId);
        }

        loadHospitals();

    }

    /**
     * Decides where a successful authentication reply leads. If users are stored and the reply's
     * hospital id differs from the saved hospital_id preference, the conflict path runs; for
     * example, saved 7 and reply 9 goes there. Otherwise the stored user whose physician_id equals
     * the reply's user id is compared by access code. A match continues as that existing user; a
     * mismatch deletes that user and continues as a new user, as does having no stored match at
     * all.
     */
    void handleLoginResponse(String response) {
        try {
            ServerResponse serverResponse = new ServerResponse(response);

            JSONObject data = (JSONObject)serverResponse.response;
            // When users are stored, a reply without a hospital object makes the chained getInt
            // throw, which lands in the catch below.
            if (AuthUtil.hasUser(getDatabaseHelper())
                    && App.getIntPref("hospital_id", 0, this) != data.optJSONObject("hospital").getInt("id")) {
                showOrganizationConflict(data);
                return;
            } else {
                Dao<User, Integer> userDao = getDatabaseHelper().getUserDao();
                JSONObject jsonUser = data.getJSONObject("user");
                String accessCode = jsonUser.optString("access_code");
                QueryBuilder<User, Integer> qb = userDao.queryBuilder();
                qb.where().eq("physician_id", jsonUser.getInt("id"));
                User user = userDao.queryForFirst(qb.prepare());
                if (user != null) {
                    // The stored code is decoded and trimmed, while the reply's access_code is
                    // used as received. optString gives an empty string when the reply has no
                    // access_code, so a stored user then matches only if their decoded code is
                    // blank.
                    if (user.getDecodedAccessCode().trim().compareToIgnoreCase(accessCode) == 0) {
                        proceedWithLogin(data, user.id);
                        return;
                    } else {
                        // A stored user whose code no longer matches is removed. When that was the
                        // last user, AuthUtil.resetApp runs before the new-user path.
                        userDao.delete(user);
                        if (userDao.countOf() == 0) {
                            AuthUtil.resetApp(this, getDatabaseHelper());
                        }
                    }
                }
                proceedWithLogin(data, 0);
            }
        } catch (final Exception e) {
            // Parsing, database and missing-field errors all end here. Posting to the main looper
            // closes the progress dialog, shows the message and reports the error.
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    App.showErrorToast(e.getLocalizedMessage(), getApplicationContext());
                    App.reportError("LoginActivity.TESTPOINT", e, "Error when processing login response");
                }
            });
        }
    }

    /**
     * Fetches the organization list asynchronously while showing the spinner. On success it
     * preselects the entry whose id equals the saved hospital_id, builds a fresh popup and
     * adapter, re-derives loginAccessTypes for that entry and refreshes the forms. Any failure,
     * including a null body or a parsing exception, hides the chooser, shows the error icon and
     * starts the reachability check.
     */
    private void loadHospitals() {
        errorIndicator.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);
        RetrofitFactory.createApi(ApiClient.class).getHospitalList().enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The isFinishing guard skips view updates for a closing screen, but the
                // reachability check still starts.
                if (!LoginActivity.this.isFinishing()) {
                    hospitalChooser.setVisibility(View.GONE);
                    loadingIndicator.setVisibility(View.GONE);
                    errorIndicator.setVisibility(View.VISIBLE);
                }
                startNetworkCheck();
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // response.body() is null for non-success HTTP codes, so those go to onFailure
                // with the status code in the message.
                if (response.body() != null) {
                    try {
                        String body = response.body().string();
                        ServerResponse serverResponse = new ServerResponse(body);
                        // A payload that is not a JSON array fails here and lands in the catch
                        // below.
                        hospitalsJson = (JSONArray)serverResponse.response;
                        int hospital_id = getSavedHospitalId();
                        // The saved id selects the matching entry and re-saves its api_url, so
                        // later requests go to that organization's server. Ids of 0 or less, or
                        // ids missing from the list, leave selectedHospitalJson as it was.
                        if (hospital_id > 0) {
                            for (int i=0; i<hospitalsJson.length(); i++) {
                                JSONObject h = hospitalsJson.getJSONObject(i);
                                if (h.optInt("id") == hospital_id) {
                                    selectedHospitalJson = h;
                                    hospitalChooser.setText(h.optString("name"));
                                    locationSelectorText.setText(getString(R.string.location_chooser_after_selection));
                                    ServerApi.saveServerUrl(selectedHospitalJson.optString("api_url"), App.getAppContext());
                                    break;
                                }
                            }
                        }

                        // A new popup replaces any earlier one on every successful load;
                        // dismissing it calls collapse on the chooser.
                        hospitalPopup = new ListPopupWindow(LoginActivity.this);

                        hospitalPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                hospitalChooser.collapse();
                            }
                        });

                        // The refresh header sits above the list. Its button only acts while the
                        // popup is showing: it closes the popup and loads the list again.
                        View header = getLayoutInflater().inflate(R.layout.hospital_list_refresh_header, hospitalPopup.getListView());
                        if (header != null) {
                            Button button = (Button)header.findViewById(R.id.button_refresh_hospitals);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (hospitalPopup != null && hospitalPopup.isShowing()) {
                                        hospitalPopup.dismiss();
                                        loadHospitals();
                                    }
                                }
                            });
                            hospitalPopup.setPromptView(header);
                            hospitalPopup.setPromptPosition(ListPopupWindow.POSITION_PROMPT_ABOVE);
                        }
                        hospitalAdapter = new HospitalListAdapter(LoginActivity.this);
                        hospitalPopup.setAdapter(hospitalAdapter);

                        hospitalPopup.setOnItemClickListener(LoginActivity.this);

                        hospitalChooser.setEnabled(true);
                        hospitalChooser.setVisibility(View.VISIBLE);
                        loadingIndicator.setVisibility(View.GONE);

                        // With a selected entry, the access field is split on commas and only AC,
                        // AD and WEB are kept, upper-cased. For example, "ac,WEB,xyz" gives [AC,
                        // WEB] and logs the unknown entry. Entries are not trimmed, so " AD" with
                        // a space is rejected. An empty field falls back to the loginMethods
                        // preference, default AC, and here WEB from that preference is accepted
                        // too.
                        if (selectedHospitalJson != null) {
                            String access = selectedHospitalJson.optString("access");
                            loginAccessTypes = new ArrayList<>();
                            if (access == null || access.isEmpty()) {
                                access = App.getStringPref("loginMethods", "AC", LoginActivity.this);
                            }
                            for (String key : access.split(",")) {
                                if (key.equalsIgnoreCase("AC") || key.equalsIgnoreCase("AD") || key.equalsIgnoreCase("WEB")) {
                                    loginAccessTypes.add(key.toUpperCase(Locale.ROOT));
                                } else {
                                    Log.e("LoginActivity.TESTPOINT", "Unknown login access type received");
                                }
                            }
                            hospitalPopup.dismiss();
                        }
                        // Passing false refreshes the forms without ever opening web login on a
                        // plain reload.
                        updateLoginViews(false);
                    } catch (Exception e) {
                        Toast.makeText(LoginActivity.this, "Oops. " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                        onFailure(call, e);
                    }
                } else {
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });
    }

    /**
     * Shows the users-list link only when the local database holds at least one user. The query
     * runs off the main thread, and a database error counts as no users, which hides the link.
     */
    private void refreshUsersListButton() {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    return getDatabaseHelper().getUserDao().queryForAll().size() > 0;
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (usersListButton != null) {
                    usersListButton.setVisibility(result ? View.VISIBLE : View.GONE);
                }
            }
        }.execute();
    }

    /**
     * Shows the name of a locally stored organization. A missing row leaves the chooser text
     * unchanged and selectedHospital null; database errors are only reported.
     */
    private void restoreSelectedHospital(int hospitalId) {
        if (hospitalId <= 0) {
            return;
        }
        try {
            selectedHospital = (Hospital)getDatabaseHelper().getHospitalDao().queryForId(hospitalId);
            if (selectedHospital == null) {
                return;
            }
            hospitalChooser.setText(selectedHospital.name);
            locationSelectorText.setText(getString(R.string.location_chooser_after_selection));
        } catch (Exception e) {
            App.reportError("LoginActivity.TESTPOINT", e, "Error showing logged in hospital");
        }
    }

    /**
     * The access-code watcher enables the login button whenever that field is non-empty. The
     * username and password watchers both read both fields, so the credential button is enabled
     * only while each field holds at least one character.
     */
    private void setupTextWatchers() {
        accessCodeEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        usernameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (usernameEditText.getText().length() > 0 && passwordEditText.getText().length() > 0) {
                    adLoginButton.setEnabled(true);
                } else {
                    adLoginButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (usernameEditText.getText().length() > 0 && passwordEditText.getText().length() > 0) {
                    adLoginButton.setEnabled(true);
                } else {
                    adLoginButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Only records the reset; clearing the selection and reloading wait for the next
     * updateLoginViews call.
     */
    private BroadcastReceiver resetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hospitalsReset = true;
        }
    };

    /**
     * Handles one reachability result. Reachable reloads the organization list and stops checking.
     * Unreachable increments retryCount and posts retryRunnable 5 s later. Counting from zero, the
     * sixteenth failed check arrives with retryCount already at 15 and stops checking instead.
     */
    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
        // data is unboxed here, so the loader must deliver a non-null result.
        if (data) {
            loadHospitals();
            stopNetworkCheck();
        } else {

            if (retryCount >= 15) {
                stopNetworkCheck();
                Log.i("LoginActivity.TESTPOINT", "Retry limit reached. Stop checking");
                return;
            }

            retryCount++;

            Log.i("LoginActivity.TESTPOINT", "Recheck after delay: 5(s)");
            if (retryHandler == null) {
                // new Handler() binds to the current thread's looper; loader callbacks arrive on
                // the main thread, so retries are posted there.
                retryHandler = new Handler();
            }
            retryHandler.postDelayed(retryRunnable, 5000L);
        }
    }

    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        // Keeps a reference so startNetworkCheck can read when the last check happened.
        return this.networkLoader = new ServerReachableLoader(this);
    }

    @Override
    public void onLoaderReset(Loader<Boolean> loader) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes hospitalsJson directly, the same array the adapter serves.
        // optJSONObject returns null for an out-of-range position, and the null check then ends
        // the handler before anything is saved.
        selectedHospitalJson = hospitalsJson.optJSONObject(position);
        selectedHospital = new Hospital(selectedHospitalJson);
        if (selectedHospitalJson == null) {
            return;
        }
        // Saving api_url points later requests, including the login call, at the chosen
        // organization's server.
        ServerApi.saveServerUrl(selectedHospitalJson.optString("api_url"), this);
        hospitalChooser.setText(selectedHospitalJson.optString("name"));
        locationSelectorText.setText(getString(R.string.location_chooser_after_selection));

        // The access field is parsed as in loadHospitals: split on commas, untrimmed, with AC, AD
        // and WEB kept upper-cased in their order.
        String access = selectedHospitalJson.optString("access");
        loginAccessTypes = new ArrayList<>();
        if (access != null && !access.isEmpty()) {
            for (String key : access.split(",")) {
                if (key.equalsIgnoreCase("AC") || key.equalsIgnoreCase("AD") || key.equalsIgnoreCase("WEB")) {
                    loginAccessTypes.add(key.toUpperCase(Locale.ROOT));
                } else {
                    Log.e("LoginActivity.TESTPOINT", "Unknown login access type received");
                }
            }
        }

        // Only when the organization names no usable method does the loginMethods preference
        // (default AC) apply. From it only AC and AD are accepted, so a WEB entry there is logged
        // and dropped; "AD,WEB" gives [AD].
        if (loginAccessTypes.isEmpty()) {
            for (String key : App.getStringPref("loginMethods", "AC", this).split(",")) {
                if (key.equalsIgnoreCase("AC") || key.equalsIgnoreCase("AD")) {
                    loginAccessTypes.add(key.toUpperCase(Locale.ROOT));
                } else {
                    Log.e("LoginActivity.TESTPOINT", "Unknown login access type received");
                }
            }
        }

        // Passing true opens web login immediately when the chosen organization offers WEB.
        updateLoginViews(true);
        hospitalPopup.dismiss();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A re-delivered intent may carry an alert_message for a toast and a web login link.
        // getIntent() still returns the original intent, which is the one onResume reads.
        if (intent.getStringExtra("alert_message") != null) {
            App.showToast(intent.getStringExtra("alert_message"));
        }
        handleWebLoginReturn(intent);
    }

    /**
     * The web login page returns to the app through a link in the access_code_scheme scheme
     * (UH-AUTH-REDIRECT in openWebLogin), for example "scheme://login?access_code=AB12". Its
     * access code is checked like a typed one.
     */
    private void handleWebLoginReturn(Intent intent) {
        Uri link = intent.getData();
        // Only links in the configured scheme are handled. The hierarchical check matters because
        // Uri.getQueryParameter throws for opaque URIs such as "scheme:abc".
        if (link == null || !getString(R.string.access_code_scheme).equals(link.getScheme()) || !link.isHierarchical()) {
            return;
        }
        // A link without access_code does nothing; an empty one reaches loginWithAccessCode, which
        // rejects it with a toast.
        String code = link.getQueryParameter("access_code");
        if (code != null) {
            loginWithAccessCode(code);
        }
    }

    /**
     * Stops the reachability check while hidden, noting this in networkCheckPaused, and wipes
     * every credential field. The wipe also disables both login buttons through the text watchers.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // hasRunningLoaders covers all of this activity's loaders, but only loader 99 is
        // destroyed.
        if (getSupportLoaderManager().hasRunningLoaders()) {
            getSupportLoaderManager().destroyLoader(99);
            networkCheckPaused = true;
        }
        if (retryHandler != null) {
            retryHandler.removeCallbacks(retryRunnable);
            networkCheckPaused = true;
        }

        accessCodeEditText.setText("");
        usernameEditText.setText("");
        passwordEditText.setText("");
    }

    /**
     * Refreshes the users-list link, applies any pending organization reset and restarts a paused
     * check with a fresh loader. It also repeats the launching intent's alert_message, which shows
     * again on every resume while that intent is current.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshUsersListButton();
        updateLoginViews(false);
        if (networkCheckPaused) {
            getSupportLoaderManager().restartLoader(99, null, this);
        }
        if (getIntent().getStringExtra("alert_message") != null) {
           App.showToast(getIntent().getStringExtra("alert_message"));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resetReceiver);
        super.onDestroy();
    }

    /**
     * Update Login Buttons & Container
     *
     * */
    private void updateLoginViews(boolean openWeb) {

        // A pending reset clears the method list, chooser text and selected entry, then starts a
        // new list load. The now-empty list hides the AC and AD forms through the early return
        // below until that load finishes.
        if (hospitalsReset) {
            hospitalsReset = false;
            loginAccessTypes = new ArrayList<>();
            hospitalChooser.setText(R.string.location_chooser_label);
            selectedHospitalJson = null;
            loadHospitals();
        }

        // No methods means no usable organization is chosen yet. The AC and AD forms and the
        // request-access link are hidden, while the web container and location chooser keep their
        // current visibility.
        if (loginAccessTypes == null || loginAccessTypes.size() == 0) {
            accessCodeContainer.setVisibility(View.GONE);
            requestAccessButton.setVisibility(View.GONE);
            adLoginContainer.setVisibility(View.GONE);
            return;
        }

        // The hide_location_chooser preference, default false, hides the organization picker row
        // once methods are known.
        if (App.getBooleanPref("hide_location_chooser", false, this)) {
            locationChooserContainer.setVisibility(View.GONE);
        } else {
            locationChooserContainer.setVisibility(View.VISIBLE);
        }

        // show the login page of the first access type; if neither AC nor AD
        // is available both are hidden, otherwise the user can switch between them
        if (loginAccessTypes.contains("AC") || loginAccessTypes.contains("AD")) {

            // [AC] shows the access-code form with both switch links hidden, and [AC, AD] adds the
            // links. [AD, AC] starts on the credential form with the links shown. When the first
            // entry is WEB, neither branch runs and both forms keep their previous visibility.
            if(loginAccessTypes.get(0).equalsIgnoreCase("AC")) {
                accessCodeContainer.setVisibility(View.VISIBLE);
                requestAccessButton.setVisibility(View.VISIBLE);
                adLoginContainer.setVisibility(View.GONE);

                loginSwitchAd.setVisibility(loginAccessTypes.contains("AD") ? View.VISIBLE : View.GONE);
                loginSwitchAc.setVisibility(loginAccessTypes.contains("AD") ? View.VISIBLE : View.GONE);
            } else if(loginAccessTypes.get(0).equalsIgnoreCase("AD")) {
                accessCodeContainer.setVisibility(View.GONE);
                requestAccessButton.setVisibility(View.GONE);
                adLoginContainer.setVisibility(View.VISIBLE);

                loginSwitchAd.setVisibility(loginAccessTypes.contains("AC") ? View.VISIBLE : View.GONE);
                loginSwitchAc.setVisibility(loginAccessTypes.contains("AC") ? View.VISIBLE : View.GONE);
            }
        } else {
            adLoginContainer.setVisibility(View.GONE);
            accessCodeContainer.setVisibility(View.GONE);
        }

        // WEB in any position shows the web login button. openWeb true, passed only by
        // onItemClick, also launches the web page at once.
        if (loginAccessTypes.contains("WEB")) {
            webLoginContainer.setVisibility(View.VISIBLE);
            if (openWeb) {
                openWebLogin();
            }
        } else {
            webLoginContainer.setVisibility(View.GONE);
        }
    }

    /**
     * All database access here goes through the application-wide helper returned by App.
     */
    DatabaseHelper getDatabaseHelper() {
        return App.getDatabaseHelper();
    }

    /**
     * Login with Access Code.
     *
     * Checks that an access code was entered and sends it for verification.
     *
     * @param code Access code entered by user
     *
     */
    public void loginWithAccessCode(String code) {
        // Whitespace-only input is rejected, but a non-blank code is sent untrimmed. The code and
        // organization id travel both as query params and in the body, with fixed app id, version
        // and build values. The progress dialog is assigned after enqueueing; Retrofit delivers
        // the callback later on the main thread, so the dialog exists by the time the callback
        // runs.
        if (code.trim().length() == 0) {
            App.showErrorToast("Please, enter your access code!", getApplicationContext());
            return;
        }

        // optInt gives 0 when the entry lacks an id, so hid is then "0" rather than empty.
        String organizationId = "";
        if (selectedHospitalJson != null) {
            organizationId = String.valueOf(selectedHospitalJson.optInt("id"));
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("access_code", code);
        headers.put("hid", organizationId);

        try {
            Map<String, String> params = new HashMap<>();
            params.put("access_code", code);
            params.put("hid", organizationId);
            params.put("appid", "com.rennotia.practiceunite");
            params.put("v", "5.3-212592121");
            params.put("b", String.valueOf(212592121));

            requestAuthentication(params, headers);
        } catch (Exception e) {
            App.showErrorToast("Error processing request.", this);
            App.reportError("LoginActivity.TESTPOINT", e, "Error checking access code");
        }

        // start loader
        progressDialog = ProgressDialog.show(this, "Please wait", "Checking access code");
    }

    /**
     * Login with Credentials
     *
     * Checks that username and password were entered and sends them for verification.
     *
     * @param username Username entered by user
     * @param password Password entered by user
     *
     */
    public void loginWithAdCredentials(String username, String password) {

        // Username and password must each contain a non-whitespace character; both are sent
        // untrimmed.
        if (username.trim().length() == 0) {
            App.showErrorToast("Please, enter your username!", getApplicationContext());
            return;
        }

        if (password.trim().length() == 0) {
            App.showErrorToast("Please, enter your password!", getApplicationContext());
            return;
        }

        String orgId = "";
        if (selectedHospitalJson != null) {
            orgId = String.valueOf(selectedHospitalJson.optInt("id"));
        }

        // The password goes only into the body. The query params carry the username, the
        // organization id and the fixed app values.
        HashMap<String, String> body = new HashMap<>();
        body.put("username", username);
        body.put("password", password);
        body.put("hid", orgId);

        try {
            Map<String, String> params = new HashMap<>();
            params.put("username", username);
            params.put("hid", orgId);
            params.put("appid", "com.rennotia.practiceunite");
            params.put("v", "5.3-212592121");
            params.put("b", String.valueOf(212592121));

            requestAuthentication(params, body);
        } catch (Exception e) {
            App.showErrorToast("Error processing request.", this);
            App.reportError("LoginActivity.TESTPOINT", e, "Error processing AD login");
        }

        // start loader
        progressDialog = ProgressDialog.show(this, "Please wait", "Checking credentials");
    }

    /**
     * Start Authentication
     *
     * Send given credentials to backend for verification
     *
     * @param params Server API params
     *
     * @param body Credentials to be verified by the API
     */
    private void requestAuthentication(Map<String, String> params, Map<String, String> body) {
        // Both callbacks run on the main thread and close the progress dialog on error. On a
        // response, the access code from params is stored first, which also clears earlier PIN
        // settings, and then the body is handled. A non-success status gives a null body, so
        // string() throws into the generic error path.
        ApiClient api = RetrofitFactory.createApi(ApiClient.class);
        api.checkAuthentication(params, body).enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // dismiss loader
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                App.showErrorToast("An error occurred. Please try again", LoginActivity.this);
                t.printStackTrace();
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String hid = params.get("hid");
                    storeAccessCode(params.get("access_code"), hid);
                    handleLoginResponse(response.body().string());
                } catch (Exception e) {
                    // dismiss loader
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    App.showErrorToast("An error occurred. Please try again", LoginActivity.this);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Ends a successful check by closing the progress dialog and rejecting replies without a user
     * object. A known user (positive id) goes to EnterLocalPasswordActivity_ when App reports
     * password digits configured, and to EnterPasswordActivity_ otherwise. A new user goes to the
     * terms screen with the whole reply as JSON text.
     */
    void proceedWithLogin(JSONObject object, int userId) {
        // dismiss loader
        if (progressDialog != null) {
            progressDialog.cancel();
        }

        if (object == null || object.optJSONObject("user") == null) {
            CallHelper.showToast("Invalid Data", this);
            return;
        }
        if (userId > 0) {
            if (App.hasPasswordDigitsConfigured()) {
                EnterLocalPasswordActivity_.intentBuilder(this).loginMode(EnterPasswordActivity.LoginMode.LOGIN_EXISTING_USER).userId(userId).start();
            } else {
                EnterPasswordActivity_.intentBuilder(this).loginMode(EnterPasswordActivity2.LoginMode.LOGIN_EXISTING_USER).userId(userId).start();
            }
        } else {
            TermsActivity_.intentBuilder(this).userJson(object.toString()).start();
        }
    }

    /**
     * Closes the progress dialog. When a positive saved hospital_id differs from the reply's
     * hospital id, it explains the conflict and offers to open the users list; Cancel just closes
     * the dialog. With no saved id, only the progress dialog closes.
     */
    void showOrganizationConflict(JSONObject object) {
        // dismiss loader
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }

        JSONObject hospitalJson = object.optJSONObject("hospital");

        if (hospitalJson == null) {
            CallHelper.showToast("Error. Invalid Data", this);
            return;
        }
        int hospitalId = hospitalJson.optInt("id");
        int currentHospitalId = App.getIntPref("hospital_id", 0, LoginActivity.this);
        if (currentHospitalId > 0 && currentHospitalId != hospitalId) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Organization Conflict");
            alert.setMessage("Organization has to be same as the user(s) already logged in.");

            alert.setNegativeButton("Cancel", null);
            alert.setPositiveButton("Show users list", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UsersActivity_.newBuilder(LoginActivity.this).start();
                }
            });

            AlertDialog dialog = alert.create();
            dialog.show();
        }
    }

    /**
     * When networkLoader's lastCheckedAt is positive and under 5 s old, this shows an error toast
     * and stops instead of starting another round. For example, a check 2 s ago stops here and one
     * 6 s ago proceeds. initLoader reuses an existing loader 99 rather than restarting it.
     */
    protected void startNetworkCheck() {
        if (networkLoader != null && (networkLoader.lastCheckedAt > 0 && System.currentTimeMillis() - networkLoader.lastCheckedAt < 5000)) {
            App.showErrorToast("Error loading organizations", App.getAppContext());
            stopNetworkCheck();
            return;
        }
        Log.i("LoginActivity.TESTPOINT", "Start network checking");
        getSupportLoaderManager().initLoader(99, null, this);
    }

    /**
     * Destroys loader 99, drops any pending retry and its handler, and clears the paused flag so
     * onResume will not restart checking. retryCount is left unchanged.
     */
    protected void stopNetworkCheck() {
        Log.i("LoginActivity.TESTPOINT", "Stop network checking");
        getSupportLoaderManager().destroyLoader(99);
        if (retryHandler != null) {
            retryHandler.removeCallbacks(retryRunnable);
        }
        retryHandler = null;
        networkCheckPaused = false;
    }

    /**
     * Open the organization's web login page in a custom tab
     *
     * */
    private void openWebLogin() {
        // Builds the organization login URL from the chosen id, so id 12 gives "/hosp-login/12"
        // resolved by ServerApi.buildUrl, and opens it in a Custom Tab. selectedHospitalJson must
        // be set, since optInt is called on it directly.
        String loginUrl = ServerApi.buildUrl("/hosp-login/" + selectedHospitalJson.optInt("id"));
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
        intentBuilder.setToolbarColor(com.andrognito.pinlockview.ResourceUtils.getColor(LoginActivity.this, R.color.primary));
        intentBuilder.setStartAnimations(LoginActivity.this, R.anim.slide_left_in, R.anim.slide_right_out);
        intentBuilder.setExitAnimations(LoginActivity.this, R.anim.slide_right_out, R.anim.slide_left_in);
        intentBuilder.setShowTitle(true);

        CustomTabsIntent chromeTabsIntent = intentBuilder.build();

        // UH-APP-ID and UH-AUTH-REDIRECT go in the com.android.browser.headers extra, so a browser
        // that honours it sends them with the page request. The redirect value is the scheme
        // handleWebLoginReturn accepts.
        Bundle headers = new Bundle();
        headers.putString("UH-APP-ID", "com.rennotia.practiceunite");
        headers.putString("UH-AUTH-REDIRECT", getString(R.string.access_code_scheme));

        chromeTabsIntent.intent.putExtra("com.android.browser.headers", headers);
        // NO_HISTORY keeps the tab out of the back stack once the user leaves it, and NEW_TASK
        // starts it in its own task.
        chromeTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        chromeTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        chromeTabsIntent.launchUrl(LoginActivity.this, Uri.parse(loginUrl));
    }

    /**
     * Reads the hospital_id preference, which is 0 when none is saved.
     */
    private int getSavedHospitalId() {
        return App.getIntPref("hospital_id", 0, this);
    }

    /**
     * Clears six PIN policy preferences so values from an earlier login do not carry over, then
     * saves the code encrypted. An encryption failure is only printed, and the login continues.
     */
    private void storeAccessCode(String code, String organizationId) {
        // clear previous pin details
        App.setStringPref("PIN HANDLING", null, this);
        App.setStringPref("pin_digits_min", null, this);
        App.setStringPref("pin_digits_max", null, this);
        App.setStringPref("days_valid", null, this);
        App.setStringPref("warn_days_before_expiry", null, this);
        App.setStringPref("no_of_days_to_reauthenticate", null, this);
        try {
            App.setStringPref("accessCode", App.encryptValue(code), App.getAppContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any view attached to this window works: its window token identifies the keyboard to close,
     * and a null view does nothing.
     */
    public void hideKeyboard(View v) {
        if (v == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Single dispatcher for the screen's buttons and links, chosen by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_button:
                // Only non-empty input is submitted from the buttons.
                if (accessCodeEditText.getText().length() > 0) {
                    loginWithAccessCode(accessCodeEditText.getText().toString());
                }
                break;
            case R.id.ad_login_button:
                if (usernameEditText.getText().toString().length() > 0 && passwordEditText.getText().toString().length() > 0) {
                    loginWithAdCredentials(usernameEditText.getText().toString(), passwordEditText.getText().toString());
                }
                break;
            case R.id.error_indicator:
                // Try again stops any running check and pending retry, swaps the error icon for
                // the spinner and reloads the list.
                App.showPositiveDialog(this, "Error", "Error reaching practice unite server.", "Try again", "Dismiss", new App.PositiveClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopNetworkCheck();
                        errorIndicator.setVisibility(View.GONE);
                        loadingIndicator.setVisibility(View.VISIBLE);
                        loadHospitals();
                        dialog.dismiss();
                    }
                });
                break;
            case R.id.users_list:
                UsersActivity_.newBuilder(LoginActivity.this).start();
                break;
            case R.id.request_access_button:
                if (selectedHospital == null || selectedHospital.id <= 0) {
                    // Without one, the login help screen offers its general links instead.
                    startActivity(new Intent(this, LoginHelpActivity.class));
                    return;
                }
                // access_request_url is a format string that takes the organization id.
                // ServerApi.buildUrl resolves it against the server, and the result opens in a
                // Custom Tab.
                String url = ServerApi.buildUrl(getString(R.string.access_request_url, selectedHospital.id));
                CustomTabsIntent.Builder tabsBuilder = new CustomTabsIntent.Builder();
                tabsBuilder.setShowTitle(true);
                tabsBuilder.build().launchUrl(this, Uri.parse(url));
                break;
            // The switch links only swap form visibility, and they do nothing before any methods
            // are known.
            case R.id.login_switch_ad:
                if (loginAccessTypes == null || loginAccessTypes.size() == 0) {
                    return;
                }
                adLoginContainer.setVisibility(View.VISIBLE);
                accessCodeContainer.setVisibility(View.GONE);
                requestAccessButton.setVisibility(View.GONE);
                break;
            case R.id.login_switch_ac:
                if (loginAccessTypes == null || loginAccessTypes.size() == 0) {
                    return;
                }
                accessCodeContainer.setVisibility(View.VISIBLE);
                requestAccessButton.setVisibility(View.VISIBLE);
                adLoginContainer.setVisibility(View.GONE);
                break;
            // Tapping the background hides the keyboard.
            case R.id.parent:
                hideKeyboard(v);
                break;

            case R.id.web_login_button:
                openWebLogin();
                break;
        }
    }

    /**
     * Serves hospitalsJson directly instead of the ArrayAdapter's own list. Count and items come
     * from that array, and each row shows the entry's name in the platform's one-line list layout.
     */
    private class HospitalListAdapter extends ArrayAdapter<JSONObject> {

        HospitalListAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
        }

        @Override
        public JSONObject getItem(int position) {
            // A non-object element yields null after its exception is printed.
            try {
                return hospitalsJson.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public int getCount() {
            return hospitalsJson.length();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused and only new rows are inflated; the row text is rebuilt
            // from the entry at this position on every call.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            TextView nameLabel = (TextView)convertView.findViewById(android.R.id.text1);
            nameLabel.setText(hospitalsJson.optJSONObject(position).optString("name"));
            return convertView;
        }
    }

}
