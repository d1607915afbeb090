/*
 * Extends TabbedHomeActivity to bind its tab container at runtime. onCreate makes this instance's
 * notifier current and registers the listener before the parent's onCreate runs; no intent extras
 * are read. Setting the content view triggers onViewChanged, which stores the fragment container
 * and bottom bar, then calls setupTabs. Up/home closes the screen through closeScreen, and the
 * nested builder starts this activity from a Context.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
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

public final class EngagementActivity_ extends TabbedHomeActivity implements HasViews,OnViewChangedListener {

    private final OnViewChangedNotifier viewHelper = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> injectedObjects = new HashMap<>();

    private void injectFromBundle(Bundle state) {
        // Only registration happens here; neither the saved state nor the intent is read.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }


    /**
     * Offers only a Context constructor; extras, flags and options come from the inherited builder
     * methods.
     */
    public static class EngagementBuilder extends ActivityIntentBuilder<EngagementBuilder> {

        private Fragment fragment;

        public EngagementBuilder(Context context) {
            super(context, EngagementActivity_.class);
        }

        private androidx.fragment.app.Fragment supportFragment;

        @Override
        public PostActivityStarter startForResult(int requestCode){
            if(supportFragment != null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode, lastOptions);
            } else if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity)context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

    }

    /**
    * Get the ActivityBuilder for creating Intents
    */
    public static EngagementBuilder createBuilder(Context context) {
        return new EngagementBuilder(context);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration must happen while viewHelper is current; the previous notifier is restored
        // once the parent's onCreate returns.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(viewHelper);
        injectFromBundle(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
        // The override fires viewHelper, so the tabs are set up only after this layout is in
        // place.
        setContentView(R.layout.activity_engagement);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            // Home is consumed by closeScreen; all other items are handled by super.
            case android.R.id.home:
                closeScreen();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        viewHelper.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        // Both fields may be null if the layout lacks the ids; setupTabs is called regardless.
        container = viewFinder.internalFindViewById(R.id.fragment_container);
        bottomBar = viewFinder.internalFindViewById(R.id.bottomBar);
        // Runs again whenever the content view changes, since every setContentView overload fires
        // the notifier.
        setupTabs();
    }



    @Override
    public void setContentView(View v) {
        super.setContentView(v);
        viewHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View v, ViewGroup.LayoutParams lp) {
        super.setContentView(v,lp);
        viewHelper.notifyViewChanged(this);
    }
}
