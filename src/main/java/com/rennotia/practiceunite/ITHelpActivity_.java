/*
 * Extends SupportActivity with layout setup, list binding, up-button handling and a builder to
 * launch it. onCreate installs viewNotifier, registers this object through init_, runs the base
 * onCreate, restores the previous notifier and sets activity_it_help. Each setContentView overload
 * then notifies, so onViewChanged binds listView, hooks row taps and calls populateOptions.
 * onOptionsItemSelected handles home itself and passes every other item to the base.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

/**
 * Binds the options list of SupportActivity, passes row taps to onSupportOptionClicked and fills
 * the list once the layout is set. It reads no extras.
 */
public final class ITHelpActivity_ extends SupportActivity implements HasViews, OnViewChangedListener {

    /**
     * Belongs to this instance; it reaches this activity only because onCreate makes it current
     * while init_ registers.
     */
    private final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> injectedObjects = new HashMap<>();

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    /**
     * Returns a builder aimed at this subclass, so the binding in this class runs when the screen
     * is started through it.
     */
    public static ITHelpIntentBuilder intent(Context context) {
        return new ITHelpIntentBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewNotifier);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Putting back the earlier notifier keeps other registrations off viewNotifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Fires onViewChanged, which binds the list and fills it.
        setContentView(R.layout.activity_it_help);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow the base enables closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Returning true marks the item as handled, so the base class does not act on it as
            // well.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The notify after inflation is what runs onViewChanged; a second setContentView would
        // bind and fill the list again.
        super.setContentView(layoutResID);
        viewNotifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewNotifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewNotifier.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        listView = (ListView) finder.internalFindViewById(R.id.listView);
        // Only a list that was found gets a click listener; populateOptions below runs either way.
        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The tapped row's position is passed on unchanged; the row id is not used.
                    ITHelpActivity_.this.onSupportOptionClicked(position);
                }
            });
        }
        populateOptions();
    }

    public static class ITHelpIntentBuilder extends ActivityIntentBuilder<ITHelpIntentBuilder> {

        public ITHelpIntentBuilder(Context context) {
            super(context, ITHelpActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Results come back only to an Activity; with another Context, requestCode is not
            // used.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }
    }
}
