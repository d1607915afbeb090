/*
 * Builds the local PIN-entry screen on top of EnterPasswordActivity by binding it to its layout,
 * its database and its launch extras. onCreate makes this instance's view notifier current, reads
 * the intent extras and opens the User and Physician DAOs before the superclass runs, then
 * restores the notifier and sets the password layout. Each setContentView call fires
 * onViewChanged, which finds the views, hooks the reset-PIN button and ends in initView. The
 * DatabaseHelper taken in onCreate is released in onDestroy, and LocalPasswordIntentBuilder
 * launches the screen with a login mode and user id as extras.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.model.User;
import com.rennotia.practiceunite.orm.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public final class EnterLocalPasswordActivity_
        extends EnterPasswordActivity
        implements HasViews, OnViewChangedListener {

    /**
     * Holds this activity's view listeners; it is the current static notifier only from the start
     * of onCreate until just after super.onCreate, so registration during that window lands here.
     */
    private final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> componentCache = new HashMap<>();
    private DatabaseHelper databaseHelper;

    /**
     * Must run while viewNotifier is current. A DAO that cannot be created is only logged, so
     * userDao or physicianDao keeps whatever value it had and later code has to cope with that.
     */
    private void initDatabase(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readIntentExtras();
        // Paired with releaseHelper in onDestroy; OpenHelperManager counts these calls to decide
        // when the shared helper is closed.
        databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        try {
            userDao = databaseHelper.getDao(User.class);
        } catch (SQLException e) {
            Log.e("EnterLocalPasswordActiv", "Could not create DAO userDao", e);
        }
        try {
            physicianDao = databaseHelper.getDao(Physician.class);
        } catch (SQLException e) {
            Log.e("EnterLocalPasswordActiv", "Could not create DAO physicianDao", e);
        }
    }

    /**
     * Only keys present in the bundle overwrite fields, so an intent lacking a key keeps the
     * earlier value, and a missing bundle changes nothing.
     */
    private void readIntentExtras() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("loginResponseString")) {
                userJsonExtra = extras_.getString("loginResponseString");
            }
            if (extras_.containsKey("loginMode")) {
                // The value under this key must be a LoginMode, otherwise the cast throws
                // ClassCastException.
                mode = (LoginMode) extras_.getSerializable("loginMode");
            }
            if (extras_.containsKey("selectedUserId")) {
                userId = extras_.getInt("selectedUserId");
            }
        }
    }

    public static LocalPasswordIntentBuilder intentBuilder(Context context) {
        return new LocalPasswordIntentBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installing viewNotifier first makes registerOnViewChangedListener inside initDatabase
        // attach this activity to its own notifier; the previous notifier is put back afterwards.
        OnViewChangedNotifier previousViewNotifier_ = OnViewChangedNotifier.replaceNotifier(this.viewNotifier);
        // Runs before super.onCreate, so the superclass already sees the extras and DAOs.
        this.initDatabase(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousViewNotifier_);
        // Setting the layout last fires the first onViewChanged, so views are bound only after the
        // superclass has finished its setup.
        setContentView(R.layout.activity_enter_password);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops this activity's hold on the shared helper; nulling the field keeps it from being
        // used after release.
        OpenHelperManager.releaseHelper();
        databaseHelper = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Returning true marks the logout item as handled so it is not passed to the superclass.
        if (itemId == R.id.menu_logout) {
            onLogoutClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every content change re-runs onViewChanged, keeping the view fields pointed at the
        // current layout.
        this.viewNotifier.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reading extras lets a replacement intent update the mode, user id and login response.
        readIntentExtras();
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // An id absent from the layout leaves its field null; only the reset button is
        // null-checked before use.
        instructionText = finder.internalFindViewById(R.id.txt_pin);
        userNameText = finder.internalFindViewById(R.id.user_name_text);
        attemptsText = finder.internalFindViewById(R.id.attemptsTextView);
        pinLockView = finder.internalFindViewById(R.id.pin_lock_view);
        indicatorDots = finder.internalFindViewById(R.id.pin_indicator_dots);
        toolbar = finder.internalFindViewById(R.id.toolbar);
        avatar = finder.internalFindViewById(R.id.physician_presence_indicator);
        infoText = finder.internalFindViewById(R.id.attemptsDescription);
        View view_resetPinButton = finder.internalFindViewById(R.id.resetPinButton);
        if (view_resetPinButton != null) {
            view_resetPinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EnterLocalPasswordActivity_.this.buttonForgotPassword();
                }
            });
        }
        // Called last so initView sees every view field already bound.
        this.initView();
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

    public static class LocalPasswordIntentBuilder extends ActivityIntentBuilder<LocalPasswordIntentBuilder> {
        private androidx.fragment.app.Fragment supportFragment;
        private Fragment fragment;

        public LocalPasswordIntentBuilder(Context context) {
            super(context, EnterLocalPasswordActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The launcher is chosen in order: support fragment, framework fragment, then the
            // context; a non-Activity context uses plain startActivity, so no result comes back
            // for requestCode.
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
            // The returned starter lets the caller chain a follow-up such as a transition on the
            // same context.
            return new PostActivityStarter(context);
        }

        public LocalPasswordIntentBuilder loginMode(LoginMode loginMode) {
            return super.extra("loginMode", loginMode);
        }

        public LocalPasswordIntentBuilder userId(int selectedUserId) {
            return super.extra("selectedUserId", selectedUserId);
        }
    }
}
