/*
 * Shows a help message in which three phrases are tappable links and one word is bold.
 * setupLoginText searches the string resource for each phrase with indexOf and spans exactly that
 * many characters, so the hard-coded lengths must match the phrases. The first link opens the
 * server's web login in a Custom Tab with extra request headers. The second opens LoginActivity.
 * The third opens the access-request page in a Custom Tab.
 */
package com.rennotia.practiceunite;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import com.rennotia.practiceunite.misc.ServerApi;

public class LoginHelpActivity extends AppCompatActivity {

    TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_help);
        messageView = (TextView) findViewById(R.id.messageView);
        // The text view must be bound before setupLoginText sets its spans.
        setupLoginText();
    }

    void setupLoginText()
    {
        String text = getString(R.string.unc_login_info);
        SpannableString ss = new SpannableString(text);
        ClickableSpan inviteClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // buildUrl turns the relative login path into a full server address.
                String url = ServerApi.buildUrl("/saml/saml_login");
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                CustomTabsIntent customTabsIntent = builder.build();
                Bundle headers = new Bundle();
                // The headers are passed to the browser through Browser.EXTRA_HEADERS; UH-AUTH-REDIRECT
                // carries the scheme of the app's return link, as in LoginActivity.openWebLogin.
                headers.putString("UH-APP-ID", "YOUR_APP_ID");
                headers.putString("UH-AUTH-REDIRECT", getString(R.string.access_code_scheme));
                customTabsIntent.intent.putExtra(Browser.EXTRA_HEADERS, headers);
                // NO_HISTORY keeps the tab's activity off the back stack, and NEW_TASK starts it
                // in a new task.
                customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                customTabsIntent.launchUrl(LoginHelpActivity.this, Uri.parse(url));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link colour set by super but drops the underline; the other two links
                // do the same.
                ds.setUnderlineText(false);
            }
        };

        int linkStart = text.indexOf("Log in to Connect-A-Doc");
        // 23 is the length of the searched phrase, so a change to that wording in the resource
        // needs this number changed too.
        ss.setSpan(inviteClickableSpan, linkStart, linkStart + 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        ClickableSpan accessClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // Opens the access-code login screen; this help screen stays on the back stack.
                startActivity(new Intent(LoginHelpActivity.this, LoginActivity.class));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        linkStart = text.indexOf("Enter Access Code for Connect-A-Doc");
        // 35 matches the length of the searched phrase.
        ss.setSpan(accessClickableSpan, linkStart, linkStart + 35, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        ClickableSpan requestClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // The resource is formatted with -1 as its argument before being made into a full
                // address.
                String url = ServerApi.buildUrl(getString(R.string.web_access_request_url, -1));
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                // Shows the page title in the tab's toolbar.
                builder.setShowTitle(true);
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(LoginHelpActivity.this, Uri.parse(url));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        linkStart = text.indexOf("Request Access");
        // 14 matches the length of "Request Access".
        ss.setSpan(requestClickableSpan, linkStart, linkStart + 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        // Bolds only the first occurrence of "OR" in the text.
        int boldStart = text.indexOf("OR");
        ss.setSpan(new StyleSpan(Typeface.BOLD), boldStart, boldStart + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the clickable spans would not receive taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setText(ss);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


}
