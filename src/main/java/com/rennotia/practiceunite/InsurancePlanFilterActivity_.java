/*
 * Connects the insurance plan list screen to its base class through the AndroidAnnotations view
 * notifier. onCreate makes viewDelegate the current notifier, registers this activity with it, and
 * reads the Intent extras into filter and singleSelect before the base onCreate runs. It then puts
 * the previous notifier back. Setting the simple_list layout fires onViewChanged, which hooks list
 * taps to onPlanClicked and calls setupList. Callers use the nested builder to pass the filter and
 * the consult flag and to start the screen, optionally for a result.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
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
 * Binds the plan list, the "filter" and "forConsult" extras and the menu for
 * InsurancePlanListActivity.
 */
public final class InsurancePlanFilterActivity_ extends InsurancePlanListActivity implements HasViews, OnViewChangedListener {

    /**
     * Each setContentView overload calls this notifier after the new layout is in place, so
     * onViewChanged runs again on every layout change.
     */
    private final OnViewChangedNotifier viewDelegate = new OnViewChangedNotifier();

    /**
     * This must run while viewDelegate is the current notifier, because
     * registerOnViewChangedListener attaches to whichever notifier is current at that moment.
     * savedInstanceState is not read here.
     */
    private void injectDependencies(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loadExtras();
    }

    /**
     * A missing key leaves its field as it was. "forConsult" turns on single selection.
     */
    private void loadExtras() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey("filter")) {
                // If another Serializable type was stored under this key, the cast throws
                // ClassCastException. If null was stored under the key, filter becomes null.
                filter = (PhysicianOptions) extras_.getSerializable("filter");
            }
            if (extras_.containsKey("forConsult")) {
                singleSelect = extras_.getBoolean("forConsult");
            }
        }
    }

    /**
     * Callers chain filter(...) and forConsult(...) on the result and then call start or
     * startForResult.
     */
    public static InsurancePlanFilterIntentBuilder newInsurancePlanFilterBuilder(Context context) {
        return new InsurancePlanFilterIntentBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate, so a passed filter keeps the base class from
        // loading the user's own plans.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewDelegate);
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        // The previous notifier is restored right after super.onCreate, so listeners registered
        // later go to that notifier and not to viewDelegate.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set last, so filter, singleSelect and the base class state already exist
        // when onViewChanged binds the list and calls setupList.
        setContentView(R.layout.simple_list);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home (up) item goes through goBack. Returning true consumes the event, so super
        // never sees it.
        if (id == android.R.id.home) {
            goBack();
            return true;
        }
        // Any id other than home and menu_clear falls through to the base class.
        if (id == R.id.menu_clear) {
            clearSelection();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The notifier is called after super.setContentView, so the new view tree exists when
        // onViewChanged looks up android.R.id.list.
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
        // By this point getIntent returns newIntent, so its filter and forConsult values replace
        // the old ones. Nothing here redraws the list.
        loadExtras();
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // A layout without android.R.id.list gets no click listener, but setupList still runs.
        AdapterView<?> list = finder.internalFindViewById(android.R.id.list);
        if (list != null) {
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only the row position is passed on. The parent, the row view and the row id
                    // are ignored.
                    InsurancePlanFilterActivity_.this.onPlanClicked(position);
                }
            });
        }
        setupList();
    }

    public static class InsurancePlanFilterIntentBuilder extends ActivityIntentBuilder<InsurancePlanFilterIntentBuilder> {

        public InsurancePlanFilterIntentBuilder(Context context) {
            super(context, InsurancePlanFilterActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // With an Activity context, the result returns to that Activity's onActivityResult
            // under requestCode. With any other context the screen just starts, requestCode is
            // dropped and no result comes back. lastOptions is whatever options bundle was set on
            // the builder and may be null.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

        public InsurancePlanFilterIntentBuilder filter(PhysicianOptions filter) {
            // The filter is stored as a Serializable extra under "filter", which loadExtras reads
            // back into filter.
            return super.extra("filter", filter);
        }

        public InsurancePlanFilterIntentBuilder forConsult(boolean forConsult) {
            // For example, forConsult(true) puts true under "forConsult", and loadExtras copies it
            // into singleSelect.
            return super.extra("forConsult", forConsult);
        }
    }
}
