/*
 * Sets up the consult detail screen in the usual injection order. The consult id is read before
 * the base onCreate, and the notifier is swapped only around that call. The layout is set
 * afterwards, so the view-change callback does the binding. setIntent rereads the id, and the
 * nested builder writes it under the same key.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows one consult chosen by the "consult_id" extra. It binds the detail views, wires the status
 * and view-image clicks, then calls loadConsult.
 */
public final class ConsultDetailsActivity_ extends ConsultDetailsBaseActivity implements HasViews, OnViewChangedListener {

    /**
     * Holds the view-changed listeners registered during injection and calls them whenever a
     * content view is set.
     */
    private final OnViewChangedNotifier viewDelegate = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> injectedObjects = new HashMap<>();

    /**
     * This runs while viewDelegate is the static notifier, so the registration reaches this
     * instance. consultId is then read before the base onCreate.
     */
    private void injectDependencies(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loadExtras();
    }

    private void loadExtras() {
        Bundle extras_ = getIntent().getExtras();
        // With no extras or no "consult_id" key, consultId keeps whatever it held. After
        // setIntent, that can be the id from the previous Intent.
        if (extras_!= null && extras_.containsKey("consult_id")) {
            consultId = extras_.getInt("consult_id");
        }
    }

    public static ConsultDetailsIntentBuilder builder(Context context) {
        return new ConsultDetailsIntentBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The caller's notifier is put back right after the base onCreate and before
        // setContentView, so only this activity's injection registers with viewDelegate.
        OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(viewDelegate);
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousInjector);
        setContentView(R.layout.activity_consult_details);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        viewDelegate.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        loadExtras();
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // A lookup whose id is absent from the layout leaves that field null. Only the two
        // clickable views are null-checked before listeners are attached.
        dateView = (TextView) finder.internalFindViewById(R.id.dateTextView);
        npiView = (TextView) finder.internalFindViewById(R.id.npiTextView);
        roleTitle = (TextView) finder.internalFindViewById(R.id.fromToTextView1);
        roleLabel = (TextView) finder.internalFindViewById(R.id.fromToTextView2);
        partnerView = (TextView) finder.internalFindViewById(R.id.physicianTextView);
        firstNameView = (TextView) finder.internalFindViewById(R.id.firstNameTextView);
        lastNameView = (TextView) finder.internalFindViewById(R.id.lastNameTextView);
        birthdateView = (TextView) finder.internalFindViewById(R.id.birthdateTextView);
        ssnView = (TextView) finder.internalFindViewById(R.id.ssnTextView);
        emailView = (TextView) finder.internalFindViewById(R.id.emailTextView);
        phoneView = (TextView) finder.internalFindViewById(R.id.phoneTextView);
        locationView = (TextView) finder.internalFindViewById(R.id.locationTextView);
        insurancePlanView = (TextView) finder.internalFindViewById(R.id.insuranceTextView);
        reasonView = (TextView) finder.internalFindViewById(R.id.reasonTextView);
        commentsView = (TextView) finder.internalFindViewById(R.id.commentsTextView);
        attachmentGroup = (ViewGroup) finder.internalFindViewById(R.id.viewContainer);
        statView = (TextView) finder.internalFindViewById(R.id.stat_text_box);
        actionButton = (Button) finder.internalFindViewById(R.id.consult_status_button);
        imageView = (ImageView) finder.internalFindViewById(R.id.consultImageView);
        imageContainer = (LinearLayout) finder.internalFindViewById(R.id.attachedPhotoContainer);
        webView = (WebView) finder.internalFindViewById(R.id.webView);
        scrollView = (ScrollView) finder.internalFindViewById(R.id.mainContainer);
        // This button is held in a local because only its click handler is needed.
        View view_viewImageButton = finder.internalFindViewById(R.id.viewImageButton);
        if (actionButton!= null) {
            actionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ConsultDetailsActivity_.this.showResponseActions();
                }
            });
        }
        if (view_viewImageButton!= null) {
            view_viewImageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ConsultDetailsActivity_.this.openImagePreview();
                }
            });
        }
        // loadConsult comes last, so every view field it may fill has already been bound. Since
        // each setContentView overload notifies, it reruns whenever the content view is replaced.
        loadConsult();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewDelegate.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewDelegate.notifyViewChanged(this);
    }

    public static class ConsultDetailsIntentBuilder extends ActivityIntentBuilder<ConsultDetailsIntentBuilder> {

        private androidx.fragment.app.Fragment activity;
        private Fragment fragment;

        public ConsultDetailsIntentBuilder(Context context) {
            super(context, ConsultDetailsActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (activity!= null) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Writes an int under "consult_id", the key and type that loadExtras reads.
         */
        public ConsultDetailsIntentBuilder consultId(int value) {
            return super.extra("consult_id", value);
        }
    }
}
