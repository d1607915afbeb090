/*
 * Connects the presence screen to its base class through the AndroidAnnotations view notifier.
 * onCreate installs onViewChangedNotifier_, registers this activity, runs the base onCreate,
 * restores the previous notifier and sets the presence layout. That layout change fires
 * onViewChanged, which stores the status, list and covering views in fields and attaches three
 * click handlers. The builder carries no extras of its own, so the screen reads nothing from its
 * Intent.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds the presence views and rows for PresenceActivity, adds the save menu and runs loadPresence
 * once the views are bound.
 */
public final class PresenceActivity_ extends PresenceActivity implements HasViews, OnViewChangedListener {

    /**
     * Every setContentView overload notifies this notifier, so binding and loading repeat on each
     * layout change.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Registration attaches to the current notifier, so this has to come after replaceNotifier
        // and before the restore.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restoring before setContentView means only this activity's notifier, which holds this
        // activity, hears about the layout.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_presence);
    }

    private void init_(Bundle savedInstanceState) {
        // Unlike the other screens, nothing is read from the Intent, and setIntent is not
        // overridden.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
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

    /**
     * The builder adds no extras of its own; callers use the base builder methods and then start
     * it.
     */
    public static PresenceIntentBuilder intent(Context context) {
        return new PresenceIntentBuilder(context);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated before super is called, so the base class receives the menu with
        // these items already in it and decides the return value.
        getMenuInflater().inflate(R.menu.activity_presence, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing id stores null in its field rather than keeping an earlier view.
        this.moodText = hasViews.internalFindViewById(R.id.mood_text);
        this.summaryText = hasViews.internalFindViewById(R.id.name_text);
        this.statusIcon = hasViews.internalFindViewById(R.id.physician_presence_indicator);
        this.photo = hasViews.internalFindViewById(R.id.profile_image);
        this.presenceList = hasViews.internalFindViewById(R.id.presence_list);
        this.locationRow = hasViews.internalFindViewById(R.id.location_row);
        this.locationText = hasViews.internalFindViewById(R.id.location_text);
        this.coveringRow = hasViews.internalFindViewById(R.id.covering_row);
        this.coveringSwitch = hasViews.internalFindViewById(R.id.covering_switch);
        this.coveringText = hasViews.internalFindViewById(R.id.covering_text);

        // Each view is null-checked on its own, so a layout without one of them just leaves that
        // action unwired.
        if (this.locationRow != null) {
            this.locationRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PresenceActivity_.this.loadLocations();
                }
            });
        }
        // The listener is on coveringText. coveringSwitch is bound above but gets no click
        // listener here.
        if (this.coveringText != null) {
            this.coveringText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PresenceActivity_.this.showCoveringPicker();
                }
            });
        }
        // Tapping the profile photo opens openProfileEditor.
        if (this.photo != null) {
            this.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PresenceActivity_.this.openProfileEditor();
                }
            });
        }
        // This runs after all fields are assigned, including the listeners, and again on every
        // setContentView call.
        loadPresence();
    }

    public static class PresenceIntentBuilder extends ActivityIntentBuilder<PresenceIntentBuilder> {

        public PresenceIntentBuilder(Context context) {
            super(context, PresenceActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Only an Activity context gets the result under requestCode. Any other context starts
            // the screen without one, and no result comes back.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }
    }
}
