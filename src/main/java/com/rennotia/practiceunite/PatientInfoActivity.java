/*
 * Shows a server-hosted patient info update page in a WebView for the patientId extra, then clears
 * that patient's updated flag in the local database; an invalid id closes the screen at once.
 */
package com.rennotia.practiceunite;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.model.Patient;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

public class PatientInfoActivity extends PracticeUniteActivity {

    @Extra int patientId;

    @ViewById Toolbar toolbar;
    @ViewById WebView webView;


    @Click void goBack() { finish(); }

    @AfterViews
    void loadPatientInfo() {

        // Ids of zero or less, including 0, close the screen with a toast.
        if (patientId <= 0) {
            App.showToast("Patient not found");
            finish();
            return;
        }

        try {
            Patient patient = getDatabaseHelper().getPatientDao().queryForId(patientId);
            // The title comes from the patient's toString, and a lookup error leaves the default
            // title.
            if (patient != null) setTitle(patient.toString());
        } catch (Exception e) {
        }

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The URL ends with the patient id, and the common headers go with this first page load.
        webView.loadUrl(ServerApi.buildUrl("/pub/patient-info-update/mobile/") + patientId,
                ServerApi.getCommonHeaders());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());


        try {

            // The updated flag is cleared once the page is opened; a missing patient or a database
            // error is silently ignored.
            Patient patient = getDatabaseHelper().getPatientDao().queryForId(patientId);
            patient.updated = false;
            getDatabaseHelper().getPatientDao().update(patient);
        } catch (Exception e) {}
    }

}
