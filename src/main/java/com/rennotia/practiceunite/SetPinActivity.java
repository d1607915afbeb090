/*
 * Sets or resets a four-digit PIN. setupView decides where the user comes from: a userJson from a
 * fresh login, or the stored user when userJson is null. It reads the access code from that
 * source. submitPin validates the fields, stores the encrypted access code and posts the PIN to
 * the server. On a response, savePinAndFinish writes the PIN to the stored user or logs in from
 * the JSON, then leaves. setupView has to run before submitPin, because it sets accessCode and
 * fromStoredUser.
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.model.User;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.util.AuthUtil;

import java.util.HashMap;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SetPinActivity extends AppCompatActivity {

    EditText oldPinField;
    EditText newPinField;
    EditText confirmPinField;
    /**
     * Reset mode asks for the old PIN, shows the up arrow and hides logout.
     */
    boolean resetMode = false;

    /**
     * Holds the new PIN from submitPin until the asynchronous response reaches savePinAndFinish.
     */
    public String pin;

    ProgressDialog progressDialog;

    String userJson;
    String accessCode;
    /**
     * Set by setupView when userJson is null. It decides whether the PIN is updated on the
     * existing user or used to log in.
     */
    boolean fromStoredUser = false;

    private void finishAndGoHome() {
        CallHelper.hideKeyboard(this);
        // Only a fresh login starts HomeActivity_ with a cleared task. A stored user just returns
        // to the screen below.
        if (!fromStoredUser) {
            HomeActivity_.newHomeBuilder(this).flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).start();
        }
        finish();
    }

    /**
     * Reset mode simply closes and a stored user ignores back. A fresh login goes back to
     * LoginActivity with CLEAR_TOP.
     */
    private void handleBack() {
        if (resetMode) {
            finish();
        } else if (fromStoredUser) {
            return;
        } else {
            Intent intent = new Intent(SetPinActivity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            SetPinActivity.this.finish();
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_set_password, menu);
        MenuItem logout = menu.findItem(R.id.menu_logout);
        if (logout != null) {
            // Logout shows only when a user id is stored and the screen is not resetting a PIN.
            if (AuthUtil.hasUserId(App.getDatabaseHelper()) && !resetMode) {
                logout.setVisible(true);
            } else {
                logout.setVisible(false);
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here stops the dialog from outliving the activity's window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    void navigateBack() {
        onBackPressed();
    }

    void submitPin() {
        String oldPin = oldPinField.getText().toString();
        pin = newPinField.getText().toString();
        String confirmedPin = confirmPinField.getText().toString();

            boolean validationPassed = true;

            // For the reset we need to first verify the old pin
            if (resetMode) {
                try {
                    User currentUser = AuthUtil.getCurrentUser(App.getDatabaseHelper());
                    if (currentUser == null) {
                        throw new Exception("Unable to determine user");
                    }
                    // The stored PIN is compared with the SHA-1 hash of the typed old PIN, so the
                    // user record holds the hash, not the digits.
                    if (!currentUser.getPin().equals(App.sha1Hash(oldPin))) {
                        App.showErrorToast("Invalid Old PIN entered", this);
                        validationPassed = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    App.reportError("SetPasswordActivity", e, "Could not determine user for reset pin !!");
                    validationPassed = false;
                }
            }

            if (validationPassed) {
                // Length is checked before parsing. For example, "12a4" passes the length check,
                // but parseInt throws and the digits error is shown.
                if (pin.length() != 4) {
                    App.showErrorToast("PIN must be exactly 4 digits long", this);
                    validationPassed = false;
                } else {
                    try {
                        Integer.parseInt(pin);
                    } catch (NumberFormatException e) {
                        App.showErrorToast("PIN must contain only digits", this);
                        validationPassed = false;
                    }
                }
            }

            if (validationPassed) {
                if (!pin.equals(confirmedPin)) {
                    App.showErrorToast("PIN confirmation doesn't match PIN you entered first", this);
                    validationPassed = false;
                }
            }

            if (validationPassed) {
            try {
                // A failure to encrypt or store the access code is only logged, and the PIN
                // request still goes ahead.
                App.setStringPref("accessCode", App.encryptValue(accessCode), App.getAppContext());
            } catch (Exception e) {
                e.printStackTrace();
            }

            HashMap<String, String> params = new HashMap<>();
            params.put("pin", pin);

            // Kept in a field so onPause and both network callbacks can dismiss it.
            progressDialog = ProgressDialog.show(this, "Please wait", "Setting pin");
            ApiClient api = RetrofitFactory.createApi(ApiClient.class);
            api.callPostLink(
                    "/api.php/user/setpin",
                    params,
                    ServerApi.addCommonParams(null)
            ).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Showing Alert Message
                    App.showErrorToast(t.getLocalizedMessage(), getApplicationContext());
                    t.printStackTrace();
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> serverResponse) {
                    // dismiss the dialog once done
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    try {
                        if (serverResponse != null) {
                            // Any exception from reading the body or building ServerResponse lands
                            // in the catch and shows a toast, and savePinAndFinish is not reached.
                            ServerResponse response = new ServerResponse(serverResponse.body().string());
                            savePinAndFinish();
                        }
                    } catch (Exception e) {
                        // Showing Alert Message
                        App.showErrorToast(e.getLocalizedMessage(), getApplicationContext());
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    void confirmLogout() {
        // Logout runs only if a user id is stored, but LoginActivity opens either way. NEW_TASK
        // with CLEAR_TASK empties the back stack.
        App.showPositiveDialog(this, "", "Are you sure?", "Logout", "Cancel", new App.PositiveClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    if (AuthUtil.hasUserId(App.getDatabaseHelper())) {
                        AuthUtil.logout(App.getDatabaseHelper());
                    }

                    Intent intent = new Intent(SetPinActivity.this, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } catch (Exception e) {
                    App.reportError("SetPasswordActivity", e, "Error logging out user from set pin activity");
                }
            }
        });
    }

    /**
     * Exceptions propagate to the caller. From onResponse they end up as an error toast.
     */
    public void savePinAndFinish() throws Exception {
        if (fromStoredUser) {
            User user = AuthUtil.getCurrentUser(App.getDatabaseHelper());
            AuthUtil.updatePin(user, pin, App.getDatabaseHelper());
            // Records when the PIN was changed for the stored user.
            App.setLongPref("passwordSetAt", System.currentTimeMillis(), App.getAppContext());
        } else {
            AuthUtil.loginWithPin(new JSONObject(userJson).getJSONObject("user"), App.getDatabaseHelper(), pin);
        }
        finishAndGoHome();
    }

    void setupView() {
        try {
            if (userJson != null) {
                // optString returns an empty string when access_code is absent. A missing user
                // object throws and lands in the catch below.
                accessCode = new JSONObject(userJson).optJSONObject("user").optString("access_code");
            } else {
                fromStoredUser = true;
                // If no current user is stored, this call throws and the error path below runs.
                accessCode = AuthUtil.getCurrentUser(App.getDatabaseHelper()).getDecodedAccessCode();
            }

            if (resetMode) {
                // if we're in reset mode set the title and focus the old pin field
                ActionBar actBar = getSupportActionBar();
                if (actBar != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
                getSupportActionBar().setTitle("Reset PIN");

                oldPinField.setVisibility(View.VISIBLE);
                oldPinField.requestFocus();
            } else {
                // if we're not in reset mode hide the old pin field and focus the pin field
                oldPinField.setVisibility(View.GONE);
                newPinField.requestFocus();
            }
        } catch (Exception e) {
            App.reportError("SetPasswordActivity", e, "Could not determine user for setting pin !!");
            try {
                // On any setup error the user is logged out before handleBack runs. For a stored
                // user, handleBack returns without leaving the screen.
                AuthUtil.logout(App.getDatabaseHelper());
            } catch (Exception logoutError) {
                logoutError.printStackTrace();
            }
            App.showErrorToast("Error, Please sign in.", this);
            handleBack();
        }
    }
}
