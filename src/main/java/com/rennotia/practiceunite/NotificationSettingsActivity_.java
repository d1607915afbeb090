/*
 * Shows notification settings in a list under a toolbar with a settings menu. After the layout is
 * set, onViewChanged binds the list and toolbar and calls loadSettings, which this class queues as
 * a background task. setupView is likewise posted to the main thread. The toolbar home item exits,
 * and the menu_default_sounds item calls resetDefaults.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.Map;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds the settings list and toolbar, adds the settings menu, and defers setupView and
 * loadSettings through UiThreadExecutor.runTask and BackgroundExecutor.execute.
 */
public final class NotificationSettingsActivity_
    extends NotificationSettingsActivity
    implements HasViews, OnViewChangedListener
{
    private final OnViewChangedNotifier injectionHelper = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> injectedComponents = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The value returned by replaceNotifier is restored after super.onCreate, so injectionHelper is
        // installed only for the superclass create.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.injectionHelper);
        // Runs while injectionHelper is installed, so the view listener is registered there; no
        // extras are read for this screen.
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Triggers onViewChanged through the override below, which starts loadSettings.
        setContentView(R.layout.activity_notification_settings);
    }

    private void initialize(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    /**
     * Builds a launch Intent from any Context; the builder has no extra setters, so the screen
     * takes no parameters.
     */
    public static NotificationSettingsIntentBuilder intent(Context context) {
        return new NotificationSettingsIntentBuilder(context);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated before the superclass call, and the superclass result decides
        // whether it is shown.
        getMenuInflater().inflate(R.menu.activity_notifications_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies after the layout is installed; each overload does the same, so any later layout
        // change rebinds the views and reloads.
        this.injectionHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.injectionHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.injectionHelper.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews provider) {
        // A missing id gives null, and a different view type throws ClassCastException on the
        // cast.
        this.listView = ( ListView ) provider.internalFindViewById(R.id.componentsList);
        this.toolbar = ( Toolbar ) provider.internalFindViewById(R.id.toolbar);
        // Both fields are set first; loadSettings only queues its task, so this returns without
        // waiting.
        loadSettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // android.R.id.home calls exit and R.id.menu_default_sounds calls resetDefaults, each
        // consuming the event; other items go to the superclass.
        switch (i){
            case android.R.id.home:
                exit();
                return true;
            case R.id.menu_default_sounds:
                resetDefaults();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posting happens even when called on the main thread, so the superclass setupView runs after
     * the current message, not before this returns.
     */
    @Override
    public void setupView() {
        // The superclass setupView does not run inline. It is wrapped in a Runnable and passed to
        // UiThreadExecutor.runTask with a delay of 0L.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // Qualified super call inside the Runnable; an unqualified setupView would post
                // this override again.
                NotificationSettingsActivity_.super.setupView();
            }
        }
        , 0L);
    }

    @Override
    public void loadSettings() {
        // The superclass loadSettings runs in execute of a BackgroundExecutor.Task subclass handed to BackgroundExecutor.execute, not on the
        // calling path.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // Same qualified call: calling loadSettings here would queue a new task rather
                    // than load.
                    NotificationSettingsActivity_.super.loadSettings();
                }
                catch (Throwable exception) {
                    // Any Throwable is forwarded to the default uncaught handler for the thread
                    // running execute.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }
        }
        );
    }

    /**
     * Only a Context constructor exists, so both fragment fields stay null and startForResult
     * starts from the context.
     */
    public static class NotificationSettingsIntentBuilder
        extends ActivityIntentBuilder<NotificationSettingsIntentBuilder>
    {
        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        public NotificationSettingsIntentBuilder(Context context) {
            super(context, NotificationSettingsActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (this.supportFragment != null) {
                this.supportFragment.startActivityForResult(this.intent, requestCode);
            } else {
                if (this.fragment != null) {
                    this.fragment.startActivityForResult(this.intent, requestCode, this.lastOptions);
                } else {
                    Context context = this.context;
                    if (context instanceof Activity) {
                        // Activities start through the compat helper so the request code is delivered back
                        ActivityCompat.startActivityForResult(((Activity) context), this.intent, requestCode, this.lastOptions);
                    } else {
                        // requestCode is dropped here, since a non-Activity context cannot receive
                        // a result.
                        context.startActivity(this.intent, this.lastOptions);
                    }
                }
            }

            return new PostActivityStarter(this.context);
        }

    }
}
