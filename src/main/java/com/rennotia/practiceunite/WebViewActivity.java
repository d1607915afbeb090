/*
 * Extends a FinestWebView screen to send some addresses elsewhere, download PDFs into an in-app
 * viewer, and ask the user about SSL errors. initializeViews installs SslAwareWebViewClient and
 * then picks a path by URL. Addresses containing "rtlearning" go to WebViewCompatActivity_, those
 * ending in "pdf" are saved as Read.pdf in the cache and opened in PdfViewerActivity_, and others
 * load with common server headers or plainly. WebViewBuilder either opens a Custom Tab or starts
 * this activity with itself as the "builder" extra. onPause cancels the download and dialogs, and
 * onResume restarts a cancelled download.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.model.Hospital;
import com.thefinestartist.finestwebview.FinestWebView;
import com.thefinestartist.finestwebview.FinestWebViewActivity;
import com.thefinestartist.finestwebview.listeners.BroadCastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WebViewActivity extends FinestWebViewActivity {

    /**
     * Kept so onPause can cancel the SSL prompt and stop loading when the screen leaves the
     * foreground.
     */
    Dialog sslErrorDialog;
    private ProgressDialog progressDialog;
    /**
     * Set by downloadFile; onResume checks whether it was cancelled to decide on a restart.
     */
    private AsyncTask<Void, Void, Void> downloadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (App.isScreenshotSecurityEnabled()) {
            // FLAG_SECURE blocks screenshots and hides the window in the recent-apps list while
            // the app-wide setting is on.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void onDestroy() {
        // Only screens opened with withFinishOnClose(true) store the close time, in epoch
        // milliseconds, under "alert_prompt_last_shown".
        if (getIntent() != null && getIntent().hasExtra("builder")) {
            WebViewBuilder builder = (WebViewBuilder) getIntent().getSerializableExtra("builder");
            if (builder.isFinishOnClose()) {
                App.setLongPref("alert_prompt_last_shown", System.currentTimeMillis(), this);
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sslErrorDialog != null && sslErrorDialog.isShowing()) {
            sslErrorDialog.cancel();
            // Cancelling the dialog presses neither button, so the pending page load is stopped
            // here directly.
            webView.stopLoading();
        }
        if (downloadTask != null) {
            // cancel(true) interrupts the worker, and AsyncTask then calls onCancelled instead of
            // onPostExecute, so no viewer is opened.
            downloadTask.cancel(true);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A download cancelled by onPause starts again from scratch on return unless the screen is
        // finishing. A completed task is not marked cancelled, so it is not repeated.
        if (downloadTask != null && downloadTask.isCancelled() && url != null && !isFinishing()) {
            downloadFile(url, new File(this.getCacheDir(), "Read.pdf"));
        }
    }

    @Override
    protected void initializeViews() {
        super.initializeViews();
        // Installed before any load here, so the SSL prompt and the rtlearning redirect cover the
        // loads started below.
        webView.setWebViewClient(new SslAwareWebViewClient());
        if (url == null) {
            return;
        }
        // The order of tests matters: an address that contains "rtlearning" and ends in "pdf" goes
        // to the compat screen, not to the download.
        if (url.contains("rtlearning")) {
            WebViewCompatActivity_.newBuilder(this).withUrl(url).start();
            finish();
        } else if (url.endsWith("pdf")) {
            // The download overwrites any Read.pdf left in the cache by an earlier document.
            webView.stopLoading();
            File file = new File(this.getCacheDir(), "Read.pdf");
            downloadFile(url, file);
        } else if (getIntent() != null && getIntent().hasExtra("builder")) {
            WebViewBuilder builder = (WebViewBuilder) getIntent().getSerializableExtra("builder");
            if (builder.customHeaders) {
                // When the builder asks for them, the common server headers from ServerApi are
                // sent with the first request.
                webView.loadUrl(url, ServerApi.getCommonHeaders());
            }
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * Fetches url into file on an AsyncTask under a progress dialog. Afterwards it opens the file
     * in PdfViewerActivity_ or shows an error toast, and finishes this screen in both cases.
     */
    public void downloadFile(final String url, final File file) {
        downloadTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Response httpResponse = null;
                FileOutputStream fos = null;
                try {
                    Request httpRequest = new Request.Builder().url(url).build();
                    httpResponse = new OkHttpClient.Builder().build()
                            .newCall(httpRequest).execute();
                    if (!httpResponse.isSuccessful()) {
                        // Non-2xx statuses are thrown into the catch below, which deletes the
                        // file, so onPostExecute reports the failure.
                        throw new IOException("Unexpected code " + httpResponse);
                    }
                    InputStream is = httpResponse.body().byteStream();
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(is);
                    // The buffer starts at 50 bytes and grows with each byte read, so the whole
                    // body is held in memory before anything is written.
                    org.apache.http.util.ByteArrayBuffer baf = new org.apache.http.util.ByteArrayBuffer(50);
                    int current;
                    while ((current = bufferedInputStream.read()) != -1) {
                        baf.append((byte) current);
                    }
                    fos = new FileOutputStream(file);
                    fos.write(baf.toByteArray());
                    fos.close();

                } catch (Exception e) {
                    Log.i(getClass().getName(), "Error downloading file");
                    // Every failure, including an interrupt from cancel(true), deletes the file,
                    // an older Read.pdf included, so file.exists() in onPostExecute is false.
                    file.delete();
                } finally {
                    if (httpResponse != null) {
                        httpResponse.close();
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // When not cancelled and not finishing, the screen always closes after opening the
                // viewer or showing the error.
                if (!isCancelled() && !isFinishing()) {
                    progressDialog.cancel();
                    if (file.exists()) {
                        PdfViewerActivity_.intentBuilder(WebViewActivity.this).withTempPdfFile(file).start();
                    } else {
                        App.showErrorToast("Unable to open document", WebViewActivity.this);
                    }
                    finish();
                }
            }

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before doInBackground, so progressDialog is set before
                // onPostExecute or onPause cancels it.
                progressDialog = ProgressDialog.show(WebViewActivity.this, "Please wait", "Loading");
            }
        }.execute();
    }

    /**
     * Holds the screen settings and travels to WebViewActivity as the "builder" extra, with the
     * finishOnClose and customHeaders flags read back there. The constructor sets white toolbar
     * and divider colours, three swipe-refresh colours, JavaScript on and back-press-to-close off.
     * It shows an icon menu only when the "webview_menu" preference is true.
     */
    public static class WebViewBuilder extends FinestWebView.Builder {

        private boolean finishOnClose = false;
        private boolean customHeaders = false;

        public WebViewBuilder(Activity activity) {
            super(activity);
            toolbarColor(activity.getResources().getColor(R.color.white));
            urlColor(activity.getResources().getColor(android.R.color.white));
            dividerColor(activity.getResources().getColor(R.color.white));
            swipeRefreshColors(new int[]{activity.getResources().getColor(R.color.refresh_green),
                    activity.getResources().getColor(R.color.red),
                    activity.getResources().getColor(R.color.refresh_blue)
            });
            backPressToClose(false);
            setCustomAnimations(R.anim.activity_open_enter, R.anim.activity_open_exit, R.anim.activity_close_enter, R.anim.activity_close_exit);
            webViewJavaScriptEnabled(true);
            if (App.getBooleanPref("webview_menu", false, activity)) {
                showIconMenu(true);
                // With the menu shown, refresh is hidden and the open-outside entry takes the
                // webview_menu_open_outside label.
                showMenuRefresh(false);
                stringResOpenWith(R.string.webview_menu_open_outside);
            } else {
                showIconMenu(false);
            }
        }

        @Override
        protected void show(String url, String title) {
            this.url = url;
            data = title;
            // The key links the BroadCastManager created below to this builder's listeners.
            key = System.identityHashCode(this);
            // A Custom Tab is used only when Hospital.isWebviewEnabled() is false and neither
            // finishOnClose nor customHeaders is set. Either flag forces the in-app screen,
            // because that is where they are read.
            if (!Hospital.isWebviewEnabled() && !finishOnClose && !customHeaders) {
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setToolbarColor(ContextCompat.getColor(context, R.color.white));
                builder.enableUrlBarHiding();
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(context, Uri.parse(url));
            } else {
                if (!listeners.isEmpty()) {
                    new BroadCastManager(context, key, listeners);
                }
                Intent intent = new Intent(context, WebViewActivity.class);
                // The builder itself is the extra, so onDestroy and initializeViews read
                // finishOnClose and customHeaders back from the Intent.
                intent.putExtra("builder", this);
                context.startActivity(intent);
                Context context = this.context;
                // The open animation is applied only when the caller is an Activity; other
                // contexts start the screen without it.
                if (context instanceof Activity) {
                    ((Activity) context).overridePendingTransition(animationOpenEnter.intValue(), animationOpenExit.intValue());
                }
            }
        }

        public boolean isFinishOnClose() {
            return finishOnClose;
        }

        public WebViewBuilder withCustomHeaders(boolean customHeaders) {
            this.customHeaders = customHeaders;
            return this;
        }

        public WebViewBuilder withFinishOnClose(boolean finishOnClose) {
            this.finishOnClose = finishOnClose;
            return this;
        }

        /** false: the back key first goes back in the page history. */
        public WebViewBuilder withCancelable(boolean cancelable) {
            backPressToClose(cancelable);
            return this;
        }

        public WebViewBuilder withShowProgress(boolean showProgress) {
            showProgressBar(showProgress);
            return this;
        }

        public WebViewBuilder withTitle(String title) {
            titleDefault(title);
            return this;
        }

        /** false: the fixed title stays instead of the page's own. */
        public WebViewBuilder withShowTitle(boolean showTitle) {
            updateTitleFromHtml(showTitle);
            return this;
        }

        /**
         * showUrl, open and openUrl all forward to show(url) and differ only in name.
         */
        public void showUrl(String url) {
            show(url);
        }

        public void showContent(String content) {
            load(content);
        }

        public void open(String url) {
            show(url);
        }

        public void openUrl(String url) {
            show(url);
        }

        /** false: no page address under the title. */
        public WebViewBuilder withHeader(boolean showHeader) {
            showUrl(showHeader);
            return this;
        }

        /** false: no toolbar menu. */
        public WebViewBuilder withControls(boolean showControls) {
            showIconMenu(showControls);
            return this;
        }

        public WebViewBuilder setJavaScriptEnabled(boolean enabled) {
            webViewJavaScriptEnabled(enabled);
            return this;
        }

        public WebViewBuilder withSwipeRefresh(boolean swipeRefresh) {
            showSwipeRefreshLayout(swipeRefresh);
            return this;
        }

        /**
         * Same as withShowTitle.
         */
        public WebViewBuilder withDisplayTitle(boolean displayTitle) {
            return withShowTitle(displayTitle);
        }
    }

    /**
     * When a certificate fails, asks the user whether to continue. Cancel rejects the page and
     * leaves the screen when there is no history to return to.
     */
    private class SslAwareWebViewClient extends MyWebViewClient {
        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            Log.i("WebViewActivity", "SSL Error: " + error.toString());
            // While the activity is finishing, no dialog is shown and the handler is not called.
            if (isFinishing()) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
            builder.setView(getLayoutInflater().inflate(R.layout.webview_ssl_error, null, false));
            builder.setTitle("Alert");
            builder.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();
                }
            });
            builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                    if (webView == null || !webView.canGoBack()) {
                        WebViewActivity.this.finish();
                    }
                }
            });
            // Not cancelable, so the dialog closes only through Proceed or Cancel, each of which
            // answers the handler.
            builder.setCancelable(false);
            sslErrorDialog = builder.create();
            sslErrorDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links to rtlearning pages found while browsing also go to the compat screen, and
            // returning true keeps this WebView from loading them.
            if (url.contains("rtlearning")) {
                WebViewCompatActivity_.newBuilder(WebViewActivity.this).withUrl(url).start();
                WebViewActivity.this.finish();
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
