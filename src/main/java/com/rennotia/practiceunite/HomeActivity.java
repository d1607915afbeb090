/*
 * Shows the home dashboard: a grid of hospital components read from the local database through a
 * cursor loader, and a header with the current physician's name, presence photo and saved
 * location, the hospital logo and a push-notification banner. Lifecycle callbacks drive sync.
 * onStart either wipes and rebuilds the database when launched with a reset flag, or starts a sync
 * when data was never synced, the user switched or usage is stale. Broadcast receivers registered
 * in onResume and removed in onPause react to sync completion, sync problems, logo updates and
 * pushes, mostly by reloading the dashboard. Tapping a grid cell reads its cursor row and routes
 * on the row's type string. Loader id -55 feeds the grid, while -56 is created only after the
 * phone directory download and opens the directory screen when it finishes.
 */
package com.rennotia.practiceunite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennotia.practiceunite.adapter.ComponentsCursorAdapter;
import com.rennotia.practiceunite.loader.HospitalComponentCursorLoader;
import com.rennotia.practiceunite.loader.PhoneDirectoryLoader;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.misc.NamedItem;
import com.rennotia.practiceunite.misc.PhysicianTextView;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.model.Consult;
import com.rennotia.practiceunite.model.Hospital;
import com.rennotia.practiceunite.model.HospitalComponent;
import com.rennotia.practiceunite.model.HospitalComponentMenuItem;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.model.PrivateMessage;
import com.rennotia.practiceunite.model.User;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.orm.DatabaseHelper;
import com.rennotia.practiceunite.util.AnalyticsUtil;
import com.rennotia.practiceunite.util.AuthUtil;
import com.rennotia.practiceunite.util.IntentHelper;
import com.rennotia.practiceunite.util.LinkActions;
import com.rennotia.practiceunite.util.MenuIconTinter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;

import okhttp3.ResponseBody;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own grid click listener and as the callbacks for both loader ids. progressDialog,
 * alertDialog and task are shared by many callbacks and are all torn down in onPause.
 */
