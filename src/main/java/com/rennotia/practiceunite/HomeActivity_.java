/*
 * Subclass of HomeActivity that supplies the layout, fills its view fields by id, handles one
 * activity result and offers a builder for launching. The notifier installed around super.onCreate
 * picks up this object as its listener. Every later setContentView call then fires onViewChanged,
 * which fills the fields and calls initViews. The builder can also add an openedFromLauncher
 * extra.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

/**
 * Launch this subclass rather than HomeActivity. It sets the dashboard layout, binds the header,
 * grid and push-banner views, runs initViews, and routes request code 11 to handleCameraResult.
 */
public final class HomeActivity_ extends HomeActivity implements HasViews, OnViewChangedListener {

    /**
     * Receives this activity as its listener during init_; each setContentView overload fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> injectedObjects = new HashMap<>();

    /**
     * Must run while onViewChangedNotifier_ is the current notifier, which is why onCreate calls
     * it between the two replaceNotifier calls.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    /**
     * intent, intentBuilder and newHomeBuilder each return a new builder for this subclass; they
     * differ only in name.
     */
    public static HomeIntentBuilder intent(Context context) {
        return new HomeIntentBuilder(context);
    }

    public static HomeIntentBuilder intentBuilder(Context context) {
        return new HomeIntentBuilder(context);
    }

    public static HomeIntentBuilder newHomeBuilder(Context context) {
        return new HomeIntentBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is kept so it can be restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // HomeActivity.onCreate has read "openedFromLauncher" by now, so initViews takes the
        // matching reveal path.
        setContentView(R.layout.activity_home);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The notify follows the base call, so lookups see the newly inflated layout; a second
        // setContentView rebinds every field and runs initViews again.
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from the layout leaves its field null. initViews runs after all are bound.
        this.logoView = hasViews.internalFindViewById(R.id.logoView);
        // No casts are used; the generic internalFindViewById takes each field's type, so a view
        // of the wrong class fails with ClassCastException at the assignment.
        this.componentGrid = hasViews.internalFindViewById(R.id.componentGrid);
        this.photoView = hasViews.internalFindViewById(R.id.photoView);
        this.badgeImage = hasViews.internalFindViewById(R.id.badgeImage);
        this.subtitleView = hasViews.internalFindViewById(R.id.subtitleView);
        this.nameView = hasViews.internalFindViewById(R.id.nameView);
        this.locationView = hasViews.internalFindViewById(R.id.locationView);
        this.presenceText = hasViews.internalFindViewById(R.id.presenceText);
        this.presenceContainer = hasViews.internalFindViewById(R.id.presenceContainer);
        this.toolbar = hasViews.internalFindViewById(R.id.toolbar);
        this.contentView = hasViews.internalFindViewById(R.id.contentView);
        this.pushAlertText = hasViews.internalFindViewById(R.id.pushAlertText);
        this.pushBanner = hasViews.internalFindViewById(R.id.pushBanner);
        this.enableNotificationsButton = hasViews.internalFindViewById(R.id.enableNotificationsButton);
        initViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class sees every result first; the switch then acts only on code 11 and ignores
        // all others.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 11:
                // The camera started by openCamera.
                handleCameraResult(resultCode, data);
                break;
        }
    }

    public static class HomeIntentBuilder extends ActivityIntentBuilder<HomeIntentBuilder> {

        public HomeIntentBuilder(Context context) {
            super(context, HomeActivity_.class);
        }

        /**
         * Only an Activity gets a result back. A plain Context drops requestCode.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

        /**
         * Writes the "openedFromLauncher" key that HomeActivity.onCreate reads.
         */
        public HomeIntentBuilder fromLauncher(boolean openedFromLauncher) {
            // A boolean extra; if the builder never calls this, the key is absent from the intent.
            return super.extra("openedFromLauncher", openedFromLauncher);
        }
    }
}
