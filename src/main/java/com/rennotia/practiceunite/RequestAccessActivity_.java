/*
 * Adds view binding and intent extras to RequestAccessActivity. onCreate makes this activity's
 * notifier current, registers the activity with it and copies the hospital and name extras into
 * the base fields, then runs the base onCreate and restores the previous notifier. Setting the
 * layout fires the notifier, so onViewChanged looks up the form views and calls showRequestForm,
 * and any later setContentView does the same again. setIntent reloads the extras, and the home
 * button calls close.
 */
package com.rennotia.practiceunite;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rennotia.practiceunite.model.Hospital;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds the request access form, the "hospital", "firstName" and "lastName" extras and the home
 * button for RequestAccessActivity.
 */
public final class RequestAccessActivity_ extends RequestAccessActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Calls onViewChanged each time a content view is set; registerOnViewChangedListener adds to
     * it only while it is the current notifier.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> injectableMap_ = new HashMap<>();

    /**
     * The bundle argument is not read; only the listener and the intent extras are set up here.
     */
    private void init_(Bundle bundle)
    {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loadExtras();
    }

    /**
     * Each field changes only when its key is present, so a missing extra keeps the earlier value,
     * and with no extras at all nothing changes.
     */
    private void loadExtras()
    {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            if (bundle.containsKey("hospital"))
            {
                // The cast expects a Hospital under this key; any other Serializable stored there
                // throws ClassCastException.
                hospital = (Hospital)bundle.getSerializable("hospital");
            }
            if (bundle.containsKey("firstName"))
            {
                firstName = bundle.getString("firstName");
            }
            if (bundle.containsKey("lastName"))
            {
                lastName = bundle.getString("lastName");
            }
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int i)
    {
        return findViewById(i);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        // The swap must come before init_ so the listener it registers lands on
        // onViewChangedNotifier_; restoring afterwards puts the previous notifier back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Comes after the base onCreate and after the extras are loaded, so showRequestForm,
        // reached from onViewChanged, sees hospital and the names.
        setContentView(R.layout.activity_request_access);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        // The home button is consumed here; every other item goes to the base class.
        if (menuitem.getItemId() == android.R.id.home)
        {
            close();
            return true;
        }
        return super.onOptionsItemSelected(menuitem);
    }

    @Override
    public void setContentView(int i)
    {
        super.setContentView(i);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent intent)
    {
        super.setIntent(intent);
        // Fields whose keys are in the new intent are overwritten and the rest are kept.
        loadExtras();
    }

    @Override
    public void onViewChanged(HasViews hasviews)
    {
        underlinedView = (TextView)hasviews.internalFindViewById(R.id.underlinedView);
        titleView = (TextView)hasviews.internalFindViewById(R.id.titleView);
        sendButton = (Button)hasviews.internalFindViewById(R.id.sendButton);
        firstNameField = (EditText)hasviews.internalFindViewById(R.id.firstNameField);
        lastNameField = (EditText)hasviews.internalFindViewById(R.id.lastNameField);
        emailField = (EditText)hasviews.internalFindViewById(R.id.emailField);
        // showRequestForm wires the send button itself.
        showRequestForm();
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
