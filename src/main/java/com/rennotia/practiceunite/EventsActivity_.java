/*
 * Drives the event list screen on top of EventsActivity. onCreate registers this activity with its
 * own view notifier, runs the superclass, restores the previous notifier and inflates the events
 * layout. The resulting onViewChanged call attaches an item-click handler to the list with the id
 * android.R.id.list and then calls refreshEvents. EventsIntentBuilder launches the screen with no
 * extras.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.core.app.ActivityCompat;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

public final class EventsActivity_
        extends EventsActivity
        implements HasViews, OnViewChangedListener {

    /**
     * Made current only during onCreate so registration in initInjection goes to this activity's
     * notifier.
     */
    private final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> componentCache = new HashMap<>();

    private void initInjection(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    public static EventsIntentBuilder intentBuilder(Context context) {
        return new EventsIntentBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is saved so it can be reinstated once super.onCreate returns.
        OnViewChangedNotifier previousViewNotifier_ = OnViewChangedNotifier.replaceNotifier(this.viewNotifier);
        this.initInjection(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousViewNotifier_);
        // Setting the layout after the superclass is ready triggers onViewChanged, which binds the
        // list and loads the events.
        setContentView(R.layout.activity_events);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Re-runs onViewChanged on every layout change so the list listener stays attached to the
        // current view.
        this.viewNotifier.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // The lookup returns null when the layout has no such list, in which case no click handler
        // is attached.
        View view_listView = finder.internalFindViewById(android.R.id.list);
        if (view_listView != null) {
            // The view with this id must be an AdapterView, or the cast throws ClassCastException.
            AdapterView< ? > adapterView_listView = ((AdapterView< ? >) view_listView);
            adapterView_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // Only the row position is passed on; openEventDetails maps it to an event.
                    EventsActivity_.this.openEventDetails(position);
                }
            });
        }
        // Runs on every view change, so replacing the content reloads the events.
        this.refreshEvents();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.viewNotifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.viewNotifier.notifyViewChanged(this);
    }

    public static class EventsIntentBuilder extends ActivityIntentBuilder<EventsIntentBuilder> {
        private androidx.fragment.app.Fragment supportFragment;
        private Fragment fragment;

        public EventsIntentBuilder(Context context) {
            super(context, EventsActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The launcher is chosen from the support fragment, the framework fragment, an
            // Activity context or any other context, in that order; only the last cannot return a
            // result.
            if (supportFragment!= null) {
                supportFragment.startActivityForResult(intent, requestCode);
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
    }
}