@EActivity(R.layout.activity_home)
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Besides showing the hospital logo, this view counts taps: six taps in a row open the
     * developer tools screen.
     */
    @ViewById
    public ImageView logoView;

    /**
     * Gets its adapter from onLoadFinished when the first non-null cursor from loader -55 arrives.
     */
    @ViewById
    public GridView componentGrid;

    @ViewById
    ImageView photoView;

    @ViewById
    ImageView badgeImage;

    @ViewById
    TextView subtitleView;

    @ViewById
    TextView nameView;

    @ViewById
    TextView locationView;

    @ViewById
    PhysicianTextView presenceText;

    @ViewById
    ViewGroup presenceContainer;

    @ViewById
    Toolbar toolbar;

    /**
     * Hidden and revealed during the launcher transition, and also the view whose message queue
     * runs the posted action bar show and hide runnables.
     */
    @ViewById
    ViewGroup contentView;

    /**
     * Null until the first grid cursor arrives, then reused through swapCursor for every later
     * result.
     */
    ComponentsCursorAdapter componentAdapter;

    @ViewById
    TextView pushAlertText;

    /**
     * Made visible on every resume, then hidden again when a push token exists and notifications
     * are enabled.
     */
    @ViewById
    ViewGroup pushBanner;

    @ViewById
    Button enableNotificationsButton;

    /**
     * Fetched on demand by getHelper and released in onDestroy; volatile gives every thread the
     * current reference.
     */
    private volatile DatabaseHelper databaseHelper = null;

    /**
     * Cancelled with interruption in onPause when set.
     */
    AsyncTask task;

    /**
     * Set in onStart when the intent carries resetting_data and cleared by syncCompletedReceiver,
     * which then restores the saved user and re-checks the password.
     */
    boolean resetting = false;

    /**
     * User read in the background just before a reset drops the tables, written back once the
     * resync completes.
     */
    private User currentUser = null;

    /**
     * Single slot for whichever progress dialog is up (manual sync, initial sync, resync or phone
     * directory). Each new dialog overwrites the reference, and the receivers and network
     * callbacks close it when their work ends.
     */
    private ProgressDialog progressDialog;

    /**
     * Sync-problem dialog, kept so syncProblemReceiver can update its text in place instead of
     * stacking a second dialog.
     */
    private AlertDialog alertDialog;

    /**
     * Runs once the layout's views are injected. When opened from the launcher, content and action
     * bar are hidden on the next frame, and 800 ms later the content reappears on a white
     * background with the action bar shown, so the splash window background fills the gap.
     * Otherwise content and action bar are shown on the next frame. It also wires up grid clicks
     * and the logo tap counter.
     */
    @AfterViews
    void initViews() {
        // Starts, or reconnects to, the component loader; its first result creates the grid
        // adapter in onLoadFinished.
        getSupportLoaderManager().initLoader(-55, null, this);
        checkCoveringAlert();
        loadHospitalLogo();
        // updatePresenceBar and the posted show and hide runnables all read getSupportActionBar
        // and do nothing while it is null, so the toolbar has to be installed before them.
        setSupportActionBar(toolbar);
        updatePresenceBar();
        // Flag read from the launching intent in onCreate.
        if (openedFromLauncher) {
            //transition animation
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    contentView.setVisibility(View.INVISIBLE);
                    resetActionBarHome();
                }
            });
            // The content stays invisible for 800 ms, during which the splash drawable set as the
            // window background in onCreate is what the user sees.
            contentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    contentView.setBackgroundResource(R.color.white);
                    contentView.setVisibility(View.VISIBLE);
                    showActionBar();
                }
            }, 800);

        } else {
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    showActionBar();
                    contentView.setBackgroundResource(R.color.white);
                    contentView.setVisibility(View.VISIBLE);
                }
            });
        }

        componentGrid.setOnItemClickListener(this);
        logoView.setOnClickListener(new View.OnClickListener() {
            // Tap count shared across clicks; resetClicks sets it back to 0 three seconds after
            // the last tap, and it also returns to 0 on reaching six.
            volatile int clickCount = 0;
            volatile Handler handler = new Handler();
            @SuppressLint("ShowToast")
            private Toast toast = Toast.makeText(HomeActivity.this, "", Toast.LENGTH_LONG);

            volatile Runnable resetClicks = new Runnable() {
                @Override
                public void run() {
                    clickCount = 0;
                }
            };

            @Override
            public void onClick(View v) {
                clickCount += 1;
                // The sixth counted tap opens the developer tools and cancels the countdown toast.
                if (clickCount == 6) {
                    PUDeveloperTools_.createIntentBuilder(HomeActivity.this).start();
                    toast.cancel();
                    clickCount = 0;
                } else {
                    // From the second tap on, shows how many taps are left: tap 2 reads "Click 4
                    // more time(s)", tap 5 reads "Click 1 more time(s)".
                    if(clickCount >= 2) {
                        toast.setText("Click " + String.valueOf(6 - clickCount)
                                + " more time(s)");
                        toast.show();
                    }
                    // Removing before posting restarts the 3 s timer on every tap, so taps only
                    // need to be under 3 s apart, not all six within 3 s.
                    handler.removeCallbacks(resetClicks);
                    handler.postDelayed(resetClicks, 3000);
                }
            }
        });
    }

    /**
     * Hides the action bar from a runnable posted to contentView; a null action bar is ignored.
     */
    private void resetActionBarHome() {
        contentView.post(new Runnable() {
            @Override
            public void run() {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.hide();
                }
            }
        });
    }

    /**
     * Counterpart of resetActionBarHome, posted the same way. In the launcher path it is called
     * from the 800 ms runnable, so it always lands after the hide.
     */
    private void showActionBar() {
        contentView.post(new Runnable() {
            @Override
            public void run() {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.show();
                }
            }
        });
    }

    /**
     * Sets window-level state and records openedFromLauncher, which initViews uses to pick the
     * transition, then starts the rooted-device check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and blanks the window in the recent-apps preview when the
        // app's screenshot setting asks for it.
        if(App.isScreenshotSecurityEnabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        openedFromLauncher = getIntent().getBooleanExtra("openedFromLauncher", false);
        // From the launcher, the splash drawable stays behind the hidden content during the
        // transition; otherwise the window background is removed and the content's own white
        // background shows.
        if (openedFromLauncher) {
            getWindow().setBackgroundDrawableResource(R.drawable.splash_screen);
        } else {
            getWindow().setBackgroundDrawable(null);
        }

        // Root detection runs off the main thread; onPostExecute handles the result on the main
        // thread.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return App.isRootedDevice();
            }

            @Override
            protected void onPostExecute(Boolean isRooted) {
                final Activity context = HomeActivity.this;
                // The isFinishing check keeps a dialog from being shown on an activity that is
                // already closing.
                if (!isFinishing() && isRooted) {
                    // Once the user has chosen to proceed, later launches on the rooted device
                    // only show a toast instead of asking again.
                    if (App.getBooleanPref("rootedDeviceProceed", false, context)) {
                        CallHelper.showToast("Rooted device", context);
                        return;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("You have a rooted device.").setMessage("Proceed?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            App.setBooleanPref("rootedDeviceProceed", true, context);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
                    AlertDialog alert = builder.create();
                    // The dialog cannot be dismissed by back or by an outside tap, so the user
                    // must pick Yes (stored as a preference) or No (closes this activity).
                    alert.setCancelable(false);
                    alert.show();
                }
            }
        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_home, menu);
        MenuIconTinter.tintMenu(this, menu);
        return true;
    }

    /**
     * The home button opens settings; updatePresenceHeader gives it a settings icon. The sync item
     * shows a cancelable progress dialog that syncCompletedReceiver, syncProblemReceiver or
     * onPause closes. Always returns true, so any other item is also reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            SettingsActivity_.intent(this).start();
        } else if (itemId == R.id.menu_sync) {
            progressDialog = ProgressDialog.show(this, "", "Syncing", true, true);
            App.startSyncService(this);
        }
        return true;
    }

    /**
     * Tears down everything set up or shown while resumed: dialogs are cancelled, task is
     * interrupted and the four receivers are unregistered. Sync and push broadcasts sent while
     * paused therefore do not reach this screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.v("HomeActivity.TESTPOINT", "Home onPause");
        App.updateLastUsedDate(this);
        // isTestBuild is false while this screen is paused and set back to true in onResume.
        App.isTestBuild = false;
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }

        if(alertDialog != null ) {
            alertDialog.cancel();
        }

        if(task != null) {
            task.cancel(true);
        }
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(pushReceiver);
        manager.unregisterReceiver(syncProblemReceiver);
        manager.unregisterReceiver(syncCompletedReceiver);
        manager.unregisterReceiver(logoUpdatedReceiver);
    }

    /**
     * Reloads the grid unless a loader is busy, registers the four receivers that onPause removes,
     * clears unread state and the badge, refreshes the push banner and finally checks whether a
     * new local PIN is due.
     */
    @Override
    public void onResume() {
        super.onResume();
        // A grid load or a phone directory parse still in progress is left alone rather than
        // restarted by the reload.
        if (!LoaderManager.getInstance(this).hasRunningLoaders()) {
            reloadDashboard();
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(syncCompletedReceiver, new IntentFilter("syncCompleted"));
        LocalBroadcastManager.getInstance(this).registerReceiver(logoUpdatedReceiver, new IntentFilter("logoUpdated"));
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter("pushNotificationReceived"));
        LocalBroadcastManager.getInstance(this).registerReceiver(syncProblemReceiver, new IntentFilter("syncProblemOccurred"));
        // Coming back to the dashboard resets the stored unread count, the cancelled-notification
        // and previous-message markers, and the app badge to 0.
        App.setIntPref("unreadCount", 0, getApplicationContext());

        App.setStringPref("cancelledNotification", "", getApplicationContext());
        App.setStringPref("prevMessageId", "", getApplicationContext());
        App.updateBadgeCount(0);

        App.isTestBuild = true;

        App.onAppResumed();

        // The banner has three states: no push token shows the not-supported text without a
        // button; a token with notifications disabled shows the not-enabled text with a button to
        // notification settings; otherwise the banner is hidden.
        String pushToken = App.getStringPref("pushToken", "", this);
        pushBanner.setVisibility(View.VISIBLE);

        if ((pushToken == null) || (pushToken.length() == 0)) {
            pushAlertText.setVisibility(View.VISIBLE);
            pushAlertText.setText(R.string.push_notifications_not_supported_alert);
            enableNotificationsButton.setVisibility(View.GONE);
        } else if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            pushAlertText.setVisibility(View.VISIBLE);
            enableNotificationsButton.setVisibility(View.VISIBLE);

            enableNotificationsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // This action with the app_package and app_uid extras opens this app's own
                    // page in the system notification settings.
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("app_package", getPackageName());
                    intent.putExtra("app_uid", getApplicationInfo().uid);
                    startActivity(intent);
                }
            });
            pushAlertText.setText(R.string.push_notifications_not_enabled_alert);
        } else {
            pushBanner.setVisibility(View.GONE);
        }
        promptLocalPassword();
    }


    /**
     * Nothing to prompt for until pref "pin" asks for a new local PIN (SetPasswordActivity.savePin
     * clears it) and the organisation's settings give its length.
     */
    private void promptLocalPassword() {
        // Runs from onResume and from pushReceiver when a push carries pin=new, so both paths
        // apply the same two checks.
        if (TextUtils.isEmpty(App.getStringPref("pin", "", this))) {
            return;
        }
        if (App.getPinPolicy("pin_digits_min") != null) {
            SetLocalPasswordActivity_.intent(this).withOldPin(App.hasPasswordDigitsConfigured()).fromSettings(false).start();
        }
    }

    /**
     * Handles both loaders by id. For -56 the loader received the downloaded directory response in
     * onCreateLoader; on finishing, the progress dialog closes and the directory screen opens. The
     * loader is then destroyed, because initLoader reuses an existing loader with the same id and
     * would ignore new response args on a later download. For -55 the cursor is bound to the grid.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if(loader.getId() == -56) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                PhoneDirectoryActivity_.intent(this).start();
            } catch (Exception ex) {
                App.reportError("HomeActivity.TESTPOINT", ex, "Error loading phone directory");
                CallHelper.showToast("Error loading phone directory", this);
            }
            getSupportLoaderManager().destroyLoader(-56);
            return;
        }

        // A null cursor leaves the grid showing its current contents.
        if (data == null) {
            return;
        }

        // The first cursor builds the adapter and attaches it; later results are swapped into that
        // same adapter.
        if (componentAdapter == null) {
            componentAdapter = new ComponentsCursorAdapter(this, data, false, componentGrid);
            componentGrid.setAdapter(componentAdapter);
        } else
            componentAdapter.swapCursor(data);
    }

    /**
     * Closes any progress dialog and shows the problem, taking the text from the intent's alert
     * extra when present and a generic message otherwise. If a problem dialog is already visible,
     * its message view is rewritten in place, so repeated failures show the latest text in one
     * dialog.
     */
    private BroadcastReceiver syncProblemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            String problem = "Error occurred during sync";

            if (intent != null && intent.getStringExtra("alert") != null) {
                problem = intent.getStringExtra("alert");
            }

            if (alertDialog != null && alertDialog.isShowing()) {
                TextView alertText = (TextView) alertDialog.findViewById(android.R.id.message);
                alertText.setText(problem);
            } else {
                alertDialog = App.showPositiveDialog(HomeActivity.this, "Alert", problem, null, "Dismiss", null);
            }
        }
    };


    /**
     * Passes every push broadcast to IntentHelper.launchIntent, then re-runs promptLocalPassword
     * when the push carries pin=new, compared case-insensitively.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            IntentHelper.launchIntent(HomeActivity.this, intent);
            if (intent == null) {
                return;
            }

            String pin = intent.getStringExtra("pin");
            if (!TextUtils.isEmpty(pin) && pin.equalsIgnoreCase("new")) {
                promptLocalPassword();
            }
        }
    };

    /**
     * After a reset resync, clears the flag and removes resetting_data from the intent so a later
     * onStart does not wipe the tables again. It then writes back the user saved before the drop
     * and re-checks password expiry and timeout. Every completion reloads presence types and the
     * dashboard.
     */
    private BroadcastReceiver syncCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }

            // re-check if password setting is needed after data re-sync
            if(resetting) {
                resetting = false;
                if (getIntent() != null) {
                    getIntent().removeExtra("resetting_data");
                }
                if (currentUser != null) {
                    try {
                        getHelper().getUserDao().createOrUpdate(currentUser);
                    } catch (SQLException ex) {
                        ex.printStackTrace();
                    }
                }
                checkPassword();
            }
            App.loadPresenceTypes();
            reloadDashboard();
        }
    };

    /**
     * Refreshes the logo when a logoUpdated broadcast arrives while this screen is resumed.
     */
    private BroadcastReceiver logoUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadHospitalLogo();
        }
    };

    /**
     * restartLoader drops any running -55 load and queries the components again, unlike
     * initLoader, which would hand back the existing result. The header and logo are refreshed
     * from the database as well.
     */
    public void reloadDashboard() {
        getSupportLoaderManager().restartLoader(-55, null, this);
        updatePresenceBar();
        loadHospitalLogo();
    }

    /**
     * Looks up the hospital id stored in prefs (0 when unset) in the local database; no row, or a
     * row without a logo, keeps the current image. Any exception is reported instead of thrown,
     * because this runs from initViews, every reload and a broadcast receiver.
     */
    void loadHospitalLogo() {
        try {
            int hospitalId = App.getIntPref("hospital_id", 0, this);
            Hospital hospital = getHelper().getHospitalDao().queryForId(hospitalId);
            if (hospital == null || hospital.logo == null) {
                return;
            }
            loadLogo(hospital);
        }catch(Exception e) {
            Log.e("HomeActivity.TESTPOINT", "Exception loading Logo");
            App.reportError("HomeActivity.TESTPOINT", e, "Error when setting hospital logo");
        }
    }

    /**
     * Builds the full URL from the hospital's logo path and has the image loader display it,
     * caching in memory and on disk so repeated loads after each reload can come from cache.
     */
    void loadLogo(Hospital hospital) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        ImageLoader.getInstance().displayImage(ServerApi.buildUrl(hospital.getLogoPath()), logoView, options);
    }


    /**
     * Does nothing until the support action bar is installed. A positive user id loads that
     * physician from the database; 0 or below means no user, and the header falls back to the app
     * label.
     */
    void updatePresenceBar() {
        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar == null) {
                return;
            }
            actionBar.setTitle("");
            int userId = App.getUserId(this);

            if (userId > 0) {
                Physician physician = getHelper().getPhysicianDao().queryForId(userId);
                updatePresenceHeader(physician);
            } else {
                updatePresenceHeader(null);
            }

        } catch (Exception e) {
            App.reportError("HomeActivity.TESTPOINT", e, "Error showing presence in action bar");
        }
    }

    /**
     * Called once from initViews. A covering physician id above 0 takes priority and shows who
     * covers the user; otherwise an unavailable presence offers to open the presence screen. A
     * user missing from the local database shows nothing.
     */
    void checkCoveringAlert() {
        try {
            int userId = App.getUserId(this);
            Physician user = this.getHelper().getPhysicianDao().queryForId(userId);
            if (user == null) {
                return;
            }
            // If the covering physician is not stored locally, coveringUser is null and
            // showCoveringDialog shows nothing.
            if (user.covering_physician_id > 0) {
                Physician coveringUser = this.getHelper().getPhysicianDao().queryForId(user.covering_physician_id);
                showCoveringDialog(coveringUser);
            } else if(user.getPresence().status.equals(App.presenceUnavailable)) {
                showUnavailableDialog();
            }
        } catch(SQLException e) {
            App.reportError("HomeActivity.TESTPOINT", e, "Error showCoveringAlert");
        }
    }

    void showCoveringDialog(Physician coveringUser) {
        if(coveringUser != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("You are covered By").setMessage(coveringUser.toString()).setNegativeButton("Ok", null);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * The positive button opens the presence screen so the user can change the unavailable status;
     * the negative button just closes the dialog.
     */
    void showUnavailableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.unavailable_alert_title) .setMessage(R.string.unavailable_alert_text)
                .setNegativeButton(R.string.unavailable_alert_cancel_button, null)
                .setPositiveButton(R.string.unavailable_alert_ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PresenceActivity_.intent(HomeActivity.this).start();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Loader -56 needs args carrying the downloaded response, which syncPhoneDirectory always
     * supplies. Every other id, which is only ever -55 here, gets the component loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == -56) {
            // args is non-null on this path only because the single initLoader call for -56 passes
            // a bundle.
            String phoneDirResults = args.getString("response");
            return new PhoneDirectoryLoader(this, phoneDirResults);
        }

        return new HospitalComponentCursorLoader(this);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Shows the settings icon as the home button, handled in onOptionsItemSelected, then fills
     * name, presence photo and location. With no physician only the app label is set, and the
     * photo and location views keep whatever state they had. Tapping the presence area opens the
     * presence screen.
     */
    void updatePresenceHeader(Physician physician) {
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_settings_black);
        }
        if (physician == null) {
            nameView.setText(getPackageManager().getApplicationLabel(getApplicationInfo()));
            return;
        }
        nameView.setText(physician.last_name);
        photoView.setImageBitmap(physician.getPresence().bitmap);
        photoView.setVisibility(View.VISIBLE);

        presenceContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PresenceActivity_.intent(HomeActivity.this).start();
            }
        });

        subtitleView.setVisibility(View.GONE);
        try {
            // The location appears only when the hospital uses locations and the physician has a
            // saved one; otherwise the view is hidden.
            if (App.getBooleanPref("HOSPITAL_HAS_LOCATIONS", false, this) && physician.getSavedLocation() != null) {
                NamedItem location = physician.getSavedLocation();
                locationView.setText(location.getName());
                locationView.setVisibility(View.VISIBLE);
            } else {
                locationView.setVisibility(View.GONE);
            }
        }catch(Exception e) {
            App.reportError("HomeActivity.TESTPOINT", e, "Error showing presence in action bar");
        }
    }

    /**
     * Set from the launching intent's openedFromLauncher extra in onCreate; picks the splash
     * transition in initViews.
     */
    boolean openedFromLauncher = false;

    /**
     * Receives the result of the camera screen started with request code 11 in openCamera. Success
     * must carry an image_result extra holding StoragePaths, which is handed to the contact
     * screen; any other result shows a failure toast.
     */
    @OnActivityResult(11)
    void handleCameraResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || !data.hasExtra("image_result")) {
            Toast.makeText(this, R.string.error_camera_picture_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        StoragePaths paths = (StoragePaths)data.getExtras().getSerializable("image_result");
        MDContactActivity_.intent(this).imagePaths(paths).start();
    }

    /**
     * Picks between a full data reset and the normal path each time the activity becomes visible.
     * With resetting_data set, the current user is saved, the tables are dropped and recreated,
     * the sync markers are rewound and a sync starts. Otherwise passwords are checked, and a sync
     * starts if data was never synced, the user switched or usage is stale.
     */
    @Override
    public void onStart() {
        super.onStart();
        App.setStringPref("prevMessageId", "", getApplicationContext());
        Log.v("HomeActivity.TESTPOINT", "Home onStart");
        if (progressDialog != null) {
            progressDialog.cancel();
        }

        // The extra stays on the intent until syncCompletedReceiver removes it after the resync.
        boolean isResettingData = getIntent().getBooleanExtra("resetting_data", false);
        if (isResettingData) {
            resetting = true;
            new AsyncTask<Void, String, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        // Read before the tables are dropped so the user row can be written back
                        // after the resync. If this fails, currentUser keeps its previous value,
                        // and a null value skips the write-back.
                        currentUser = AuthUtil.getCurrentUser(App.getDatabaseHelper());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    App.getDatabaseHelper().dropTables();
                    App.getDatabaseHelper().createTables();
                    // Rewinds both sync timestamps to the same never-synced value that the normal
                    // path and the directory click compare against.
                    App.setStringPref("last_synced_at", "2000-01-01 00:00:00", HomeActivity.this);
                    App.setStringPref("phone_directory_synced_at", "2000-01-01 00:00:00", HomeActivity.this);
                    App.setStringPref("sync_tables", "{\"Physician\":\"\"}", HomeActivity.this);

                    // publishProgress hands the dialog to the main thread; onPostExecute then
                    // starts the sync, which only happens after the tables have been recreated.
                    publishProgress("Syncing. Please wait.");
                    return null;
                }

                @Override
                protected void onPostExecute(Void v) {
                    App.startSyncService(HomeActivity.this);
                }

                @Override
                protected void onProgressUpdate(String... msg) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }

                    // Skips the dialog when the activity is closing; a BadTokenException from a
                    // window that is already gone is still caught and logged below.
                    if (isFinishing()) {return;}

                    try {
                        progressDialog = ProgressDialog.show(HomeActivity.this, "", "Re-syncing please wait..");
                    } catch (WindowManager.BadTokenException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().log("Home Re-sync progressDialog failed: " + e.getLocalizedMessage());
                    }

                }
            }.execute();
        } else {
            checkPassword();
            // The never-synced placeholder timestamp marks a device with no data yet. That dialog
            // cannot be cancelled by the user and closes when a sync receiver fires or on pause.
            if (App.getStringPref("last_synced_at", "2000-01-01 00:00:00", this).equals("2000-01-01 00:00:00")) {
                progressDialog = ProgressDialog.show(this, "Please wait", "Initial syncing. Please wait, this may take a while.");
                App.startSyncService(this);
            } else if(App.getBooleanPref("USER_SWITCHED", false, this)) {
                progressDialog = ProgressDialog.show(this, "Please wait", "Getting user private data.");
                App.startSyncService(this);
            } else if(App.isAppUsageStale(this)) {
                App.startSyncService(this);
            }
        }
    }

    /**
     * An expired password takes priority and opens the set-password screen. Otherwise an exceeded
     * timeout marks last use as suspended and asks for the password.
     */
    private void checkPassword() {
        if(App.isPasswordExpired(this)) {
            SetPasswordActivity_.intentBuilder(this).start();
        } else if(App.isPasswordTimeoutExceeded(this)) {
            App.lastUsedSuspended = true;
            EnterPasswordActivity_.intentBuilder(this).start();
        }
    }

    /**
     * Clears the previous-message marker and removes all of this app's notifications whenever the
     * dashboard leaves the screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        App.setStringPref("prevMessageId", "", getApplicationContext());
        NotificationManager manager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }

    /**
     * Fetches the helper from OpenHelperManager on first use; the single release in onDestroy
     * pairs with that fetch, so callers use the helper without releasing it.
     */
    public DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    /**
     * Releases the helper only if getHelper obtained one, and clears the field so no second
     * release happens.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    /**
     * Reads name, type, id, badge and config from the clicked row, clears the badge on the server
     * when it is non-empty, and logs a breadcrumb and an analytics event named from the type's
     * slug. It then switches on the exact type string; a type with no case does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // componentAdapter exists once the first cursor has arrived, and the grid can only be
        // clicked after that.
        Cursor cursor = componentAdapter.getCursor();
        if (cursor == null) {
            return;
        }

        // A position outside the cursor's rows makes moveToPosition return false, and the click is
        // ignored.
        if (!cursor.moveToPosition(position)) {
            return;
        }

        String componentName = cursor.getString(cursor.getColumnIndex("name"));
        String componentType = cursor.getString(cursor.getColumnIndex("type"));
        int componentId = cursor.getInt(cursor.getColumnIndex("_id"));
        String componentBadge = cursor.getString(cursor.getColumnIndex("badge"));
        String componentConfig = cursor.getString(cursor.getColumnIndex("config"));

        if (!TextUtils.isEmpty(componentBadge)) {
            resetBadge(componentId);
        }

        App.saveBreadcrumb(componentName + " component clicked on dashboard", HomeActivity.this);

        Bundle bundle = new Bundle();
        bundle.putString("component_name", componentName);
        AnalyticsUtil.logEventWithParams(LinkActions.toSlug(componentType), bundle);

        switch (componentType) {
            case "Hospital Directory":
                // The never-synced timestamp means the directory was never downloaded, so the user
                // confirms a download first; otherwise the stored directory opens directly.
                String syncTime = App.getStringPref("phone_directory_synced_at", "2000-01-01 00:00:00", HomeActivity.this);
                if (syncTime.equals("2000-01-01 00:00:00")) {
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(HomeActivity.this);
                    builder.setTitle("Load phone directory?").setMessage("Phone directory has to be downloaded from server. This may take some time. Download now?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            syncPhoneDirectory();
                        }
                    })
                    .setNegativeButton("No", null);
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    PhoneDirectoryActivity_.intent(HomeActivity.this).start();
                }
                break;
            case "News":
                NewsActivity_.intentBuilder(HomeActivity.this).start();
                break;
            case "Referral":
                ConsultPickerActivity_.intent(this).title(Consult.getReferralComponentTitle()).referral(true).componentId(componentId).start();
                break;
            case "Physician directory":
                ConsultPickerActivity_.intent(this).physicianDirectory(true).componentId(componentId).title(componentName).start();
                break;
            case "IT Connect":
                ITHelpActivity_.intent(this).start();
                break;
            case "H911":
                H911Activity_.intent(this).start();
                break;
            case "Phone":
                PhonecallsActivity_.intent(this).start();
                break;
            case "On-call":
                OnCallActivity_.createIntentBuilder(this).start();
                break;
            case "Consult":
                ConsultPickerActivity_.intent(this).title(Consult.getConsultComponentTitle()).componentId(componentId).start(); break;
            case "Consult2":
                ConsultPickerActivity_.intent(this).title(componentName).componentId(componentId).consult2(true).start();
                break;
            case "Secure Text":
                openSecureTextForComponent(componentId);
                break;
            case "CEO Connect":
                // The configured administrator gets the CEO Connect inbox. Anyone else gets the
                // compose screen when no CEO Connect message with the administrator exists, or the
                // message log when at least one does. A missing hospital, an administrator id of 0
                // or a missing administrator record each show a toast instead.
                try {
                    Hospital hospital = App.getHospital(getHelper());
                    if (hospital != null) {
                        if (hospital.ceo_connect_administrator_id != 0) {
                            Physician physician = getHelper().getPhysicianDao().queryForId(hospital.ceo_connect_administrator_id);
                            if (physician != null) {
                                if(physician.id == App.getUserId(HomeActivity.this)) {
                                    SecureTextActivity_.intent(HomeActivity.this).ceoConnect(true).start();
                                } else {
                                    boolean hasMessages = false;
                                    QueryBuilder<PrivateMessage, Integer> pmb = getHelper().getPrivateMessageDao().queryBuilder();
                                    Where<PrivateMessage, Integer> where = pmb.where();
                                    // setCountOf makes the prepared query return a row count. The
                                    // where clause matches CEO Connect messages whose sender or
                                    // receiver is the administrator.
                                    pmb.setCountOf(true);
                                    where.and(
                                        where.eq("is_ceo_connect", true),
                                        where.or(
                                            where.eq("sender_id", physician.id),
                                            where.eq("receiver_id", physician.id)
                                        )
                                    );

                                    hasMessages = getHelper().getPrivateMessageDao().countOf(pmb.prepare()) > 0;
                                    if(!hasMessages)
                                        MDContactActivity_.intent(this).physicianId(physician.id).ceoConnect(true).start();
                                    else
                                        MessageLogActivity_.intent(this).physicianId(physician.id).ceoConnect(true).start();
                                }

                            } else {
                                CallHelper.showToast("No Ceo Connect Admin", HomeActivity.this);
                            }
                        } else {
                            CallHelper.showToast("CEO Connect Administrator has not been set yet. Try again later.", HomeActivity.this);
                        }
                    } else {
                        CallHelper.showToast("An error occurred.", HomeActivity.this);
                    }
                } catch (SQLException e) {
                    App.reportError("HomeActivity.TESTPOINT", e, "Error when clicked on CEO Connect");
                    e.printStackTrace();
                }
                break;
            case "Schedule Procedure":
                SchedulingDepartmentActivity_.intentBuilder(HomeActivity.this).start();
                break;
            case "Alerts":
                AlertsActivity_.intent(HomeActivity.this).start();
                break;
            case "Events":
                EventsActivity_.intentBuilder(HomeActivity.this).start();
                break;
            case "Feed":
                // The config is JSON. For example, {"board_id":7,"new_posts_allowed":1} opens
                // board 7 with new posts allowed, and any other new_posts_allowed value disallows
                // them. An empty config, a board_id of 0 or unparseable JSON opens the general
                // engagement screen.
                try {
                    int boardId = 0;
                    int newPostsAllowed = 0;
                    if (!TextUtils.isEmpty(componentConfig)) {
                        JSONObject configObj = new JSONObject(componentConfig);
                        boardId = configObj.optInt("board_id");
                        newPostsAllowed = configObj.optInt("new_posts_allowed", 0);
                    }
                    if (boardId > 0) {
                        BoardComponentActivity_.builder(this).withTitle(componentName).withBoardId(boardId).withNewPostsAllowed(newPostsAllowed == 1).start();
                    } else {
                        EngagementActivity_.createBuilder(HomeActivity.this).start();
                    }
                }catch (JSONException e) {
                    App.reportError("HomeActivity.TESTPOINT", e, "Error fetching options for component");
                    EngagementActivity_.createBuilder(HomeActivity.this).start();
                }

                break;
            case "Patients":
                PatientsActivity_.intentBuilder(HomeActivity.this).start();
                break;
            case "Bed Management":
                RoomsActivity_.intentBuilder(HomeActivity.this).start();
                break;
            case "Link/Phone Menu":
                // No menu items does nothing, more than one opens the menu list, and a single item
                // is acted on directly according to its value.
                try {
                    List<HospitalComponentMenuItem> items = getHelper().getHospitalComponentMenuItemDao().queryBuilder().where()
                    .eq("hospital_component_id", componentId).query();
                    if(items.size() == 0) {
                        break;
                    } else if(items.size() > 1) {
                        LinkPhoneMenuActivity_.intent(HomeActivity.this).componentId(componentId).start();
                        break;
                    } else {
                        String value = items.get(0).value;
                        if(value == null) {
                            App.showErrorDialog(HomeActivity.this, "Could not open the link.");
                            break;
                        }
                        // Tested in order: an e-mail address, then a value with a URI scheme,
                        // which opens as a link, then anything else, which is dialled only if it
                        // fits the phone pattern.
                        Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(value);
                        if(matcher.matches()) {
                            // e-mail addresses are left unhandled
                        } else if(Uri.parse(value).getScheme() != null) {
                            LinkActions.openLink(value, this);
                        } else {
                            // Accepts an extension marker followed by optional whitespace and at
                            // least three digits, or three or more digits alone. String.matches
                            // needs the whole value to match, so "555" and "ext 1234" are dialled
                            // but "555-1234" is not.
                            String phoneNumberPattern = "(?:#|ext\\.?|extension|x|;|Ext\\.?)((?:\\s?))?\\d{3,}" + "|\\d{3,}";
                            if(value.matches(phoneNumberPattern)) {
                                CallHelper.placeDirectCall(HomeActivity.this, value);
                            }
                        }
                    }
                }catch(Exception e) {
                    App.reportError("HomeActivity.TESTPOINT", e, "Error opening link");
                }
                break;
            case "Feedback":
                FeedbackActivity_.builder(HomeActivity.this).start();
                break;
            case "Demo":
                DemoComponentActivity_.createBuilder(HomeActivity.this).start();
        }
    }

    //Invoke this function when phone directory isn't already synced
    private void syncPhoneDirectory() {
        // Shows the loading dialog first, then returns early if a directory loader is already
        // running, leaving the dialog for that loader's finish to close. Otherwise it downloads
        // the directory and passes the response text to a new -56 loader through its args bundle;
        // onLoadFinished then opens the directory screen.
        progressDialog = ProgressDialog.show(HomeActivity.this, "Please wait", "Loading phone directory");
        Loader<?>  loader = getSupportLoaderManager().getLoader(-56);
        if(loader != null && loader.isStarted()) {
            return;
        }

        ApiClient client = RetrofitFactory.createApi(ApiClient.class);
        client.loadPhoneDirectory(ServerApi.addCommonParams(null)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                // With no response body, for example on an error status, only the dialog is
                // closed.
                if (response.body() == null) {
                    return;
                }

                try {
                    String responseText = response.body().string();
                    Bundle bundle = new Bundle();
                    bundle.putString("response", responseText);
                    getSupportLoaderManager().initLoader(-56, bundle, HomeActivity.this);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                // Shows the network error text as a toast after closing the dialog.
                CallHelper.showToast(t.getLocalizedMessage(), getApplicationContext());
                t.printStackTrace();
            }
        });
    }

    /**
     * Picks the Secure Text entry point from the component's menu items: a "camera" item opens the
     * camera, otherwise a "physician" item opens patient results, otherwise the secure text inbox
     * opens. A database error also falls back to the inbox.
     */
    private void openSecureTextForComponent(int componentId) {
        try {
            QueryBuilder<HospitalComponentMenuItem, Integer> menuBuilder = getHelper().getHospitalComponentMenuItemDao().queryBuilder();
            menuBuilder.where().eq("hospital_component_id", componentId).and().eq("name", "camera");
            int itemCount = menuBuilder.query().size();
            if (itemCount > 0) {
                openCamera();
            } else {
                // reset clears the first where clause so the second lookup tests only the
                // "physician" name.
                menuBuilder.reset();
                menuBuilder.where().eq("hospital_component_id", componentId).and().eq("name", "physician").query();
                itemCount = menuBuilder.query().size();
                if (itemCount > 0) {
                    PatientResultsActivity_.intentBuilder(this).withCompId(componentId).start();
                    return;
                }
                SecureTextActivity_.intent(this).ceoConnect(false).start();
            }
        } catch (SQLException e) {
            SecureTextActivity_.intent(this).ceoConnect(false).start();
        }
    }

    /**
     * Request code 11 sends the camera result to handleCameraResult; a device with no camera only
     * shows a toast.
     */
    private void openCamera() {
        if (Camera.getNumberOfCameras() > 0) {
            CameraActivity_.builder(this).startForResult(11);
        } else {
            CallHelper.showToast("No camera found on this device", this);
        }
    }

    /**
     * Asks the server to clear the component's badge. Only a response with a body clears the badge
     * on the local row and reloads the grid; failures are reported and the local badge stays.
     */
    private void resetBadge(final int componentId) {
        ApiClient apiClient = RetrofitFactory.createIfV2Api(ApiClient.class);
        apiClient.resetBadgeForComponent(componentId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() == null) return;

                try {
                    HospitalComponent selectedComponent = App.getDatabaseHelper().getHospitalComponentDao().queryForId(componentId);
                    if (selectedComponent != null) {
                        selectedComponent.clearBadge();
                        App.getDatabaseHelper().getHospitalComponentDao().update(selectedComponent);
                        // The reload is skipped once the activity is destroyed. The check runs
                        // only on API 17 and up, the level where isDestroyed exists.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isDestroyed()) {
                            reloadDashboard();
                        }
                    }
                } catch (SQLException e) {
                    App.reportError("HomeActivity.TESTPOINT", e, "Error on reset badge");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                App.reportError("HomeActivity.TESTPOINT", new Exception(t.getLocalizedMessage()), "Error on reset badge");
            }
        });
    }
}
