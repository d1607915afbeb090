/*
 * Shows a PIN pad that unlocks the app in one of three modes: a new user described by a JSON
 * extra, an existing stored user chosen by id, or re-entry after a timeout for the current user.
 * initView checks that the mode has the input it needs, sets the PIN length from preferences, and
 * loads the user's name, avatar and stored attempts left; in timeout mode it may also offer
 * fingerprint unlock. A completed PIN is hashed and compared with the stored hash. Success leads
 * to completeLogin, while failure lowers the attempts counter, which is also saved on the stored
 * user. When the attempts reach zero, a background task removes the user and a lock-out dialog
 * sends them back to login.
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
import com.rennotia.practiceunite.util.FingerprintDialogFragment;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.ormlite.annotations.OrmLiteDao;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_enter_pin)
public class EnterPasswordActivity extends AppCompatActivity implements FingerprintDialogFragment.FingerprintListener {

    enum LoginMode {
        LOGIN_NEW_USER, LOGIN_EXISTING_USER, LOGIN_TIMEOUT
    }

    /**
     * Defaults to timeout mode when the launching intent supplies no mode.
     */
    @Extra
    LoginMode mode = LoginMode.LOGIN_TIMEOUT;
    /**
     * Local count of tries left; initView replaces it with the stored user's value except in
     * new-user mode, where the default of three is used.
     */
    private int attemptsLeft = 3;

	@Extra
    int userId;
	@Extra
    String userJsonExtra;
	/**
	 * Parsed from userJsonExtra in initView; new-user mode needs it for the name, the avatar and
	 * the login itself.
	 */
	JSONObject userJson;
	ProgressDialog progressDialog;
    /**
     * True for two seconds after a first back press in timeout mode; a second press within that
     * window goes to the home screen.
     */
    boolean exitPending;

	@ViewById
	TextView instructionText, userNameText, attemptsText, infoText;
    @ViewById
    PinLockView pinLockView;
	@ViewById
	IndicatorDots indicatorDots;
    @ViewById
    Toolbar toolbar;
    @ViewById
    ImageView avatar;

	@OrmLiteDao(helper = DatabaseHelper.class)
	Dao<Physician, Integer> physicianDao;
	@OrmLiteDao(helper = DatabaseHelper.class)
	Dao<User, Integer> userDao;
    
    public DatabaseHelper databaseHelper = null;
    /**
     * Gets the ORMLite helper lazily; onDestroy releases it only if this method obtained one.
     */
    public DatabaseHelper getDatabaseHelper() {
        if( databaseHelper == null ) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
        return databaseHelper;
    }

    private FingerprintDialogFragment fingerprintDialog;

	private void dismissDialogs() {
		// Does nothing while the activity is finishing.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window's content out of screenshots and the recent-apps preview
        // when the app setting enables it.
        if (App.isScreenshotSecurityEnabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only timeout mode gets the menu with the logout item; the other modes show no menu.
        if (mode != LoginMode.LOGIN_TIMEOUT) {
            return false;
        }

        getMenuInflater().inflate(R.menu.activity_enter_password, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sets the app-wide locked flag each time this screen pauses and closes any open progress
        // or fingerprint dialog.
        App.isLocked = true;
		dismissDialogs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the fingerprint dialog again after onPause dismissed it; the field is non-null
        // only if initView created a dialog in timeout mode.
        if (fingerprintDialog != null) {
            if (fingerprintDialog.isDismissed()) {
                fingerprintDialog.show(getFragmentManager(), "fingerprint_auth_dialog");
            }
        }
    }

    public EnterPasswordActivity() {
	}

    @OptionsItem(R.id.action_logout)
    void onLogoutClicked() {
        // New and switching users just leave, while the timed-out current user must confirm first,
        // after which AuthUtil.logout runs before the move to login.
        switch (mode) {
            case LOGIN_NEW_USER:
            case LOGIN_EXISTING_USER:
                goToLogin();
                break;

            case LOGIN_TIMEOUT:
                App.showPositiveDialog(this,
                        "Are you sure?",
                        "Are you sure you want to logout? You will not receive any messages/notifications.", "OK",
                        "CANCEL", new App.PositiveClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    AuthUtil.logout(getDatabaseHelper());
                                    goToLogin();
                                } catch (Exception e) {
                                    App.showErrorToast("Error", EnterPasswordActivity.this);
                                    App.reportError("EnterPasswordActivity", e, "Error when logout button pressed in enter pin");
                                }
                            }
                        });
                break;
        }
    }

    /* called when the user forgot the pin */
    @Click
    void buttonForgotPassword() {
        // go to access request page
        try {
            // Any failure here, such as a missing JSON field in new-user mode or a missing stored
            // user, is reported and shown as an error toast, and the screen stays open.
            Physician physician = null;
            switch (mode) {
                case LOGIN_NEW_USER:
                    physician = new Physician(userJson.getJSONObject("user"));
                    break;
                case LOGIN_EXISTING_USER:
                    physician = userDao.queryForId(userId).getPhysician();
                    break;
                case LOGIN_TIMEOUT:
                    physician = AuthUtil.getCurrentUser(getDatabaseHelper()).getPhysician();
                    break;
            }
            // Opens the access-request flow for the hospital whose id is stored under hospital_id
            // (default 0), then closes this screen.
            RequestAccessFlowActivity_.intent(this)
                    .hospital((Hospital) getDatabaseHelper().getHospitalDao().queryForId(App.getIntPref("hospital_id", 0, this)))
                    .start();
            finish();
        } catch (Exception e) {
            App.reportError("EnterPasswordActivity", e, "Error when reset pin clicked");
            App.showErrorToast("Error", this);
        }
    }

    @AfterViews
    void initView() {
        setSupportActionBar(toolbar);

        instructionText.setText(R.string.set_password_enter_text);

        // Fill PinLockView properties
        int mPinLength = App.getIntPref("passwordDigits", -1, App.getAppContext());
        // A negative length means no PIN length is stored, so the pad stays unconfigured and the
        // rest of initView does not run.
        if (mPinLength < 0) {
            return;
        }

        pinLockView.setPinLength(mPinLength);
        // The dots get the same length as the pad, so they fill one per digit entered.
        indicatorDots.setPinLength(mPinLength);
        pinLockView.attachIndicatorDots(indicatorDots);
        pinLockView.setPinLockListener(new PinLockListener() {
            @Override
            public void onComplete(String pin) {
                // The library calls onComplete once the configured number of digits has been
                // entered.
                verifyPin(pin);
            }

            @Override
            public void onPinChange(int intKeyCode, String key) {
            }

            @Override
            public void onEmpty() {

            }
        });

        if (userJsonExtra != null) {
            try {
                userJson = new JSONObject(userJsonExtra);
            } catch (JSONException e) {
                App.reportError("EnterPasswordActivity", e, "Unable to parse json from extras");
            }
        }

        // Each mode needs its own input: a logged-in user id for timeout, parsed JSON for a new
        // user, or a non-zero userId extra for an existing user. If that input is absent, the app
        // is reset and the user is sent to login. Reset errors are ignored so the exit still
        // happens.
        if ((mode == LoginMode.LOGIN_TIMEOUT && App.getUserId(this) == 0) || (mode == LoginMode.LOGIN_NEW_USER && userJson == null) || (mode == LoginMode.LOGIN_EXISTING_USER && userId == 0)) {
            try {
                AuthUtil.resetApp(this, getDatabaseHelper());
            } catch (Exception e) {
            }
            finish();
            goToLogin();
            return;
        }

        User current = null;
        try {
            if (mode != LoginMode.LOGIN_NEW_USER) {
                current = mode == LoginMode.LOGIN_TIMEOUT ? AuthUtil.getCurrentUser(App.getDatabaseHelper()) : loadCurrentUser();
                // If this lookup fails, the default of three is kept and the error is only
                // reported.
                attemptsLeft = current.getPasswordAttemptsLeft();
            }
        } catch (Exception e) {
            App.reportError("EnterPasswordActivity", e, "Error getting attempts left from current user. Using default.");
        }
        // attempts_left is a format string; with 3 attempts left, the number 3 is inserted into
        // it.
        attemptsText.setText(String.format(getString(R.string.attempts_left), attemptsLeft));

        infoText.setText(App.getStringPref("pin_screen_info_text", "", this));
        try {
            if (mode == LoginMode.LOGIN_NEW_USER) {
                Physician user = new Physician(userJson.getJSONObject("user"));
                userNameText.setText(user.toString());
                avatar.setImageBitmap(user.getPresence().bitmap);
            } else if (mode == LoginMode.LOGIN_TIMEOUT) {
                User user = AuthUtil.getCurrentUser(getDatabaseHelper());
                userNameText.setText(user != null ? user.getPhysician().toString() : null);
                avatar.setImageBitmap(user != null ? user.getPhysician().getPresence().bitmap : null);
                try {
                    // if already showed or is showing return
                    if (fingerprintDialog == null && FingerprintDialogFragment.isFingerprintAvailable(this)) {
                        fingerprintDialog = new FingerprintDialogFragment(this);
                        fingerprintDialog.show(getFragmentManager(), "fingerprint_auth_dialog");
                    }
                } catch (Exception e) {
                    App.reportError("EnterPasswordActivity", e, "Fingerprint check fail");
                }

            } else if (mode == LoginMode.LOGIN_EXISTING_USER) {
                userNameText.setText(loadCurrentUser().getPhysician().toString());
                avatar.setImageBitmap(loadCurrentUser().getPhysician().getPresence().bitmap);

            } else {
                try {
                    AuthUtil.resetApp(this, getDatabaseHelper());
                } catch (Exception e) {
                }
                finish();
                goToLogin();
                return;
            }
        } catch (Exception ex) {
            App.reportError("EnterPasswordActivity", ex, getString(R.string.error_on_enter_pin));
            try {
                AuthUtil.resetApp(this, getDatabaseHelper());
            } catch (Exception e) {
            }
            finish();
            goToLogin();
        }
    }

    private User loadCurrentUser() throws SQLException {
        return getDatabaseHelper().getUserDao().queryForId(userId);
    }

    private void verifyPin(String pin) {

        try {
            // The stored value is a hash, so the typed PIN is run through the same SHA-1 helper
            // before comparing.
            String hash = App.getStringPref("pin_password", "", this);

            if (mode == LoginMode.LOGIN_EXISTING_USER) {
                loadCurrentUser();
            }

            if (hash.equals(App.sha1Hash(pin))) {
                completeLogin();
            } else {
                // Saves the lowered count on the stored user only while it stays above zero. For
                // example, with 3 left a wrong PIN stores 2, but with 1 left nothing is stored
                // because handleWrongPin then removes the user. New users have no stored record,
                // so only the local count changes.
                if (mode != LoginMode.LOGIN_NEW_USER && attemptsLeft - 1 > 0) {
                    try {
                        User current = mode == LoginMode.LOGIN_TIMEOUT ? AuthUtil.getCurrentUser(App.getDatabaseHelper()) : loadCurrentUser();
                        current.setPasswordAttemptsLeft(attemptsLeft - 1);
                        getDatabaseHelper().getUserDao().update(current);
                    } catch (Exception e) {
                        App.reportError("EnterPasswordActivity", e, "Error getting attempts left from current user. Using default.");
                    }
                }

                // Lowers the local counter itself, which is why the stored value above is computed
                // as attemptsLeft - 1 before this call.
                handleWrongPin();
            }
        } catch (Exception e) {
            App.reportError("EnterPasswordActivity", e, "Error processing user in enter pin");
            App.showErrorDialog(this, "Error: " + e.getLocalizedMessage());
        }
    }

	private void completeLogin() {
		CallHelper.hideKeyboard(EnterPasswordActivity.this);

        try {
			// New and existing users start Home in a fresh task that clears the back stack.
			// Timeout mode only resets the stored attempt count and finishes, revealing the screen
			// underneath.
			switch (mode) {
				case LOGIN_NEW_USER:
					AuthUtil.loginFromJson(userJson.getJSONObject("user"), getDatabaseHelper());
					HomeActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).start();
					break;

				case LOGIN_EXISTING_USER:
					AuthUtil.completeUserSwitch(loadCurrentUser(), getDatabaseHelper());
					HomeActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).start();
					break;

				case LOGIN_TIMEOUT:
                    AuthUtil.resetPinAttempts(AuthUtil.getCurrentUser(getDatabaseHelper()), getDatabaseHelper());
					finish();
					break;
			}

		} catch (Exception e) {
			App.showErrorDialog(this, "Error");
			App.reportError("EnterPasswordActivity", e, "Error completing login in nextStep");
		}
	}

    /**
     * New-user mode simply finishes and returns to its caller; the other modes start LoginActivity
     * with CLEAR_TOP and NEW_TASK.
     */
    private void goToLogin() {
        switch (mode) {
            case LOGIN_EXISTING_USER:
            case LOGIN_TIMEOUT:
                Intent intent = new Intent(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                break;
            case LOGIN_NEW_USER:
                finish();
                break;
        }
	}

    /**
     * Runs AuthUtil's user removal with a progress dialog while it works, then shows the lock-out
     * dialog when done unless the activity is finishing.
     */
    private class PinFailureTask extends AuthUtil.UserRemovalTask {

        public PinFailureTask(Context context) {
            super(context);
        }

		@Override
		protected void onTaskDone() {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (!isFinishing()) {
				showLockedOut();
			}
		}

		@Override
		protected void onTaskStarted() {
			progressDialog = ProgressDialog.show(context, "", "Please wait");
		}

	}

    private void showLockedOut() {
        // The dialog is not cancelable, so the only way out is Ok, which leads to goToLogin.
        App.showPositiveDialog(this,
                "Access Denied", "You've entered an invalid pin 3 times in a row. You will now be logged out and will not receive any notifications. Please contact Support at 1-800-555-0199 to reset your pin.", "Ok", "", new App.PositiveClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        goToLogin();
                    }
                }).setCancelable(false);

    }

    private void handleWrongPin() {
        attemptsLeft--;
        attemptsText.setText(String.format(getString(R.string.attempts_left), attemptsLeft));
        attemptsText.setVisibility(View.VISIBLE);

        // With 1 attempt left before this call, the decrement reaches 0 and the lock-out path
        // runs; any higher count shows an error and clears the pad for another try.
        if (attemptsLeft == 0) {
            CallHelper.hideKeyboard(EnterPasswordActivity.this);

            switch (mode) {
                case LOGIN_EXISTING_USER:
                    final int userId = this.userId;
                    new PinFailureTask(this).execute(new AuthUtil.UserRemovalTask.RemoveUserRequest(userId));
                    App.logoutRemotely("pin_failure");
                    break;

                case LOGIN_TIMEOUT:
                    try {
                        User user = AuthUtil.getCurrentUser(getDatabaseHelper());
                        // The current user is read before logout so that its id is still available
                        // for the removal request.
                        AuthUtil.logout(getDatabaseHelper());
						new PinFailureTask(this).execute(new AuthUtil.UserRemovalTask.RemoveUserRequest(user.id));
                        App.logoutRemotely("pin_failure");
                    } catch (Exception e) {
                        App.showErrorDialog(EnterPasswordActivity.this, "Error: " + e.getLocalizedMessage());
                        App.reportError("EnterPasswordActivity", e, "Error on reset current user when no attempts left");
                    }
                    break;

                case LOGIN_NEW_USER:
                    // A new user has no stored record to remove, so only the lock-out dialog
                    // appears.
                    showLockedOut();
                    break;

            }
        } else {
            App.showErrorDialog(this, "Invalid PIN entered");
            pinLockView.resetPinLockView();
        }
    }

    @Override
    public void onSuccess() {
        // Fingerprint success follows the same completeLogin path as a matching PIN, after closing
        // the dialog.
        if (fingerprintDialog != null) {
            fingerprintDialog.dismiss();
        }
        completeLogin();
    }

    @Override
    public void showError(String error) {
    }

    @Override
    public void onUnavailable() {

    }

    @Override
    public void onCancel() {
        if (fingerprintDialog != null) {
            fingerprintDialog.dismiss();
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onBackPressed() {
        // Timeout mode needs two back presses within two seconds, which open the home screen
        // rather than finishing this screen.
        if (mode == LoginMode.LOGIN_TIMEOUT) {
            if (exitPending) {
                // User clicked back twice, exit app
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                exitPending = true;
                Toast.makeText(this, "Please click BACK again to exit PracticeUnite", Toast.LENGTH_SHORT).show();

                // Reset exitPending after 2 seconds
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 2000);
            }
        } else {
            // other modes leave through goToLogin
            goToLogin();
        }
    }
}
