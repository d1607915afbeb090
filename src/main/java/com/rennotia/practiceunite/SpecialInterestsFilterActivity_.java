/*
 * Adds view binding and the "filter" extra to SpecialInterestActivity2. onCreate makes
 * viewDelegate current and registers this activity with it, loads the filter, runs the base
 * onCreate, restores the previous notifier and sets the simple list layout. That fires
 * onViewChanged, which hooks row taps to toggleInterest and then calls initList. The intent
 * builder writes the filter under the same key that loadExtras reads, and setIntent reads it again
 * for a new intent.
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
 * Binds the interest list and the "filter" extra for SpecialInterestActivity2.
 */
public final class SpecialInterestsFilterActivity_ extends SpecialInterestActivity2 implements HasViews, OnViewChangedListener {

    /**
     * Calls onViewChanged whenever a content view is set on this activity.
     */
    private final OnViewChangedNotifier viewDelegate = new OnViewChangedNotifier();

    /**
     * The bundle argument is not read; the filter comes only from the intent.
     */
    private void injectDependencies(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loadExtras();
    }

    /**
     * The filter goes into the base class's static field, which the list reads.
     */
    private void loadExtras() {
        Bundle extras_ = getIntent().getExtras();
        // Without a "filter" key the field keeps its value, so an intent with no filter leaves the
        // earlier one in place.
        if (extras_ != null && extras_.containsKey("filter")) {
            filter = (PhysicianOptions) extras_.getSerializable("filter");
        }
    }

    /**
     * Returns a builder for an intent aimed at SpecialInterestsFilterActivity_; chain filter and
     * then start it.
     */
    public static SpecialInterestsFilterIntentBuilder createIntentBuilder(Context context) {
        return new SpecialInterestsFilterIntentBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap comes before injectDependencies so the listener is registered on viewDelegate,
        // and it is undone after the base onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewDelegate);
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout triggers onViewChanged, so the filter is already loaded when initList
        // runs.
        setContentView(R.layout.simple_list);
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
        // Keeps the filter in step with the newest intent, which onCreate alone would not do.
        super.setIntent(newIntent);
        loadExtras();
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // android.R.id.list is the list in simple_list; when it is missing no tap handler is
        // attached, but initList still runs.
        AdapterView<?> list = finder.internalFindViewById(android.R.id.list);
        if (list != null) {
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position is the tapped row index, passed on as is.
                    SpecialInterestsFilterActivity_.this.toggleInterest(position);
                }
            });
        }
        // Runs after the listener is attached, so the list is filled once the tap handling exists.
        initList();
    }

    public static class SpecialInterestsFilterIntentBuilder extends ActivityIntentBuilder<SpecialInterestsFilterIntentBuilder> {

        public SpecialInterestsFilterIntentBuilder(Context context) {
            super(context, SpecialInterestsFilterActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The request code is used only when the context is an Activity; any other context
            // starts the activity plainly, with no result.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

        /**
         * Stored under "filter" and read back with getSerializable in loadExtras, so both keys
         * must stay the same.
         */
        public SpecialInterestsFilterIntentBuilder filter(PhysicianOptions filter) {
            return super.extra("filter", filter);
        }
    }
}
