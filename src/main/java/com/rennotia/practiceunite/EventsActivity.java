/*
 * Lists events whose start date is not in the past, earliest first, and opens a chosen event's
 * details. loadEvents queries the local database through ORMLite and installs a new adapter on
 * every resume, so returning from the details screen shows current badge and cancellation state.
 * EventListAdapter renders each row with the title, a badge for events not yet viewed or changed
 * since, and either a red "Cancelled" label or the start time.
 */
package com.rennotia.practiceunite;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.model.Event;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventsActivity extends PUListActivity {

    EventListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        loadEvents();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * The position indexes the current adapter, so it has to come from the list as last loaded.
     */
    public void openEventDetails(int position) {

        final Event event = (Event) getListAdapter().getItem(position);

        EventDetailsActivity_.intentBuilder(this).withEvent(event).start();

    }

    public void loadEvents() {

        try {

            final QueryBuilder<Event, Integer> queryBuilder = getDatabaseHelper().
                    getEventDao().queryBuilder();
            // Only events starting at or after the current moment are kept, so an event that began
            // a minute ago is left out.
            queryBuilder.where().ge("start_date", new Date());
            queryBuilder.orderByRaw("start_date ASC");

            final List<Event> theEvents = queryBuilder.query();
            getListView().setEmptyView(findViewById(R.id.empty));

            setListAdapter(adapter = new EventListAdapter(this,
                    R.layout.recent_contacts_list_item, (ArrayList<Event>) theEvents));

        } catch (SQLException e) {

            // On a query failure the error is reported and any previous adapter stays in place.
            App.reportError("EventsActivity", e, "error loading events list");
            CallHelper.showToast("Error loading events list", this);
        }

    }


    void refreshEvents() {
        loadEvents();
    }

    public class EventListAdapter extends ArrayAdapter<Event> {

        private Context context;
        private ArrayList<Event> events;

        public EventListAdapter(Context c, int textViewResId,
                                ArrayList<Event> data) {
            super(c, textViewResId, data);

            this.context = c;
            this.events = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A row is inflated from event_list_item only when no recycled view is given; every
            // field is set below, so a reused row keeps no stale values.
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                v = vi.inflate(R.layout.event_list_item, parent, false);
            }

            Event event = events.get(position);

            if (event != null) {

                TextView titleText = v.findViewById(android.R.id.text1);
                TextView descrText = v.findViewById(android.R.id.text2);
                TextView badgeText = v.findViewById(R.id.badgeTextView);

                titleText.setText(event.title);

                // The badge is hidden only for an event that has been viewed and not updated
                // since; an event with viewed_at set but updated true still shows it.
                if (event.viewed_at != null && !event.updated)
                    badgeText.setVisibility(View.GONE);
                else {
                    badgeText.setText(getString(R.string.new_badge));
                    badgeText.setVisibility(View.VISIBLE);
                }

                // A deleted event shows a red "Cancelled" label in place of its time.
                if (event.deleted_at != null) {

                    SpannableString spanString = new SpannableString ("Cancelled");
                    spanString.setSpan(
                            new ForegroundColorSpan(getColor(R.color.red)), 0,
                            spanString.length(), 0);
                    descrText.setText(spanString);


                }
                else descrText.setText(new SimpleDateFormat("M/d h:mma", Locale.US).
                            format(event.start_date));

            }

            return v;

        }

    }

}
