/*
 * Hooks a department list onto DepartmentSearchActivity. onCreate installs a per-instance notifier
 * and inflates the simple_list layout. onViewChanged looks up the platform list id
 * android.R.id.list, sends item taps to openDepartment with the tapped position, then calls
 * setupList. No extras are read and no menu is inflated here. IntentBuilder_ launches this class,
 * preferring a fragment when one is held and otherwise using the builder's context.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.HashMap;
import java.util.Map;

import androidx.core.app.ActivityCompat;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SchedulingDepartmentActivity_ extends DepartmentSearchActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> injectableMap_ = new HashMap<>();

    public static IntentBuilder_ intentBuilder(Context context)
    {
        return new IntentBuilder_(context);
    }

    private void init_(Bundle bundle)
    {
        // Only registers the listener, since no extras are read; it must run while the instance
        // notifier is current.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int i)
    {
        return findViewById(i);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        // View-change notifications raised during initialization go to this activity's notifier
        OnViewChangedNotifier onviewchangednotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(onviewchangednotifier);
        // Triggers onViewChanged via the overridden setContentView, after the parent's onCreate
        // has run.
        setContentView(R.layout.simple_list);
    }

    @Override
    public void setContentView(int i)
    {
        super.setContentView(i);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasviews)
    {
        // Fetched by the platform id as a plain AdapterView, so any AdapterView subclass in the
        // layout works; the value is not kept in a field.
        AdapterView adapterview = (AdapterView)hasviews.internalFindViewById(android.R.id.list);
        if (adapterview != null)
        {
            adapterview.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
            {

                @Override
                public void onItemClick(AdapterView adapterview1, View view, int i, long l)
                {
                    // i is the list position; the row id l is ignored.
                    SchedulingDepartmentActivity_.this.openDepartment(i);
                }

            });
        }
        // Runs after the listener is set; each content change re-runs it.
        setupList();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutparams)
    {
        super.setContentView(view, layoutparams);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }


    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_>
    {

        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        @Override
        public PostActivityStarter startForResult(int i)
        {
            // With no fragment held and a plain Context, the intent is started without a result
            // and i is unused.
            if (supportFragment != null)
            {
                supportFragment.startActivityForResult(intent, i);
            } else
            if (fragment != null)
            {
                fragment.startActivityForResult(intent, i, lastOptions);
            } else
            if (context instanceof Activity)
            {
                ActivityCompat.startActivityForResult((Activity)context, intent, i, lastOptions);
            } else
            {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

        public IntentBuilder_(Context context)
        {
            super(context, SchedulingDepartmentActivity_.class);
        }
    }

}
