/*
 * Shows a four-digit PIN screen that verifies a user in one of three modes taken from the
 * loginMode extra: a newly signed-in user described by JSON in extraJson, a stored user picked by
 * userId, or the current user after a timeout. setupPinScreen runs once the views are bound. It
 * parses the JSON, loads the remaining attempts and shows the name and avatar, or resets the app
 * and returns to login when there is no one to verify. Each finished PIN goes to checkPin, which
 * either calls completeLogin or counts down attemptsLeft through onWrongPin. At zero, a stored
 * user is removed in the background by PinFailureTask and an access-denied dialog leads back to
 * login. In timeout mode a fingerprint dialog can also complete the login through onSuccess, and
 * the activity lazily holds an ORMLite helper that it releases in onDestroy.
 */
package com.rennotia.practiceunite;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.model.Hospital;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.model.User;
import com.rennotia.practiceunite.orm.DatabaseHelper;
import com.rennotia.practiceunite.util.AuthUtil;
import com.rennotia.practiceunite.util.AuthUtil.UserRemovalTask;
import com.rennotia.practiceunite.util.AuthUtil.UserRemovalTask.RemoveUserRequest;
import com.rennotia.practiceunite.util.AuthUtil.UserRemovalTask.TaskRequest;
import com.rennotia.practiceunite.util.FingerprintDialogFragment;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the fingerprint listener so the fingerprint dialog can report success, cancel and
 * unavailability back to this screen.
 */
@EActivity(R.layout.activity_enter_password)
public class EnterPasswordActivity2 extends AppCompatActivity implements  FingerprintDialogFragment.FingerprintListener {
    @ViewById
    TextView nameText;

    @ViewById
    TextView attemptsText;

    @ViewById
    PinLockView pinLockView;

    @ViewById
    IndicatorDots indicatorDots;

    @ViewById
    Toolbar toolbar;

    @ViewById
    ImageView avatarView;

    @ViewById
    TextView infoText;

    /**
     * Falls back to the timeout case when no extra is given; every switch below branches on it,
     * and it also decides what Back does and whether the options menu appears.
     */
    @Extra("loginMode")
    LoginMode loginMode = LoginMode.LOGIN_TIMEOUT;


    /**
     * Set for two seconds after the first Back press in timeout mode; a second press inside that
     * window sends the user to the home screen.
     */
    boolean exitPending;

    Dao<Physician, Integer> physicianDao;

    private FingerprintDialogFragment fingerprintDialog;

    /**
     * Raw JSON for the newly signed-in user, parsed into newUserJson in setupPinScreen; its "user"
     * object supplies the PIN, name and avatar in new-user mode.
     */
    String extraJson;

    JSONObject newUserJson;

    ProgressDialog progressDialog;

    Dao<User, Integer> userDao;

    /**
     * Id of the stored user to verify in existing-user mode; 0 means none was passed, which makes
     * setupPinScreen reset the app.
     */
    @Extra
    int userId;


    /**
     * Acquired on first use by getDatabaseHelper and released in onDestroy; null while not held.
     */
    public DatabaseHelper databaseHelper = null;
    /**
     * Used as is for new users and when the stored count can't be read; otherwise setupPinScreen
     * replaces it with the user's saved count, and reaching 0 in onWrongPin locks the user out.
     */
    private int attemptsLeft = 3;

    enum LoginMode {
        LOGIN_NEW_USER,        // switch user to newly logged in user
        LOGIN_EXISTING_USER,   // switch to another user on the device
        LOGIN_TIMEOUT,         // app timed out user.
    }

    /**
     * Removes a locked-out user in the background, showing a blocking progress dialog while it
     * runs and the access-denied dialog when it finishes.
     */
    private class PinFailureTask extends UserRemovalTask {
        public PinFailureTask(Context context) {
            super(context);
        }

