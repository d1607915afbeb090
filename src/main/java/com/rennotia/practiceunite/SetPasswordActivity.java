/*
 * Lets the user set a new numeric PIN, or reset it after entering the old one, and then continues
 * into the app. validatePin checks the entry against the PIN length policy, the stored old PIN
 * when resetting, digits-only and the confirmation field. savePin then stores the PIN's hash and
 * length and, unless isPinLocked is set, logs the user in from userJson. isPinLocked is set in
 * initViews when userJson is null, and in onCreateOptionsMenu for a reset by a user with a stored
 * id. While it is set, back does nothing and saving only finishes the activity instead of starting
 * home.
 */
package com.rennotia.practiceunite;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.model.SizeConfig;
import com.rennotia.practiceunite.util.AuthUtil;

import org.json.JSONObject;

public class SetPasswordActivity extends AppCompatActivity {

    TextView titleView;
    EditText pinInput;
    EditText confirmPinInput;
    EditText oldPinInput;
    ProgressDialog progressDialog;

    /**
     * JSON holding a "user" object, used to log in after the PIN is saved.
     */
    String userJson;
    boolean isResetPin = false;
    boolean launchedFromHome = false;
    boolean isPinLocked = false;

    public String pin;
    public String oldPin;


    /**
     * With isPinLocked set, the activity only closes and uncovers whatever lies beneath it.
     * Otherwise home starts in a fresh task that clears the back stack.
     */
    private void navigateHomeAndFinish() {

        CallHelper.hideKeyboard(this);
        if (!isPinLocked) {
            HomeActivity_.newHomeBuilder(this)
                    .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .start();
        }

        finish();
    }

    /**
     * A reset opened from home simply closes, and a locked PIN screen cannot be left by back. Any
     * other case returns to login.
     */
    private void returnToLogin() {

        if (isResetPin && launchedFromHome) {
            finish();

        } else if (isPinLocked) {
            return;

        } else {

            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    void handleBack() {

        onBackPressed();
    }


    void validatePin() {
        oldPin = oldPinInput.getText().toString();
        pin = pinInput.getText().toString();

        final String confirmPin = confirmPinInput.getText().toString();
        SizeConfig pol = App.getPinPolicy("pin_digits_min");
        SizeConfig maxPol = App.getPinPolicy("pin_digits_max");

        // The length is checked against the two policies; for example, a minimum of 4 and a
        // maximum of 6 reject both "123" and "1234567".
        if ((pin.length() < pol.getGap()) || (pin.length() > maxPol.getMaxSize())) {

            App.showErrorToast("PIN must be minimum " + pol.getGap() + " digits & maximum " + maxPol.getMaxSize() + " digits long", this);
            return;

        } else if (isResetPin) {

            String current_pass = App.getStringPref("pin_password", "", App.getAppContext());

            // The stored value is a hash, so the entered old PIN is hashed and then compared
            // ignoring case.
            if (!App.sha1Hash(oldPin).equalsIgnoreCase(current_pass)) {

                App.showErrorToast("Old PIN doesn't match PIN you entered", this);
                return;
            } // Validate old password
        }

        try {
            // Rejects letters and symbols; the parsed value itself is not used.
            Integer.parseInt(pin);
        } catch (NumberFormatException e) {
            App.showErrorToast("PIN must contain only digits", this);
            return;
        }

        if (!pin.equals(confirmPin)) {

            App.showErrorToast("PIN confirmation doesn't match PIN you entered first", this);
            return;
        }

        try {
            // savePin can throw on unreadable userJson or a failed login, and the user then stays
            // here to try again.
            savePin();
        } catch (Exception e) {
            e.printStackTrace();
            App.showErrorToast("Could not save PIN, please try again.", this);
        }
    }


    void logout() {

        App.showPositiveDialog(this, "", "Are you sure?", "Logout", "Cancel", new App.PositiveClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The login screen opens even when no user id is stored.
                    if (AuthUtil.hasUserId(App.getDatabaseHelper())) {
                        AuthUtil.logout(App.getDatabaseHelper());
                    }

                    Intent intent = new Intent(SetPasswordActivity.this, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } catch (Exception e1) {
                    App.reportError("SetPasswordActivity", e1, "Error logging out user from set pin activity");
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        returnToLogin();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_set_password, menu);
        final MenuItem item = menu.findItem(R.id.menu_logout);
        if (item != null) {

            if (AuthUtil.hasUserId(App.getDatabaseHelper())) {
                if (isResetPin) {
                    // Because the flag is set here, savePin skips login and home navigation for a
                    // reset only once this menu has been built.
                    isPinLocked = true;
                    item.setVisible(false);
                } else {
                    item.setVisible(true);
                }
            } else {
                item.setVisible(false);
            }
        }

        return true;
    }

    @Override
    protected void onPause() {

        super.onPause();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void savePin() throws Exception {
        // The hash, its digit count and the reset time are written before login, so they are kept
        // even if the login that follows fails.
        App.setIntPref("passwordDigits", pin.length(), App.getAppContext());
        App.setStringPref("pin_password", App.sha1Hash(pin), App.getAppContext());
        App.setLongPref("pin_passwordResetAt", System.currentTimeMillis(), App.getAppContext());
        // Clears any value stored under "pin".
        App.setStringPref("pin", "", this);

        if (!isPinLocked) {
            AuthUtil.loginFromJson(new JSONObject(userJson).getJSONObject("user"),
                    App.getDatabaseHelper());
        }
        navigateHomeAndFinish();

    }

    void initViews() {

        try {
            titleView.setText(R.string.set_password_set_pin_new);

            // Without user JSON there is nothing to log in with, so the screen is treated as
            // locked.
            if (userJson == null) {
                isPinLocked = true;
            }

            if (!isResetPin) {
                oldPinInput.setVisibility(View.GONE);
            } else {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }

                getSupportActionBar().setTitle("Reset PIN");
                oldPinInput.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Any failure while setting up the views signs the user out and calls returnToLogin,
            // which does nothing while isPinLocked is set.
            App.reportError("SetPasswordActivity", e, "Could not determine user for setting pin !!");
            try {
                AuthUtil.logout(App.getDatabaseHelper());
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            App.showErrorToast("Error, Please sign in.", this);
            returnToLogin();
        }


    }

}
