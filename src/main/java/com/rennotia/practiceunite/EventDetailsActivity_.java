/*
 * Shows a single calendar event by binding CalendarEventActivity to its layout and to the Event
 * passed as an intent extra. onCreate makes this instance's notifier current, reads the event from
 * the intent, runs the superclass, restores the previous notifier and inflates the details layout.
 * That layout change fires onViewChanged, which finds the title, location, date, description, RSVP
 * and calendar-button views, attaches click handlers and then calls populateViews. The toolbar
 * home item closes the screen, and EventDetailsIntentBuilder launches it with the event attached.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.rennotia.practiceunite.model.Event;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

public final class EventDetailsActivity_
        extends CalendarEventActivity
        implements HasViews, OnViewChangedListener {

    /**
     * Becomes the current static notifier during onCreate so initInjection registers this activity
     * with it.
     */
    private final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> componentCache = new HashMap<>();

    /**
     * Must run while viewNotifier is current; it also loads the event before the superclass's
     * onCreate.
     */
    private void initInjection(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readIntentExtras();
    }

    private void readIntentExtras() {
        // With no bundle or no event key, the event field keeps its existing value.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("event")) {
                // The extra must deserialize to an Event; any other type makes the cast throw
                // ClassCastException.
                event = (Event) extras_.getSerializable("event");
            }
        }
    }

    public static EventDetailsIntentBuilder intentBuilder(Context context) {
        return new EventDetailsIntentBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is kept so it can be restored after this activity's listeners are
        // registered.
        OnViewChangedNotifier previousViewNotifier_ = OnViewChangedNotifier.replaceNotifier(this.viewNotifier);
        this.initInjection(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousViewNotifier_);
        // Inflating after super.onCreate triggers the first onViewChanged, so views are bound and
        // filled only once setup is complete.
        setContentView(R.layout.activity_event_details);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar home item is handled here by closing the screen and is not passed to the
        // superclass.
        if (itemId == android.R.id.home) {
            this.closeEventScreen();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each content change re-runs onViewChanged so the fields and listeners follow the current
        // layout.
        this.viewNotifier.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A replacement intent can thus swap in a new event; populateViews runs again only on the
        // next layout change.
        readIntentExtras();
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // Ids missing from the layout leave their field null; the clickable views are null-checked
        // before listeners are attached.
        titleView = finder.internalFindViewById(R.id.eventTitleTextView);
        locationView = finder.internalFindViewById(R.id.eventLocationTextView);
        dateView = finder.internalFindViewById(R.id.eventDateTextView);
        descriptionView = finder.internalFindViewById(R.id.eventDescriptionTextView);
        rsvpContainer = finder.internalFindViewById(R.id.rsvpLinearLayout);
        yesCheck = finder.internalFindViewById(R.id.rsvp1CheckBox);
        maybeCheck = finder.internalFindViewById(R.id.rsvp2CheckBox);
        noCheck = finder.internalFindViewById(R.id.rsvp3CheckBox);
        addToCalendarButton = finder.internalFindViewById(R.id.addEventButton);
        removeFromCalendarButton = finder.internalFindViewById(R.id.removeEventButton);
        deletedView = finder.internalFindViewById(R.id.event_cancelled_view);
        if (addToCalendarButton != null) {
            addToCalendarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventDetailsActivity_.this.addToCalendar();
                }
            });
        }
        if (removeFromCalendarButton != null) {
            removeFromCalendarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventDetailsActivity_.this.removeFromCalendar();
                }
            });
        }
        // The RSVP checkboxes use click listeners, so only user taps send an RSVP, not
        // checked-state changes made from code.
        if (yesCheck != null) {
            yesCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventDetailsActivity_.this.sendRsvpYes();
                }
            });
        }
        if (maybeCheck != null) {
            maybeCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventDetailsActivity_.this.sendRsvpMaybe();
                }
            });
        }
        if (noCheck != null) {
            noCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventDetailsActivity_.this.sendRsvpNo();
                }
            });
        }
        // Called after all lookups and listeners so populateViews sees fully bound views.
        this.populateViews();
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

    public static class EventDetailsIntentBuilder extends ActivityIntentBuilder<EventDetailsIntentBuilder> {
        private androidx.fragment.app.Fragment supportFragment;
        private Fragment fragment;

        public EventDetailsIntentBuilder(Context context) {
            super(context, EventDetailsActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Chooses the launcher in order: support fragment, framework fragment, Activity
            // context, then any other context, which starts with plain startActivity and returns
            // no result.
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

        public EventDetailsIntentBuilder withEvent(Event event) {
            // Stored under the event key that readIntentExtras reads back on the new screen.
            return super.extra("event", event);
        }
    }
}
