/*
 * Binds the recent-consults screen to RecentConsultsActivity. It reads the title and the
 * isConsult2 flag from the launching intent and inflates activity_recent_consults. It then looks
 * up the list, label, empty-state and button views and wires their clicks to the parent's methods.
 * onCreate installs this instance's OnViewChangedNotifier before init_ registers the activity as a
 * listener, so each later setContentView call runs onViewChanged on it. hideProgress is moved onto
 * the UI thread and saveHistory onto a background thread, and each then calls the parent's
 * implementation.
 */
package com.rennotia.practiceunite;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.json.JSONArray;

public final class RecentConsultsActivity_ extends RecentConsultsActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier; only listeners registered while it is the current notifier (inside
     * init_) receive the notifyViewChanged calls made by the setContentView overrides.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> injectableMap_ = new HashMap<>();

    /**
     * Must run while onViewChangedNotifier_ is the current notifier; registered at any other time,
     * this listener would join whatever notifier was current and onViewChanged would not fire for
     * this activity's views.
     */
    private void init_(Bundle bundle)
    {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loadExtras();
    }

    /**
     * Copies extras onto parent fields only when their key is present; a missing key or a null
     * extras bundle leaves the field's prior value. For example an intent carrying only title sets
     * title and keeps menuDisabled as it was.
     */
    private void loadExtras()
    {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null)
        {
            if (bundle.containsKey("title"))
            {
                title = bundle.getString("title");
            }
            if (bundle.containsKey("isConsult2"))
            {
                menuDisabled = bundle.getBoolean("isConsult2");
            }
        }
    }

    /**
     * Lets the listener resolve views through this activity; findViewById returns null when the id
     * is not in the current content view.
     */
    @Override
    public <T extends View> T internalFindViewById(int i)
    {
        return findViewById(i);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        // View-change notifications raised during initialization go to this activity's notifier
        OnViewChangedNotifier onviewchangednotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(bundle);
        super.onCreate(bundle);
        // replaceNotifier returned the notifier that was current before, and putting it back here
        // keeps registrations made elsewhere from landing on this activity's notifier.
        OnViewChangedNotifier.replaceNotifier(onviewchangednotifier);
        // Setting the layout after the swap triggers onViewChanged through the overridden
        // setContentView, so the view fields are bound only once this call completes, after the
        // parent's onCreate.
        setContentView(R.layout.activity_recent_consults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu resource is inflated before the parent's onCreateOptionsMenu runs, so the
        // parent sees these items already in the menu.
        getMenuInflater().inflate(R.menu.activity_recent_consults, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void setContentView(int i)
    {
        super.setContentView(i);
        // Every content change re-runs onViewChanged, rebinding all view fields and listeners
        // against the new hierarchy.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent intent)
    {
        super.setIntent(intent);
        // Keeps extras-backed fields in step with a replacement intent; only keys present in the
        // new intent overwrite.
        loadExtras();
    }

    // Runs on the UI thread
    @Override
    void hideProgress()
    {
        // Posts the parent's hideProgress to the main thread with zero delay, so callers on any
        // thread may invoke it.
        UiThreadExecutor.runTask("", new Runnable()
        {

            @Override
            public void run()
            {
                RecentConsultsActivity_.super.hideProgress();
            }
        }, 0L);
    }

    // Runs on a background thread
    @Override
    void saveHistory(final JSONArray history)
    {
        // Queues the parent's saveHistory on the background executor and returns at once; the
        // caller gets no completion signal from this method.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "")
        {

            @Override
            public void execute()
            {
                try
                {
                    RecentConsultsActivity_.super.saveHistory(history);
                }
                catch (Throwable throwable)
                {
                    // Any Throwable from the parent's saveHistory is handed to the process's
                    // default uncaught-exception handler together with the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    public void onViewChanged(HasViews hasviews)
    {
        // Views absent from the layout give null fields; the listener blocks below check for null
        // before attaching.
        listLayout = (LinearLayout)hasviews.internalFindViewById(R.id.listContainer);
        emptyLayout = (ViewGroup)hasviews.internalFindViewById(R.id.empty);
        inboxLabel = (TextView)hasviews.internalFindViewById(R.id.receivedTextView);
        outboxLabel = (TextView)hasviews.internalFindViewById(R.id.sentTextView);
        inboxList = (ListView)hasviews.internalFindViewById(R.id.receivedList);
        outboxList = (ListView)hasviews.internalFindViewById(R.id.sentList);
        retrieveButton = (Button)hasviews.internalFindViewById(R.id.loadHistoryButton2);
        outboxEmpty = hasviews.internalFindViewById(R.id.empty_sent);
        inboxEmpty = hasviews.internalFindViewById(R.id.empty_received);
        // This button is used only to attach a listener that calls retry, and is not kept in a
        // field.
        View view1 = hasviews.internalFindViewById(R.id.loadHistoryButton);
        if (view1 != null)
        {
            view1.setOnClickListener(new android.view.View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    RecentConsultsActivity_.this.retry();
                }
            });
        }
        if (retrieveButton != null)
        {
            retrieveButton.setOnClickListener(new android.view.View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    RecentConsultsActivity_.this.reload();
                }
            });
        }
        if (inboxList != null)
        {
            inboxList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
            {

                @Override
                public void onItemClick(AdapterView adapterview, View view, int i, long l)
                {
                    RecentConsultsActivity_.this.inboxListItemClicked(i);
                }

            });
            inboxList.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener()
            {

                @Override
                public boolean onItemLongClick(AdapterView adapterview, View view, int i, long l)
                {
                    RecentConsultsActivity_.this.inboxListItemLongClicked(i);
                    // Returning true marks the long press as consumed, so the list does not also
                    // deliver an item click for it.
                    return true;
                }

            });
        }
        if (outboxList != null)
        {
            outboxList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
            {

                @Override
                public void onItemClick(AdapterView adapterview, View view, int i, long l)
                {
                    RecentConsultsActivity_.this.outboxListItemClicked(i);
                }

            });
            outboxList.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener()
            {

                @Override
                public boolean onItemLongClick(AdapterView adapterview, View view, int i, long l)
                {
                    RecentConsultsActivity_.this.outboxListItemLongClicked(i);
                    return true;
                }

            });
        }
        // Runs after every field and listener above is set, so updateRetrieveButton works on the
        // views of the current layout.
        updateRetrieveButton();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutparams)
    {
        super.setContentView(view, layoutparams);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }
}
