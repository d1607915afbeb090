/*
 * Stand-in for the FinestWebView library (com.thefinestartist.finestwebview), not served here:
 * what a caller may hear from the web screen a Builder opened.
 */
package com.thefinestartist.finestwebview.listeners;

public abstract class WebViewListener {

    public void onPageStarted(String url) {
    }

    public void onPageFinished(String url) {
    }
}
