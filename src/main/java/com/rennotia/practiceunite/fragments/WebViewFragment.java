/*
 * Binds the single WebView and the "url" argument onto WebViewFragmentBase. During onCreate it
 * swaps in its own notifier, registers itself, reads the url and restores the previous notifier.
 * After the view is created, onViewChanged finds the WebView and calls setupWebView, which loads
 * the page. onDestroyView drops the view references, and WebViewFragmentBuilder creates instances
 * with the url set.
 */
package com.rennotia.practiceunite.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.rennotia.practiceunite.R;

import java.util.HashMap;
import java.util.Map;

public final class WebViewFragment extends WebViewFragmentBase
        implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener {

    /**
     * Root view; lookups return null once onDestroyView clears it.
     */
    private View contentView_;

    private final org.androidannotations.api.view.OnViewChangedNotifier onViewChangedNotifier_ =
            new org.androidannotations.api.view.OnViewChangedNotifier();

    private final Map<Class<?>, Object> beanInstances = new HashMap<>();

    public static WebViewFragmentBuilder builder() {
        return new WebViewFragmentBuilder();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // A view from the superclass is used if there is one; otherwise fragment_webview is
        // inflated without attaching it to container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_webview, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Cleared along with the root, so base code that touches webView after this sees null.
        webView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        // Must run inside onCreate's notifier swap so that the registration lands on
        // onViewChangedNotifier_.
        org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments_();
    }

    private void readArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            // Without this key, url stays null when setupWebView passes it to loadUrl.
            if (args_.containsKey("url")) {
                url = args_.getString("url");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        org.androidannotations.api.view.OnViewChangedNotifier previousNotifier =
                org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts back the notifier that was current before this onCreate began.
        org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews finder) {
        webView = ((WebView) finder.internalFindViewById(R.id.fragment_webview));
        // Called only after webView is bound, because setupWebView uses it immediately.
        setupWebView();
    }

    public static class WebViewFragmentBuilder extends org.androidannotations.api.builder.FragmentBuilder<WebViewFragmentBuilder, WebViewFragmentBase> {


        public WebViewFragmentBase build() {
            WebViewFragment fragment_ = new WebViewFragment();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Stored under "url", the same key readArguments_ reads.
         */
        public WebViewFragmentBuilder url(String url) {
            args.putString("url", url);
            return this;
        }
    }
}