        @Override
        protected void onTaskDone() {
            if (EnterPasswordActivity2.this.progressDialog != null && EnterPasswordActivity2.this.progressDialog.isShowing()) {
                EnterPasswordActivity2.this.progressDialog.dismiss();
            }
            // No dialog is shown when the activity is already going away.
            if (!EnterPasswordActivity2.this.isFinishing()) {
                EnterPasswordActivity2.this.showAccessDenied();
            }
        }

        @Override
        protected void onTaskStarted() {
            // Kept in the outer field so onTaskDone and dismissDialogs can close it.
            EnterPasswordActivity2.this.progressDialog = ProgressDialog.show(this.context, "", "Please wait");
        }
    }


    /**
     * Called from onPause so the progress and fingerprint dialogs don't stay over a hidden screen;
     * it does nothing once the activity is finishing, and onResume shows the fingerprint dialog
     * again.
     */
    private void dismissDialogs() {
        if (isFinishing()) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        if (fingerprintDialog != null) {
            fingerprintDialog.dismiss();
        }
    }


    /**
     * Looks up the user chosen by the userId extra through the DAO; ORMLite returns null when no
     * row has that id.
     */
    private User currentUser() throws SQLException {

        return (User) getDatabaseHelper().getUserDao().queryForId( userId);
    }

    /**
     * Runs on every completed four-digit entry. Stored users hold a SHA-1 hash, so the entry is
     * hashed before comparing; in new-user mode it is compared with the JSON "pin" string as is.
     * Any exception is reported and shown in an error dialog without using up an attempt.
     */
    private void checkPin(String pin)
    {
        try {
            boolean match = false;
            switch (loginMode)
            {
                case LOGIN_NEW_USER:
                {
                    match = newUserJson.getJSONObject("user").getString("pin").equals(pin);
                }
                break;
                case LOGIN_EXISTING_USER:{
                    User user = currentUser();
                    match = user.getPin().equals(App.sha1Hash(pin));
                }
                break;
                case LOGIN_TIMEOUT:{
                    User user = AuthUtil.getCurrentUser(getDatabaseHelper());
                    if(user == null)
                        throw new Exception("Unable to determine user");
                    match = user.getPin().equals( App.sha1Hash(pin));
                    break;
                }
            }

            if(match)
                completeLogin();
            else{
                // Saves the reduced count so attempts survive a restart. Example: with 3 left a
                // miss stores 2; with 1 left, 1-1 is 0, nothing is stored and onWrongPin locks the
                // user out instead. New users have no stored record to update.
                if(loginMode != LoginMode.LOGIN_NEW_USER && attemptsLeft-1>0)
                {
                    try{
                        User u;
                        if(loginMode == LoginMode.LOGIN_TIMEOUT)
                            u = AuthUtil.getCurrentUser(App.getDatabaseHelper());
                        else
                            u = currentUser();
                        u.setPasswordAttemptsLeft(attemptsLeft-1);
                        getDatabaseHelper().getUserDao().update(u);
                    }catch(Exception e){
                        App.reportError("EnterPasswordActivity", e, "Error getting attempts left from current user. Using default.");
                    }
                }
                // Runs even when saving the count failed, so the on-screen counter still goes
                // down.
                onWrongPin();
            }
        } catch (Exception e) {
            App.reportError("EnterPasswordActivity", e, "Error processing user in enter pin");
            App.showErrorDialog(EnterPasswordActivity2.this, "Error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Finishes a successful PIN or fingerprint check. New and existing users become the active
     * user and Home opens in a fresh task that clears this screen; after a timeout the stored
     * attempts are reset and this activity simply finishes, showing the screen beneath it.
     */
    private void completeLogin()
    {
        CallHelper.hideKeyboard(EnterPasswordActivity2.this);

        try {
            switch (loginMode) {
                case LOGIN_NEW_USER: {
                    AuthUtil.loginFromJson(newUserJson.getJSONObject("user"),getDatabaseHelper());
                    HomeActivity_.intent(EnterPasswordActivity2.this).flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).start();
                }
                break;
                case LOGIN_EXISTING_USER: {
                    AuthUtil.completeUserSwitch(currentUser(),getDatabaseHelper());
                    HomeActivity_.intent(EnterPasswordActivity2.this).flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).start();
                }
                break;
                case LOGIN_TIMEOUT: {
                    AuthUtil.resetPinAttempts(AuthUtil.getCurrentUser(getDatabaseHelper()),getDatabaseHelper());
                    finish();
                }
                break;
            }
        } catch (Exception e) {
            App.showErrorDialog(EnterPasswordActivity2.this,"Error");
            App.reportError("EnterPasswordActivity", e, "Error completing login in nextStep");
        }
    }


    /**
     * In new-user mode only this screen closes; the other modes start LoginActivity, clearing any
     * activities above it in the task, then finish.
     */
    private void goToLogin() {
        switch (loginMode) {
            case LOGIN_NEW_USER: {
                finish();
                break;
            }
            case LOGIN_EXISTING_USER:
            case LOGIN_TIMEOUT: {
                Intent i = new Intent(EnterPasswordActivity2.this, LoginActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();

                break;
            }
        }

    }

    /**
     * The dialog is made not cancelable, so its Ok button, which calls goToLogin, is the only way
     * to leave it.
     */
    private void showAccessDenied() {
        App.showPositiveDialog(this, "Access Denied", "You've entered an invalid pin 3 times in a row. You will now be logged out and will not receive any notifications. Please contact Support at 1-800-555-0100 to reset your pin.", "Ok", "", new App.PositiveClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                EnterPasswordActivity2.this.goToLogin();
            }
        }).setCancelable(false);
    }


