/*
 * Starts a wall screen for the id carried in the "physicianId" extra and gives its container view
 * to the superclass once the layout exists. onCreate makes this activity's notifier current around
 * super.onCreate, reads the extra into wallId and only then sets the layout. Each setContentView
 * overload notifies onViewChanged, which binds rootLayout and calls showWallFragment. setIntent
 * reads the extra again, so a new Intent updates wallId.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

public final class UserWallActivity_ extends WallActivity implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    private final Map<Class<?>, Object> components = new HashMap<Class<?>, Object>();

    private void injectFromBundle(Bundle bundle) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loadExtras();
    }

    /**
     * With no extras or no "physicianId" key, wallId keeps its previous value.
     */
    private void loadExtras() {
        Bundle extras;
        if (((extras = getIntent().getExtras()) != null) && extras.containsKey("physicianId")) {
            this.wallId = extras.getInt("physicianId");
        }
    }

    public static class UserWallIntentBuilder extends ActivityIntentBuilder<UserWallIntentBuilder> {

        private androidx.fragment.app.Fragment supportFragment;
        private android.app.Fragment fragment;

        public UserWallIntentBuilder(Context context) {
            super(context, UserWallActivity_.class);
        }

        /**
         * Stores the value under the "physicianId" key, which loadExtras reads back into wallId.
         */
        public UserWallIntentBuilder userId(int physicianId) {
            return super.extra("physicianId", physicianId);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The launcher is chosen in order: support fragment, platform fragment, activity, then
            // plain context. A plain context only starts the screen and cannot deliver a result.
            if (this.supportFragment != null) {
                this.supportFragment.startActivityForResult(intent, requestCode);
            } else if (this.fragment != null) {
                this.fragment.startActivityForResult(intent, requestCode, lastOptions);
            } else if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

    }

    public static UserWallIntentBuilder newBuilder(Context context) {
        return new UserWallIntentBuilder(context);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // While injector is current, the registerOnViewChangedListener call in injectFromBundle
        // adds this activity to it. The previous notifier is restored after super.onCreate.
        OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(injector);
        injectFromBundle(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousInjector);
        // The layout is set after the extras are read, so the onViewChanged it triggers runs
        // showWallFragment with wallId already set.
        setContentView(R.layout.activity_user_wall);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId_ = item.getItemId();
        // The toolbar home button closes the wall, and every other item goes to the superclass.
        if (itemId_ == android.R.id.home) {
            closeWall();
            return (true);
        }
        return (super.onOptionsItemSelected(item));
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        injector.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent intent) {
        super.setIntent(intent);
        loadExtras();
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // If the layout has no fragment_container, rootLayout is null, but showWallFragment is
        // still called.
        this.rootLayout = ((ViewGroup) finder.internalFindViewById(R.id.fragment_container));
        showWallFragment();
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

}
