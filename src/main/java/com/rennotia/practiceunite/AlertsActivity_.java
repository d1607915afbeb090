/*
 * Wraps the alerts screen with view-change wiring. onCreate registers this activity on its own
 * notifier around the base onCreate, then sets the alerts layout, and that setContentView call
 * triggers onViewChanged, which calls loadAlerts. The nested builder starts the screen from any
 * Context and reads or writes no extras.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

public final class AlertsActivity_ extends AlertsActivity implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier viewDelegate = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> injectedObjects = new HashMap<>();

    /**
     * This must run while viewDelegate is the installed notifier, so that the registration targets
     * this instance.
     */
    private void injectDependencies(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    public static AlertsIntentBuilder intent(Context context) {
        return new AlertsIntentBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Because the previous notifier is restored after the base onCreate, only injection done
        // inside this window registers with viewDelegate.
        OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(viewDelegate);
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousInjector);
        setContentView(R.layout.activity_alerts);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        viewDelegate.notifyViewChanged(this);
    }

    /**
     * Each setContentView overload below notifies viewDelegate, so loadAlerts runs once per layout
     * set rather than once per activity. Setting the view twice loads the alerts twice.
     */
    @Override
    public void onViewChanged(HasViews finder) {
        loadAlerts();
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

    public static class AlertsIntentBuilder extends ActivityIntentBuilder<AlertsIntentBuilder> {

        private androidx.fragment.app.Fragment activity;
        private Fragment fragment;

        public AlertsIntentBuilder(Context context) {
            super(context, AlertsActivity_.class);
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
    }
}