    /**
     * Lowers the local counter and shows it. At 0 a new user only sees access denied, while a
     * stored user is removed through PinFailureTask, which then shows access denied, and is logged
     * out remotely; a timed-out user is also logged out locally first. Otherwise an error dialog
     * is shown and the dots are cleared for another try.
     */
    private void onWrongPin() {
        attemptsLeft--;
        attemptsText.setText(String.format(getString(R.string.attempts_left), attemptsLeft));
        attemptsText.setVisibility(View.VISIBLE);
        if (attemptsLeft == 0) {
            CallHelper.hideKeyboard(EnterPasswordActivity2.this);
            switch (loginMode) {
                case LOGIN_NEW_USER: {
                    showAccessDenied();
                    break;
                }
                case LOGIN_EXISTING_USER: {
                    new PinFailureTask(this).execute(new TaskRequest[]{new RemoveUserRequest(userId)});
                    App.logoutRemotely("pin_failure");
                    break;
                }
                case LOGIN_TIMEOUT: {
                    try {
                        // Read before logging out so its id can still be passed to the removal
                        // request.
                        User u = AuthUtil.getCurrentUser(getDatabaseHelper());
                        AuthUtil.logout(getDatabaseHelper());
                        new PinFailureTask(this).execute(new TaskRequest[]{new RemoveUserRequest(u.id)});
                        App.logoutRemotely("pin_failure");
                    } catch (Exception e) {
                        App.showErrorDialog(this, "Error: " + e.getLocalizedMessage());
                        App.reportError("EnterPasswordActivity", e, "Error on reset current user when no attempts left");
                    }

                    break;
                }
            }
        } else {
            App.showErrorDialog(EnterPasswordActivity2.this, "Invalid PIN entered");
            pinLockView.resetPinLockView();
        }
    }

    /**
     * Fingerprint success skips the PIN and completes the login the same way a matching PIN does.
     */
    @Override
    public void onSuccess() {
        if (fingerprintDialog != null) {
            fingerprintDialog.dismiss();
        }
        completeLogin();
    }




    @Override
    public void onCancel() {
        if (fingerprintDialog != null) {
            fingerprintDialog.dismiss();
        }
    }


    @Override
    public void showError(String error) {
    }


