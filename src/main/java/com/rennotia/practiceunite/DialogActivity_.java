/*
 * Extends WebContentActivity to inject its inputs and views. onCreate makes this instance's
 * notifier current, registers the listener and copies the "url" and "message" extras into the
 * parent's url and content. The parent's onCreate runs after that. setContentView then triggers
 * onViewChanged, which binds the web view, progress bar, button container, dismiss button, message
 * text and web container, and calls loadContent.
 */
package com.rennotia.practiceunite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

public final class DialogActivity_ extends WebContentActivity implements HasViews,OnViewChangedListener {

    private final OnViewChangedNotifier viewHelper = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> injectedObjects = new HashMap<>();

    private void injectFromBundle(Bundle state) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readExtras();
    }

    /**
     * Missing extras or keys leave url and content as they were, so an intent carrying only
     * "message" keeps any earlier url.
     */
    private void readExtras(){
       Bundle extras = getIntent().getExtras();
       if (extras != null){
            if (extras.containsKey("url")){
                url = extras.getString("url");
            }
            if (extras.containsKey("message")){
                // The "message" key fills the field named content.
                content = extras.getString("message");
            }
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate, so the parent already has url and content when it
        // starts.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(viewHelper);
        injectFromBundle(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
        setContentView(R.layout.activity_dialog);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        viewHelper.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        readExtras();
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        // Lookups may return null if an id is absent from the layout; no null checks are made
        // here.
        webView = viewFinder.internalFindViewById(R.id.webView);
        progressBar = viewFinder.internalFindViewById(R.id.progressBar);
        htmlLayout = viewFinder.internalFindViewById(R.id.buttonContainer);
        closeButton = viewFinder.internalFindViewById(R.id.dismissButton);
        titleText = viewFinder.internalFindViewById(R.id.messageText);
        webContainer = viewFinder.internalFindViewById(R.id.webViewContainer);
        // Called last so every view field is bound before loading starts; any later content change
        // reloads.
        loadContent();
    }



    @Override
    public void setContentView(View v) {
        super.setContentView(v);
        viewHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View v, ViewGroup.LayoutParams lp) {
        super.setContentView(v,lp);
        viewHelper.notifyViewChanged(this);
    }
}
