/*
 * Displays either a URL or a string of content in a WebView, with a progress bar during page loads
 * and a close button to leave. loadContent picks the source: the url field wins, content starting
 * with the HTML doctype is rendered as markup, and any other content must parse as an http or
 * https link. Missing or unusable content shows an alert whose button finishes the activity.
 */
package com.rennotia.practiceunite;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rennotia.practiceunite.misc.App;

public class WebContentActivity extends AppCompatActivity {

	WebView webView;
	ProgressBar progressBar;
	ViewGroup htmlLayout;
	Button closeButton;
	TextView titleText;
	ViewGroup webContainer;

	String url;
	String content;

	@SuppressLint("SetJavaScriptEnabled")
	void loadContent() {
		// Touches outside the window do not finish it, and onBackPressed ignores Back, so the
		// close button and the alert are the only exits.
		setFinishOnTouchOutside(false);
		if (url != null) {
			webView.loadUrl(url);

			webContainer.setVisibility(View.VISIBLE);
		} else if (content == null) {
			App.showPositiveDialog(this, "Alert", "Unable to display content.", "Dismiss", "",
					new App.PositiveClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			return;

		} else if (content.startsWith("<!DOCTYPE html>")) {
			// Uses empty base and history URLs. Only this branch makes htmlLayout visible.
			webView.loadDataWithBaseURL("", content, "text/html", "UTF-8", "");

			webContainer.setVisibility(View.VISIBLE);
			htmlLayout.setVisibility(View.VISIBLE);
		} else {
			String scheme = Uri.parse(content).getScheme();
			if (scheme == null || (!scheme.equals("http") && !scheme.equals("https"))) {
				App.showPositiveDialog(this, "Alert", "Unable to display content.", "Dismiss", "",
						new App.PositiveClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
				return;
			}
			webView.loadUrl(content);

			webContainer.setVisibility(View.VISIBLE);
		}

		// JavaScript and the client are set after each branch issues its load call. The failing
		// branches return before reaching this point.
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {

				Uri uri = Uri.parse(url);
				String host = uri.getHost();

				// Play Store links are handed to an external app
				if (host != null && host.equals("play.google.com")) {

					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					return true;
				}


				// Every other link stays in this WebView.
				view.loadUrl(url);

				return false;
			}


		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Records, in milliseconds, when the user closed this page, under
				// alert_prompt_last_shown.
				App.setLongPref("alert_prompt_last_shown", System.currentTimeMillis(),
						WebContentActivity.this);
				finish();
			}
		});
	}

	@Override public void onDestroy() {
		super.onDestroy();
		// Releases the WebView after the activity has been torn down.
		webView.destroy();
	}

	/**
	 * Back is swallowed, so the close button is the way out.
	 */
	@Override public void onBackPressed() {

	}
}
