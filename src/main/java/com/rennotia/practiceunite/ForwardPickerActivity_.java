package com.rennotia.practiceunite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Forward picker built on ContactPickerActivity: reads the list type and the id of the message to
 * forward (kept in launchFlags), binds the fragment container and then shows the chosen list.
 */
public final class ForwardPickerActivity_ extends ContactPickerActivity implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public static ForwardPickerIntentBuilder newForwardPickerBuilder(Context context) {
        return new ForwardPickerIntentBuilder(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate, so the base class already sees them.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_forward_picker);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    /**
     * A missing key leaves its field unchanged.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey("showAll")) {
                this.showAll = extras_.getBoolean("showAll");
            }
            if (extras_.containsKey("launchFlags")) {
                this.launchFlags = extras_.getInt("launchFlags");
            }
            if (extras_.containsKey("listType")) {
                this.listType = (ListType) extras_.getSerializable("listType");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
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

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.fragmentContainer = (ViewGroup) hasViews.internalFindViewById(R.id.fragment_container);
        // Runs after the container is bound.
        showListFragment();
    }

    public static class ForwardPickerIntentBuilder extends ActivityIntentBuilder<ForwardPickerIntentBuilder> {

        public ForwardPickerIntentBuilder(Context context) {
            super(context, ForwardPickerActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A plain Context cannot receive a result, so requestCode is dropped on that path.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

        /**
         * The id of the message to forward, passed on to the conversation that is picked.
         */
        public ForwardPickerIntentBuilder messageId(int messageId) {
            return super.extra("launchFlags", messageId);
        }

        public ForwardPickerIntentBuilder listType(ContactPickerActivity.ListType listType) {
            return super.extra("listType", listType);
        }
    }
}
