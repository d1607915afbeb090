/*
 * Stand-in for the FinestWebView library (com.thefinestartist.finestwebview), not served here:
 * its Builder, which gathers the options of a web screen and opens FinestWebViewActivity on a URL
 * (show) or on HTML text (load), passing itself in the intent extra "builder". Subclasses may
 * override show(url, data) to open their own subclass of FinestWebViewActivity.
 */
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.thefinestartist.finestwebview.listeners.BroadCastManager;
import com.thefinestartist.finestwebview.listeners.WebViewListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FinestWebView {

    private FinestWebView() {
    }

    public static class Builder implements Serializable {

        protected final transient Context context;
        protected transient List<WebViewListener> listeners = new ArrayList<>();
        protected Integer key;
        protected String url;
        protected String data;

        protected Integer toolbarColor;
        protected Integer urlColor;
        protected Integer dividerColor;
        protected int[] swipeRefreshColors;
        protected boolean showSwipeRefreshLayout = true;
        protected boolean showProgressBar = true;
        protected boolean showUrl = true;
        protected boolean backPressToClose = true;
        protected boolean webViewJavaScriptEnabled = false;
        protected boolean showIconMenu = true;
        protected boolean showMenuRefresh = true;
        protected Integer stringResOpenWith;
        protected String titleDefault;
        protected boolean updateTitleFromHtml = true;
        protected Integer animationOpenEnter;
        protected Integer animationOpenExit;
        protected Integer animationCloseEnter;
        protected Integer animationCloseExit;

        public Builder(Activity activity) {
            this.context = activity;
        }

        public Builder toolbarColor(int color) {
            this.toolbarColor = color;
            return this;
        }

        /** Colour of the page address shown under the title. */
        public Builder urlColor(int color) {
            this.urlColor = color;
            return this;
        }

        /** Colour of the line between the toolbar and the page. */
        public Builder dividerColor(int color) {
            this.dividerColor = color;
            return this;
        }

        public Builder swipeRefreshColors(int[] colors) {
            this.swipeRefreshColors = colors;
            return this;
        }

        /** Whether pulling the page down reloads it. */
        public Builder showSwipeRefreshLayout(boolean show) {
            this.showSwipeRefreshLayout = show;
            return this;
        }

        /** Whether a progress bar under the toolbar shows the page loading. */
        public Builder showProgressBar(boolean show) {
            this.showProgressBar = show;
            return this;
        }

        /** Whether the toolbar shows the page address under the title. */
        public Builder showUrl(boolean show) {
            this.showUrl = show;
            return this;
        }

        /** false: the back key first goes back in the page history, and closes only at its start. */
        public Builder backPressToClose(boolean close) {
            this.backPressToClose = close;
            return this;
        }

        public Builder webViewJavaScriptEnabled(boolean enabled) {
            this.webViewJavaScriptEnabled = enabled;
            return this;
        }

        /** Whether the toolbar has a menu (Refresh, Open with). */
        public Builder showIconMenu(boolean show) {
            this.showIconMenu = show;
            return this;
        }

        public Builder showMenuRefresh(boolean show) {
            this.showMenuRefresh = show;
            return this;
        }

        /** Label of the menu item that opens the page in another app. */
        public Builder stringResOpenWith(int stringRes) {
            this.stringResOpenWith = stringRes;
            return this;
        }

        /** Title shown until (or, without updateTitleFromHtml, instead of) the page's own. */
        public Builder titleDefault(String title) {
            this.titleDefault = title;
            return this;
        }

        /** Whether the toolbar shows the page's &lt;title&gt;. */
        public Builder updateTitleFromHtml(boolean update) {
            this.updateTitleFromHtml = update;
            return this;
        }

        /** Window animations for opening and closing the web screen. */
        public Builder setCustomAnimations(int animationOpenEnter, int animationOpenExit,
                                           int animationCloseEnter, int animationCloseExit) {
            this.animationOpenEnter = animationOpenEnter;
            this.animationOpenExit = animationOpenExit;
            this.animationCloseEnter = animationCloseEnter;
            this.animationCloseExit = animationCloseExit;
            return this;
        }

        /** Opens the web screen on url. */
        public void show(String url) {
            show(url, null);
        }

        /** Opens the web screen on the HTML text data. */
        public void load(String data) {
            show(null, data);
        }

        protected void show(String url, String data) {
            this.url = url;
            this.data = data;
            this.key = System.identityHashCode(this);
            if (!listeners.isEmpty()) {
                new BroadCastManager(context, key, listeners);
            }
            Intent intent = new Intent(context, FinestWebViewActivity.class);
            intent.putExtra("builder", this);
            context.startActivity(intent);
            if (context instanceof Activity && animationOpenEnter != null && animationOpenExit != null) {
                ((Activity) context).overridePendingTransition(animationOpenEnter, animationOpenExit);
            }
        }
    }
}
