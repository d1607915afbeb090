/*
 * Launches the advanced filter screen. onCreate reads the "filter" and "filteredDegrees" extras
 * into inherited fields before the base onCreate runs. It then sets the layout, and that
 * setContentView call fires onViewChanged, which binds the results list, toolbar and title and
 * calls setupViews. The nested builder creates the Intent from a support Fragment and starts the
 * screen so that its result returns to that fragment.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

public final class AdvancedFilterActivity_ extends AdvancedFilterBaseActivity implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier viewDelegate = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> injectedObjects = new HashMap<>();

    /**
     * This runs while viewDelegate is the installed static notifier, so the registration attaches
     * this activity to viewDelegate rather than to an outer notifier.
     */
    private void injectAndLoadExtras(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loadExtras();
    }

    /**
     * A field is overwritten only when its key is present. If the Intent has no extras or lacks a
     * key, the earlier value stays, so after setIntent a field can keep a value from the previous
     * Intent.
     */
    private void loadExtras() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("filter")) {
                originalFilterJson = extras_.getString("filter");
            }
            if (extras_.containsKey("filteredDegrees")) {
                filteredDegrees = extras_.getString("filteredDegrees");
            }
        }
    }

    public static AdvancedFilterIntentBuilder builder(androidx.fragment.app.Fragment fragment) {
        return new AdvancedFilterIntentBuilder(fragment);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The caller's notifier is restored right after the base onCreate, so only this activity's
        // injection registers with viewDelegate. The layout is set after the restore and still
        // reaches this activity through viewDelegate.
        OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(viewDelegate);
        injectAndLoadExtras(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousInjector);
        setContentView(R.layout.fragment_advanced_filter);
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
        // Every setContentView overload ends here, so these lookups and setupViews run again each
        // time the content view is replaced. An id that is absent from the new layout leaves its
        // field null.
        resultsList = (RecyclerView) finder.internalFindViewById(R.id.filter_view);
        toolbar = (Toolbar) finder.internalFindViewById(R.id.toolbar);
        titleText = (TextView) finder.internalFindViewById(R.id.toolbar_title);

        setupViews();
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

    public static class AdvancedFilterIntentBuilder extends ActivityIntentBuilder<AdvancedFilterIntentBuilder> {

        private androidx.fragment.app.Fragment activity;
        private Fragment fragment;

        /**
         * The fragment should be attached, because its getActivity() supplies the context that the
         * base builder stores.
         */
        public AdvancedFilterIntentBuilder(androidx.fragment.app.Fragment activity) {
            super(activity.getActivity(), AdvancedFilterActivity_.class);
            this.activity = activity;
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

        public AdvancedFilterIntentBuilder filter(String value) {
            return super.extra("filter", value);
        }

        public AdvancedFilterIntentBuilder ids(String value) {
            return super.extra("filteredDegrees", value);
        }
    }
}
