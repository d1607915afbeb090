/*
 * Extends SendH911MessageActivity to set its layout and fill its view fields by id, and adds a
 * builder to launch it. onCreate swaps in a private notifier, registers this object, runs the base
 * onCreate with that notifier in place, restores the old one and then sets activity_h911. Each
 * setContentView overload notifies, which makes onViewChanged fetch five views and then call
 * setupToolbar.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Wraps SendH911MessageActivity: binds the toolbar, its title, the recipients line and the two
 * inputs, then sets up the toolbar. The send menu is the base class's.
 */
public final class H911Activity_ extends SendH911MessageActivity implements HasViews, OnViewChangedListener {

    /**
     * Private to this instance; onCreate makes it the current notifier only long enough for init_
     * to register this activity.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public static H911IntentBuilder intent(Context context) {
        return new H911IntentBuilder(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // The base onCreate runs before any layout is set, so none of the fields bound below are
        // ready during it.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout here goes through the override below and so triggers onViewChanged.
        setContentView(R.layout.activity_h911);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every overload notifies after the base call, so views are looked up only after they are
        // inflated; calling setContentView again rebinds them and reruns setupToolbar.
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
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbar);
        this.titleText = (TextView) hasViews.internalFindViewById(R.id.toolbar_title);
        this.recipientsText = (TextView) hasViews.internalFindViewById(R.id.toTextView);
        this.messageInput = (EditText) hasViews.internalFindViewById(R.id.messageEditText);
        // Each cast throws ClassCastException if the id names a view of another type, and an id
        // missing from the layout leaves its field null.
        this.descriptionInput = (EditText) hasViews.internalFindViewById(R.id.locationEditText);
        // Runs only after all five fields are assigned, so it can use the toolbar and its title
        // view.
        setupToolbar();
    }

    public static class H911IntentBuilder extends ActivityIntentBuilder<H911IntentBuilder> {

        public H911IntentBuilder(Context context) {
            super(context, H911Activity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // An Activity context starts for a result; any other Context starts plainly and
            // requestCode is ignored.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }
    }
}
