/*
 * Sets up a WebView with JavaScript and DOM storage on, loads the url extra once views are bound,
 * and copies each page title into the screen title. The up button closes the screen at once, while
 * the back key is handled in onBackPressed; onDestroy releases the WebView.
 */
package com.rennotia.practiceunite;

import android.annotation.SuppressLint;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

/**
 * Shows url in a plain WebView, for the sites WebViewActivity hands over ("rtlearning" links).
 * Links open in the same view, and back steps through the page history before closing.
 */
@EActivity(R.layout.activity_web_view_compat)
public class BaseWebCompatActivity extends PracticeUniteActivity {

    @Extra
    String url;

    @ViewById(R.id.web_view)
    WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @AfterViews
    void setupWebView() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Without a WebViewClient, clicked links would be handed to another app instead of loading
        // here.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Each new page title replaces the activity title, so the bar follows navigation.
                setTitle(title);
            }
        });
        // With no url extra, the view stays blank instead of loading null.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @OptionsItem(android.R.id.home)
    void closeScreen() {
        finish();
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Frees the WebView's resources before the base teardown runs.
            webView.destroy();
        }
        super.onDestroy();
    }
}
