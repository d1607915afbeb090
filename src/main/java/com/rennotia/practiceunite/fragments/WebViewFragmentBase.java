/*
 * Shows a web page in a WebView, with back and forward buttons in the options menu. setupWebView
 * loads url with the app's common request headers, turns off caching, enables JavaScript and
 * installs a client. After each page finishes, that client enables or dims the buttons according
 * to the WebView's history, and it shows load errors as toasts. onCreateOptionsMenu creates the
 * buttons disabled and dimmed, and onOptionsItemSelected steps through the history.
 */
package com.rennotia.practiceunite.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.misc.ServerApi;

public class WebViewFragmentBase extends androidx.fragment.app.Fragment {

    WebView webView;

    String url;

    /**
     * Set in onCreateOptionsMenu; onPageFinished writes to them, so the menu must exist before the
     * first page finishes loading.
     */
    MenuItem backItem, forwardItem;

    public WebViewFragmentBase() {
        // Requested here and again in onCreate; either call alone turns the menu on.
        setHasOptionsMenu(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    void setupWebView() {
        // loadUrl sends the common headers with this first request only; links followed inside the
        // page load without them.
        webView.loadUrl(url, ServerApi.getCommonHeaders());
        webView.getSettings().setAppCacheEnabled(false);
        // With the app cache off and LOAD_NO_CACHE set, every load goes to the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(webView, url);
                // Alpha 255 is fully opaque for an enabled button and 130 dims it to about half
                // for a disabled one, the same pair used in onCreateOptionsMenu.
                if (view.canGoForward()) {
                    forwardItem.setEnabled(true);
                    forwardItem.getIcon().setAlpha(255);
                } else {
                    forwardItem.setEnabled(false);
                    forwardItem.getIcon().setAlpha(130);
                }

                if (view.canGoBack()) {
                    backItem.setEnabled(true);
                    backItem.getIcon().setAlpha(255);
                } else {
                    backItem.setEnabled(false);
                    backItem.getIcon().setAlpha(130);
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // display error message
                super.onReceivedError(webView, errorCode, description, failingUrl);
                // The toast shows only while the fragment is attached, since getActivity is null
                // after detach.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), description, Toast.LENGTH_LONG).show();
                }
            }
        });

        // An empty chrome client, so every chrome callback keeps its default behavior.
        webView.setWebChromeClient(new WebChromeClient() {
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu_, MenuInflater inflater_) {
        inflater_.inflate(R.menu.fragment_webview, menu_);

        backItem = menu_.findItem(R.id.webview_back);
        forwardItem = menu_.findItem(R.id.webview_forward);


        // Both buttons start disabled and dimmed until onPageFinished reports the history.
        backItem.setEnabled(false);
        forwardItem.setEnabled(false);
        forwardItem.getIcon().setAlpha(130);
        backItem.getIcon().setAlpha(130);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.webview_back) {
            // At either end of the history a tap does nothing but still consumes the event.
            if (webView.canGoBack()) {
                webView.goBack();
            }
            return true;
        } else if (itemId == R.id.webview_forward) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
            return true;
        }
        // Returning false lets other handlers process items that do not come from
        // fragment_webview.
        return false;
    }

}
