/*
 * Concrete feedback screen built on FeedbackActivity that inflates activity_feedback and binds its
 * list views. onCreate registers with its own notifier while the base onCreate runs, and then sets
 * the layout. Each setContentView call fires onViewChanged, which binds the RecyclerView and the
 * empty-state view and calls setupRecyclerView. FeedbackActivityBuilder starts the screen from any
 * Context.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FeedbackActivity_ extends FeedbackActivity
    implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    private final Map<Class<?>, Object> injectedObjects = new HashMap<Class<?>, Object>();

    private void injectFields(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    public static FeedbackActivityBuilder builder(Context context) {
        return new FeedbackActivityBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this activity's injector so that the registration inside injectFields lands on
        // it, and restores the previous notifier once the base onCreate returns.
        OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(injector);
        injectFields(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousInjector);
        setContentView(R.layout.activity_feedback);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        injector.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews aViewFinder) {
        // Either view is null if the layout lacks its id. setupRecyclerView runs after both fields
        // are assigned, and again after each later setContentView.
        recyclerView = ((RecyclerView) aViewFinder.internalFindViewById(R.id.feedback_views));
        emptyView = ((ViewGroup) aViewFinder.internalFindViewById(R.id.empty));
        setupRecyclerView();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        injector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        injector.notifyViewChanged(this);
    }

    public static class FeedbackActivityBuilder
        extends ActivityIntentBuilder<FeedbackActivity_.FeedbackActivityBuilder> {
        private androidx.fragment.app.Fragment activity;
        private Fragment fragment;

        public FeedbackActivityBuilder(Context context) {
            super(context, FeedbackActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The constructor assigns neither activity nor fragment, so this takes the context
            // branch. An Activity context starts the screen for a result; any other context starts
            // it plainly, and no result is delivered.
            if (activity != null) {
                activity.startActivityForResult(intent, requestCode);
            } else if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent, lastOptions);
                }
            }

            return new PostActivityStarter(context);
        }
    }

}
