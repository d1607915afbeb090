/*
 * Opens the consult picker list with five extras: directory, consult2, referral, title and a
 * component id. Each is read into a differently named inherited field before the base onCreate.
 * After the layout is set, the view-change callback binds the toolbar, title, bottom bar and
 * fragment container and calls setupContent. The nested builder offers one setter per extra, under
 * the keys that loadExtras reads, and starts the screen from a Context.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.roughike.bottombar.BottomBar;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

public final class ConsultPickerActivity_ extends ConsultListActivity implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier viewDelegate = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> injectedObjects = new HashMap<>();

    /**
     * Registration must fall while viewDelegate is installed. The extras are loaded right after,
     * so the base onCreate already sees them.
     */
    private void injectDependencies(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loadExtras();
    }

    /**
     * Keys map to fields as follows: "isDirectory" to contactsOnly, "title" to subject,
     * "isConsult2" to recentOnly, "isReferral" to isReferral and "componentId" to consultId. Each
     * field is assigned only when its key exists, so an absent key keeps the field's earlier
     * value.
     */
    private void loadExtras() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("isDirectory")) {
                contactsOnly = extras_.getBoolean("isDirectory");
            }
            if (extras_.containsKey("title")) {
                subject = extras_.getString("title");
            }
            if (extras_.containsKey("isConsult2")) {
                recentOnly = extras_.getBoolean("isConsult2");
            }
            if (extras_.containsKey("isReferral")) {
                isReferral = extras_.getBoolean("isReferral");
            }
            if (extras_.containsKey("componentId")) {
                consultId = extras_.getInt("componentId");
            }
        }
    }

    public static ConsultPickerIntentBuilder intent(Context context) {
        return new ConsultPickerIntentBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // viewDelegate stands in as the static notifier only for the base onCreate. The earlier
        // notifier is restored before the layout is set.
        OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(viewDelegate);
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousInjector);
        setContentView(R.layout.activity_consult_picker);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        viewDelegate.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        loadExtras();
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // An id missing from the layout leaves its field null, and setupContent still runs. Each
        // setContentView overload repeats the binding and setupContent.
        toolbar = (Toolbar) finder.internalFindViewById(R.id.toolbar);
        titleText = (TextView) finder.internalFindViewById(R.id.toolbar_title);
        bottomBar = (BottomBar) finder.internalFindViewById(R.id.bottomBar);
        contentContainer = (ViewGroup) finder.internalFindViewById(R.id.fragment_container);

        setupContent();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewDelegate.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewDelegate.notifyViewChanged(this);
    }

    public static class ConsultPickerIntentBuilder extends ActivityIntentBuilder<ConsultPickerIntentBuilder> {

        private androidx.fragment.app.Fragment activity;
        private Fragment fragment;

        public ConsultPickerIntentBuilder(Context context) {
            super(context, ConsultPickerActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (activity!= null) {
                activity.startActivityForResult(intent, requestCode);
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

        /**
         * Stored as an int, which loadExtras reads with getInt into consultId.
         */
        public ConsultPickerIntentBuilder componentId(int value) {
            return super.extra("componentId", value);
        }

        /**
         * Each boolean setter writes one flag. An unset flag is simply absent from the Intent, and
         * loadExtras then leaves its field untouched.
         */
        public ConsultPickerIntentBuilder consult2(boolean value) {
            return super.extra("isConsult2", value);
        }

        public ConsultPickerIntentBuilder physicianDirectory(boolean value) {
            return super.extra("isDirectory", value);
        }

        public ConsultPickerIntentBuilder referral(boolean value) {
            return super.extra("isReferral", value);
        }

        public ConsultPickerIntentBuilder title(String value) {
            return super.extra("title", value);
        }
    }
}
