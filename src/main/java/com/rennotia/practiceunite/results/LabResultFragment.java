/*
 * Renders one lab result as HTML in a WebView. loadResultHtml parses resultJson and starts the
 * page with the item's details text, the escaped title and an optional result time. It then tries
 * to read the body as a JSON table through toSpannable. If that throws JSONException, the body is
 * shown as plain text; any other failure shows the raw JSON instead. A subclass must fill webView,
 * resultJson and labResultItem before loadResultHtml runs. The fragment also enables an options
 * menu whose home item goes back, and it sets the activity title on resume.
 */
package com.rennotia.practiceunite.results;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.fragment.app.Fragment;

public class LabResultFragment extends Fragment {


	WebView webView;

	String resultJson;
	PatientLabResult labResultItem;

	private String wrapHtml(String content) {
		// content is passed as a format argument, not as the format string, so percent signs in it
		// are not interpreted. The monospace body keeps the tab-spaced table columns lined up.
		String template="<html><style type='text/css'>body {font-family: Courier,monospace; font-weight: 900;}</style><body id='body-content'>%s</body></html>";

		return String.format(template, content);
	}

	void loadResultHtml() {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(true);
		// The page opens at 200 percent with wide viewport and overview mode on. Pinch zoom stays
		// available, but the on-screen zoom buttons are hidden.
		webView.setInitialScale(200);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);

		try {

			JSONObject resultObject = new JSONObject(resultJson);

			// Gives text shaped like "MMM dd, hh:mma", using US month names and AM/PM in the
			// device's default time zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, hh:mma", Locale.US);

			// Only the title is escaped here. Body text later goes through Html.toHtml, which
			// escapes its own text.
			String title = TextUtils.htmlEncode(resultObject.optString("title"));

			String ttime = resultObject.optString("ttime");

			// ttime is read as epoch milliseconds. An empty value skips the time line, and a
			// non-numeric value throws NumberFormatException, which the outer catch turns into the
			// raw-JSON view.
			if (ttime != null && ttime.length() > 0 && Long.valueOf(ttime) > 0)
				title += "<br>" + "Result Time:  " + dateFormat.format(new Date(Long.valueOf(ttime)));

			String body = resultObject.optString("body");
			String annotation = resultObject.optString("annotation");

			// The details text is escaped and each newline becomes a line break so its layout
			// survives in HTML. A null labResultItem throws here and also ends in the outer catch.
			String data = TextUtils.htmlEncode(labResultItem.buildDetailsText()).replaceAll("\n", "<br>") + "<br>";

			data += title;

			data += "<br><br>";

			try {

				if (!TextUtils.isEmpty(resultObject.optString("annotation"))) {
					annotation = resultObject.getString("annotation");
				}
				// toSpannable throws JSONException when body is not a JSON array, which sends
				// control to the plain-text branch. The text built so far is kept, because this
				// append runs only after toSpannable returns.
				data += Html.toHtml(toSpannable(body, annotation));
				// Html.toHtml writes each tab as "&#9;", and tabs collapse in HTML. The three tabs
				// after each cell become two em spaces so columns stay apart.
				data = data.replaceAll("&#9;&#9;&#9;", "&emsp;&emsp;");
				// The assets base URL lets relative references in the page resolve against the
				// app's asset folder.
				webView.loadDataWithBaseURL("file:///android_asset/", wrapHtml(data), "text/html; charset=utf-8", "UTF-8", null);

			} catch (JSONException e) {
				// The body is not a JSON table, show it as plain text
				if (!TextUtils.isEmpty(annotation)) {
					data += TextUtils.htmlEncode(annotation);
					data += "<br><br>";
				}
				// Html.toHtml escapes the body, so markup in a plain-text body shows up as literal
				// characters.
				data += Html.toHtml(new SpannableString(body));
				webView.loadDataWithBaseURL("file:///android_asset/", wrapHtml(data), "text/html; charset=utf-8", "UTF-8", null);
			}
		} catch (Exception e) {
			// Shows the whole JSON as escaped text without the wrapHtml template, so the monospace
			// style is not applied.
			webView.loadDataWithBaseURL("file:///android_asset/", Html.toHtml(new SpannableString(resultJson)), "text/html; charset=utf-8", "UTF-8", null);
		}

	}


	/**
	 * Builds styled text from a JSON array of rows. An object element's "row" cells are each
	 * followed by three tabs, and the row turns red when "options" equals criticalstyle in any
	 * case. A plain array element puts its first cell in bold and each later cell on its own line.
	 * For example, [{"row":["Na","140"]},["Note","ok"]] gives "Na\t\t\t140\t\t\t\n" then
	 * "Note\nok\n", with Note in bold.
	 */
	public Spannable toSpannable(Object message, String annotation) throws JSONException {

		// Throws JSONException when message is not a JSON array. Errors inside a single row are
		// caught below, so one bad row does not abort the table.
		JSONArray jsonArray = new JSONArray(message.toString());
		SpannableStringBuilder spanTxt = new SpannableStringBuilder();
		if (!TextUtils.isEmpty(annotation)) {
			spanTxt.append(annotation).append("\n\n");
		}

		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				// Marks where this row begins so that the color or bold span covers only this row.
				int start = spanTxt.length();
				if (jsonArray.get(i) instanceof JSONObject) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					JSONArray rowArray = jsonObject.getJSONArray("row");

					for (int j = 0; j < rowArray.length(); j++) {
						spanTxt.append(rowArray.getString(j)).append("\t\t\t");
					}
					if (jsonObject.has("options")) {

						String option = jsonObject.getString("options");
						if (option.equalsIgnoreCase("criticalstyle"))
							spanTxt.setSpan(new ForegroundColorSpan(Color.RED), start, spanTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				} else {

					JSONArray rowArray = jsonArray.getJSONArray(i);
					for (int j = 0; j < rowArray.length(); j++) {
						if (j == 0) {
							spanTxt.append(rowArray.getString(j));
							spanTxt.setSpan(new StyleSpan(Typeface.BOLD), start, spanTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else {
							spanTxt.append("\n").append(rowArray.getString(j));
						}
					}
				}
			} catch (Exception e) {
				// A row that fails, such as an object without "row" or a bare string, is shown as
				// its raw JSON on its own lines. Text appended before the failure stays in place.
				spanTxt.append("\n").append(jsonArray.get(i).toString()).append("\n");
			}
			spanTxt.append("\n");
		}
		return spanTxt;
	}


	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needed so the home item reaches onOptionsItemSelected.
		setHasOptionsMenu(true);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			getActivity().onBackPressed();
			return true;
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (getActivity() != null) {
			getActivity().setTitle("Result");

		}

	}
}
