/*
 * Concrete dashboard activity that binds the views DashboardActivityBase needs, then calls its
 * setupView. During onCreate it installs its own OnViewChangedNotifier, so the listener that
 * injectExtras registers attaches to it, and then restores the previous notifier. Every
 * setContentView overload notifies that notifier, which calls onViewChanged. onViewChanged looks
 * up the grid, logo, toolbar and title and then calls setupView. DashboardIntentBuilder builds the
 * intent that starts this activity and chooses how to launch it for a result.
 */
package com.rennotia.practiceunite.outside;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.rennotia.practiceunite.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

public final class DashboardActivity_
    extends DashboardActivityBase
    implements HasViews, OnViewChangedListener
{

    private final Map<Class<?>, Object> instances = new HashMap<>();
    private final OnViewChangedNotifier activityInjector = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle icicle) {
        // replaceNotifier returns the notifier that was installed before. Swapping around
        // super.onCreate makes the registration in injectExtras land on activityInjector.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(activityInjector);
        injectExtras(icicle);
        super.onCreate(icicle);
        OnViewChangedNotifier.replaceNotifier(previous);
        // Setting the layout after the notifier is restored still works, because activityInjector
        // itself holds the listener; the override fires onViewChanged and so setupView.
        setContentView(R.layout.activity_dashboard);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void injectExtras(Bundle args) {
        // The Bundle is not read. This only registers the activity as a listener on whichever
        // notifier is installed, which is activityInjector during onCreate.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // These lookups must finish before setupView, which uses gridView, toolbar and
        // toolbarTitle straight away.
        gridView = (GridView) finder.internalFindViewById(R.id.grid_view);
        hospLogo = (ImageView) finder.internalFindViewById(R.id.hosp_logo);
        toolbar = (Toolbar) finder.internalFindViewById(R.id.toolbar);
        toolbarTitle = (TextView) finder.internalFindViewById(R.id.toolbar_title);
        setupView();
    }

    @Override
    public void setContentView(View arg0, ViewGroup.LayoutParams arg1) {
        super.setContentView(arg0, arg1);
        // Each overload notifies after the content is set, so the view lookups find views in the
        // new layout.
        activityInjector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View arg0) {
        super.setContentView(arg0);
        activityInjector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(int id) {
        super.setContentView(id);
        activityInjector.notifyViewChanged(this);
    }

    /**
     * Entry point for starting the dashboard, as DashboardActivity_.intentBuilder(context)
     * followed by a start call.
     */
    public static DashboardIntentBuilder intentBuilder(Context context) {
        return new DashboardIntentBuilder(context);
    }

    public static class DashboardIntentBuilder
        extends ActivityIntentBuilder<DashboardIntentBuilder>
    {

        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        public DashboardIntentBuilder(Context context) {
            super(context, DashboardActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (supportFragment!= null) {
                supportFragment.startActivityForResult(intent, requestCode);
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
