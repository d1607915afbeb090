/*
 * Shows the bundled terms page and sends the user onward once they have logged in. loadTermsPage
 * loads the HTML asset and raises the text zoom on large screens. routeAfterLogin reads the "user"
 * object from userJson and opens either the set-PIN screen or the enter-PIN screen, then finishes.
 */
package com.rennotia.practiceunite;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.rennotia.practiceunite.misc.App;

import org.json.JSONException;
import org.json.JSONObject;

public class TermsActivity extends AppCompatActivity {

    /**
     * Raw JSON login response, passed unchanged to the next screen.
     */
    String userJson;

    WebView webView;

    Button acceptButton;

    Button declineButton;

    void routeAfterLogin()
    {
        try {
            // Throws JSONException when the response has no "user" object, which lands in the
            // catch below.
            JSONObject userObj = new JSONObject(userJson).getJSONObject("user");

            // Users without a PIN set one first; others go straight to PIN entry
            if (userObj.optString("pin") == null || userObj.optString("pin").isEmpty() || userObj.optString("pin").equals("null")) {
                SetPasswordActivity_.intentBuilder(this).userJson(userJson).start();
            }
            else {
                // Uses the new-user login mode of the PIN entry screen.
                EnterPasswordActivity_.intentBuilder(this)
                        .loginMode(EnterPasswordActivity2.LoginMode.LOGIN_NEW_USER)
                        .userJson(userJson)
                        .start();
            }
            // Reached only after a screen was started, so a parse error leaves this screen open.
            finish();
        }
        catch (JSONException ex) {
            App.reportError("TermsActivity", ex, "Error parsing json login response");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the screen out of screenshots and recents thumbnails
        if (App.isScreenshotSecurityEnabled())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    void loadTermsPage()
    {
        webView.loadUrl("file:///android_asset/terms.html");
        applyTextZoom();
    }

    // Enlarges the terms text on large and extra-large screens
    private void applyTextZoom() {
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            WebSettings webSettings = webView.getSettings();
            // Adds 40 percentage points to the current zoom, for example 100 to 140; each call to
            // loadTermsPage adds another 40.
            webSettings.setTextZoom(webSettings.getTextZoom() + 40);
        }
    }

    void close() {
        finish();
    }
}
