/*
 * Connects the physician filter menu screen to its base class through the AndroidAnnotations view
 * notifier. onCreate temporarily makes viewDelegate the current notifier, registers this activity
 * and reads the "filter" extra before the base onCreate runs. It then restores the previous
 * notifier and sets the simple_list layout. That layout change fires onViewChanged, which routes
 * row taps to onFilterMenuItem and calls setupAdapter. Results from sub-filter screens come back
 * through onActivityResult and go to onFilterResult.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.core.app.ActivityCompat;

import com.rennotia.practiceunite.model.PhysicianOptions;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds the filter list, the "filter" extra and the sub-filter results for FilterSelectActivity.
 */
public final class PhysicianFilterActivity_ extends FilterSelectActivity implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier viewDelegate = new OnViewChangedNotifier();

    private void injectDependencies(Bundle savedInstanceState) {
        // Registration attaches to whichever notifier is current, so this must run while
        // viewDelegate is installed by onCreate.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loadExtras();
    }

    private void loadExtras() {
        Bundle extras_ = getIntent().getExtras();
        // When there are no extras or no "filter" key, filter keeps its value. A stored null sets
        // it to null.
        if (extras_ != null && extras_.containsKey("filter")) {
            filter = (PhysicianOptions) extras_.getSerializable("filter");
        }
    }

    /**
     * Callers chain filter(...) on the builder and usually start the screen with startForResult.
     */
    public static PhysicianFilterIntentBuilder newFilterBuilder(Context context) {
        return new PhysicianFilterIntentBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewDelegate);
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        // The previous notifier is restored before setContentView, so only viewDelegate, which
        // already holds this activity, is notified when the layout is set.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.simple_list);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class sees every result first. Results with any other request code go no
        // further here.
        super.onActivityResult(requestCode, resultCode, data);
        // Both sub-filters are started with request code 1 and return the whole filter.
        if (requestCode == 1) {
            // resultCode and data are passed on unchecked, including a cancelled result, whose
            // data may be null.
            onFilterResult(resultCode, data);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        viewDelegate.notifyViewChanged(this);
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

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // After super.setIntent, getIntent returns newIntent, so its "filter" value replaces the
        // field.
        loadExtras();
    }

    @Override
    public void onViewChanged(HasViews finder) {
        AdapterView<?> list = finder.internalFindViewById(android.R.id.list);
        if (list != null) {
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only the row position reaches onFilterMenuItem.
                    PhysicianFilterActivity_.this.onFilterMenuItem(position);
                }
            });
        }
        // setupAdapter runs even when no list view was found, and again on every setContentView
        // call.
        setupAdapter();
    }

    public static class PhysicianFilterIntentBuilder extends ActivityIntentBuilder<PhysicianFilterIntentBuilder> {

        public PhysicianFilterIntentBuilder(Context context) {
            super(context, PhysicianFilterActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (context instanceof Activity) {
                // Only an Activity context can receive the result. Any other context starts the
                // screen without a request code, so no result comes back.
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

        public PhysicianFilterIntentBuilder filter(PhysicianOptions filter) {
            // The filter travels as a Serializable extra under "filter".
            return super.extra("filter", filter);
        }
    }
}