    /**
     * Outside timeout mode Back goes through goToLogin. In timeout mode the first press arms
     * exitPending and shows a toast; a second press within 2000 ms opens the launcher home screen
     * without finishing this activity.
     */
    @Override
    public void onBackPressed() {
        if (loginMode != LoginMode.LOGIN_TIMEOUT) {
            goToLogin();
        } else if (this.exitPending) {
            Intent k = new Intent("android.intent.action.MAIN");
            k.addCategory("android.intent.category.HOME");
            k.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(k);

            return;
        } else {
            this.exitPending = true;
            Toast.makeText(this, "Please click BACK again to exit PracticeUnite", Toast.LENGTH_SHORT).show();
            // Clears the flag after two seconds so a later single press starts over.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EnterPasswordActivity2.this.exitPending = false;
                }
            }, 2000);
        }
    }


    @Override
    public Context getContext() {
        return this;
    }


    /**
     * FLAG_SECURE blocks screenshots and hides the window contents in the recent-apps list
     * whenever the app setting turns it on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(App.isScreenshotSecurityEnabled())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }


    /**
     * The menu appears only in timeout mode; returning false keeps it hidden in the other modes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (loginMode != LoginMode.LOGIN_TIMEOUT) {
            return false;
        }
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_enter_password, menu);
        return true;
    }



    @Override
    protected void onPause() {
        super.onPause();
        dismissDialogs();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Shows again the fingerprint prompt that dismissDialogs closed in onPause.
        if (fingerprintDialog != null && fingerprintDialog.isDismissed()) {
            fingerprintDialog.show(getFragmentManager(), "fingerprint_auth_dialog");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }


    /**
     * Acquires the helper from OpenHelperManager at most once per activity, so the single release
     * in onDestroy balances it.
     */
    public DatabaseHelper getDatabaseHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }


    @Override
    public void onUnavailable() {
        //Ignore:authenticate with PIN
    }

    /**
     * New and existing users go back to login without logging out. In timeout mode the user must
     * confirm first, and then the local session is cleared before login opens.
     */
    @Click
    void onLogoutRequested(){
        switch (loginMode) {
            case LOGIN_NEW_USER:
            case LOGIN_EXISTING_USER: {
                goToLogin();
                break;
            }
            case LOGIN_TIMEOUT: {
                App.showPositiveDialog(this, "Are you sure?", "Are you sure you want to logout? You will not receive any messages/notifications.", "OK", "CANCEL", new App.PositiveClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            AuthUtil.logout(getDatabaseHelper());
                            goToLogin();
                        } catch (Exception e) {
                            App.showErrorToast("Error", EnterPasswordActivity2.this);
                            App.reportError("EnterPasswordActivity", e, "Error when logout button pressed in enter pin");
                        }
                    }
                });
                break;
            }
        }
    }

    /**
     * Sets up the pad so that a completed entry calls checkPin, then checks that the mode has
     * someone to verify: a stored app user id for timeout, parsed JSON for a new user, and a
     * non-zero userId for an existing user. If there is none, the app is reset and login is shown.
     */
    @AfterViews
    void setupPinScreen()
    {
        setSupportActionBar(toolbar);
        pinLockView.setPinLength(4);
        indicatorDots.setPinLength(4);
        pinLockView.attachIndicatorDots(indicatorDots);
        pinLockView.setPinLockListener(new PinLockListener() {
            @Override
            public void onComplete(String pin) {
                checkPin(pin);
            }

            @Override
            public void onEmpty() {

            }

            @Override
            public void onPinChange(int pinLength, String intermediatePin) {

            }
        });
        if (extraJson != null) {
            try {
                newUserJson = new JSONObject(extraJson);
            } catch (JSONException e) {
                App.reportError("EnterPasswordActivity", e, "Unable to parse json from extras");
            }
        }
        // no user to verify: reset the app and return to login
        if ((loginMode == LoginMode.LOGIN_TIMEOUT && App.getUserId(this) == 0) || (loginMode == LoginMode.LOGIN_NEW_USER && newUserJson == null) || (loginMode == LoginMode.LOGIN_EXISTING_USER && userId == 0)) {
            try {
                AuthUtil.resetApp(this,getDatabaseHelper());
            } catch (Exception ignored) {
            }
            finish();
            goToLogin();
        } else {
            try {
                // New users keep the default of 3; stored users resume from their saved count, and
                // if reading it fails the default stays.
                if (loginMode != LoginMode.LOGIN_NEW_USER) {
                    User u;
                    if (loginMode == LoginMode.LOGIN_TIMEOUT)
                        u = AuthUtil.getCurrentUser(App.getDatabaseHelper());
                    else
                        u = currentUser();

                    attemptsLeft = u.getPasswordAttemptsLeft();
                }
            } catch (Exception e) {
                App.reportError("EnterPasswordActivity", e, "Error getting attempts left from current user. Using default.");
            }
            attemptsText.setText(String.format(getString(R.string.attempts_left), attemptsLeft));
            infoText.setText(App.getStringPref("pin_screen_info_text", "", this));
            try {
                if (loginMode == LoginMode.LOGIN_NEW_USER) {
                    Physician p = new Physician(newUserJson.getJSONObject("user"));
                    nameText.setText(p.toString());
                    avatarView.setImageBitmap(p.getPresence().bitmap);
                } else if (loginMode == LoginMode.LOGIN_TIMEOUT) {
                    User user = AuthUtil.getCurrentUser(getDatabaseHelper());
                    nameText.setText(user != null ? user.getPhysician().toString() : null);
                    avatarView.setImageBitmap(user != null ? user.getPhysician().getPresence().bitmap : null);
                    // A fingerprint prompt is offered only in timeout mode and only when the
                    // device supports it; if it fails the error is reported and the PIN pad stays
                    // usable.
                    try {
                        if (fingerprintDialog == null && FingerprintDialogFragment.isFingerprintAvailable(this)) {
                            fingerprintDialog = new FingerprintDialogFragment(this);
                            fingerprintDialog.show(getFragmentManager(), "fingerprint_auth_dialog");
                        }
                    } catch (Exception e) {
                        App.reportError("EnterPasswordActivity", e, "Fingerprint check fail");
                    }
                } else if (loginMode == LoginMode.LOGIN_EXISTING_USER) {
                    nameText.setText(currentUser().getPhysician().toString());
                    avatarView.setImageBitmap(currentUser().getPhysician().getPresence().bitmap);
                } else {
                    try {
                        AuthUtil.resetApp(this,getDatabaseHelper());
                    } catch (Exception ignored) {
                    }
                    finish();
                    goToLogin();
                }
            } catch (Exception e) {
                App.reportError("EnterPasswordActivity", e, getString(R.string.error_on_enter_pin));
                try {
                    AuthUtil.resetApp(this,getDatabaseHelper());
                } catch (Exception ignored) {
                }
                finish();
                goToLogin();
            }
        }
    }

    /**
     * Opens the access-request flow for the hospital whose id is stored in the "hospital_id"
     * preference, using 0 when it is unset, and closes this screen. Any failure is reported and
     * shown as a toast, and the screen stays open.
     */
    @Click
    void onResetPinClicked()
    {
        try{
            Physician physician = null;
            switch (loginMode) {
                case LOGIN_NEW_USER: {
                    physician = new Physician(newUserJson.getJSONObject("user"));
                }
                break;
                case LOGIN_EXISTING_USER:{
                    User u = userDao.queryForId( userId);
                    physician = u.getPhysician();
                }
                break;
                case LOGIN_TIMEOUT: {
                    User u = AuthUtil.getCurrentUser(getDatabaseHelper());
                    physician = u.getPhysician();
                }
                break;
            }
            RequestAccessFlowActivity_.intent(this).hospital((Hospital)getDatabaseHelper().getHospitalDao().queryForId(App.getIntPref( "hospital_id", 0,this))).start();
            finish();
        }catch(Exception e)
        {
            App.reportError("EnterPasswordActivity", e, "Error when reset pin clicked");
            App.showErrorToast("Error",EnterPasswordActivity2.this);
        }


    }

}
