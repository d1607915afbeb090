/*
 * Sets up TermsActivity's fields and views before and around its lifecycle. onCreate makes this
 * object's notifier current, registers for view changes and reads the userJson extra, all before
 * the parent's onCreate runs. The terms layout is set afterwards, and setting it calls
 * onViewChanged, which binds the views and then loads the page. setIntent reads the extra again.
 * IntentBuilder_ puts the extra under the same key that injectExtras_ reads.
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

import androidx.core.app.ActivityCompat;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps TermsActivity. It copies userJson from the extras, binds the web view and the two
 * buttons, and loads the terms page once the views are bound.
 */
public final class TermsActivity_ extends TermsActivity implements HasViews, OnViewChangedListener {

    /**
     * Receives this activity's registration in init_ and calls onViewChanged each time any
     * setContentView overload installs a view.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> injectableMap_ = new HashMap<>();

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    private void injectExtras_() {
        // getExtras returns null when the intent has no extras. In that case, and when the key is
        // absent, userJson keeps whatever value it already had.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey("userJson")) {
                userJson = extras_.getString("userJson");
            }
        }
    }

    public static IntentBuilder_ intentBuilder(Context context) {
        return new IntentBuilder_(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ registers through a static call that goes to whichever notifier is current, so
        // this notifier is swapped in first and the earlier one restored afterwards. Because init_
        // runs before super.onCreate, the parent already sees userJson set.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the notifier is restored, and binding still happens because
        // setContentView notifies onViewChangedNotifier_ directly.
        setContentView(R.layout.activity_terms);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies only after the parent has installed the views, so lookups in onViewChanged can
        // find them. Each further setContentView call binds the views and loads the page again.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        // A replacement intent is read again for userJson; if it lacks the key, the old value
        // stays.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        webView = (WebView) hasViews.internalFindViewById(R.id.webView);
        acceptButton = (Button) hasViews.internalFindViewById(R.id.acceptButton);
        declineButton = (Button) hasViews.internalFindViewById(R.id.declineButton);
        // internalFindViewById returns null when the layout has no such id, so each click handler
        // is attached only to a button that exists.
        if (acceptButton != null) {
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TermsActivity_.this.routeAfterLogin();
                }
            });
        }
        if (declineButton != null) {
            declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TermsActivity_.this.close();
                }
            });
        }
        // Runs at the end of every view change, after the buttons are wired.
        loadTermsPage();
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {
        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, TermsActivity_.class);
        }

        /**
         * Starts from the most specific owner that is set: a support fragment, then a platform
         * fragment, then an activity context. A context that is not an activity cannot receive a
         * result, so it only starts the activity and requestCode goes unused.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else if (fragment_ != null) {
                fragment_.startActivityForResult(intent, requestCode, lastOptions);
            } else if (context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

        public IntentBuilder_ userJson(String userJson) {
            // Uses the same key that injectExtras_ reads, so the value reaches the activity's
            // userJson field.
            return super.extra("userJson", userJson);
        }
    }
}
