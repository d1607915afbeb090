/*
 * Binds the PIN-entry screen built on EnterPasswordActivity2 to its layout, the User and Physician
 * tables and its launch extras. onCreate makes this activity's notifier current, loads the login
 * response, login mode and user id from the intent and obtains both DAOs, then calls the
 * superclass and restores the earlier notifier. Setting the password layout triggers
 * onViewChanged, which fills the view fields, wires the reset-PIN button and finishes with
 * setupPinScreen. The database helper is held from onCreate until onDestroy, and
 * PasswordIntentBuilder puts all three extras on the launching intent.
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

public final class EnterPasswordActivity_
        extends EnterPasswordActivity2
        implements HasViews, OnViewChangedListener {

    /**
     * Receives onViewChanged registrations only while it is the current static notifier during
     * onCreate.
     */
    private final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> componentCache = new HashMap<>();
    private DatabaseHelper databaseHelper;

    /**
     * Needs viewNotifier to be current when called. A failed getDao is logged and swallowed,
     * leaving that DAO field with its earlier value.
     */
    private void initDatabase(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readIntentExtras();
        // Each getHelper must be matched by the releaseHelper in onDestroy, or the shared helper's
        // reference count never reaches zero.
        databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        try {
            userDao = databaseHelper.getDao(User.class);
        } catch (SQLException e) {
            Log.e("EnterPasswordActivity_", "Could not create DAO userDao", e);
        }
        try {
            physicianDao = databaseHelper.getDao(Physician.class);
        } catch (SQLException e) {
            Log.e("EnterPasswordActivity_", "Could not create DAO physicianDao", e);
        }
    }

    /**
     * A key that is absent leaves its field unchanged; for example an intent carrying only
     * selectedUserId updates userId and keeps the previous extraJson and loginMode.
     */
    private void readIntentExtras() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("loginResponseString")) {
                extraJson = extras_.getString("loginResponseString");
            }
            if (extras_.containsKey("loginMode")) {
                // Assumes the serialized value is a LoginMode; any other type makes the cast
                // throw.
                loginMode = (LoginMode) extras_.getSerializable("loginMode");
            }
            if (extras_.containsKey("selectedUserId")) {
                userId = extras_.getInt("selectedUserId");
            }
        }
    }

    public static PasswordIntentBuilder intentBuilder(Context context) {
        return new PasswordIntentBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The returned notifier is kept so it can be restored once this activity's listeners are
        // registered.
        OnViewChangedNotifier previousViewNotifier_ = OnViewChangedNotifier.replaceNotifier(this.viewNotifier);
        // Done before super.onCreate so the superclass can already use the extras and DAOs.
        this.initDatabase(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousViewNotifier_);
        // Inflating the layout after setup fires onViewChanged once the superclass is ready.
        setContentView(R.layout.activity_enter_password);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases this activity's share of the helper taken in onCreate.
        OpenHelperManager.releaseHelper();
        databaseHelper = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The logout item is consumed here; any other item falls through to the superclass.
        if (itemId == R.id.menu_logout) {
            onLogoutRequested();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Rebinding after each layout change keeps nameText, pinLockView and the other fields in
        // step with the displayed views.
        this.viewNotifier.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Without this, extras from a replacement intent would never reach the fields.
        readIntentExtras();
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // findViewById returns null for ids not in the current layout, so these fields may be
        // null; only the reset button is guarded.
        nameText = finder.internalFindViewById(R.id.user_name_text);
        attemptsText = finder.internalFindViewById(R.id.attemptsTextView);
        pinLockView = finder.internalFindViewById(R.id.pin_lock_view);
        indicatorDots = finder.internalFindViewById(R.id.pin_indicator_dots);
        toolbar = finder.internalFindViewById(R.id.toolbar);
        avatarView = finder.internalFindViewById(R.id.physician_presence_indicator);
        infoText = finder.internalFindViewById(R.id.attemptsDescription);
        View view_resetPinButton = finder.internalFindViewById(R.id.resetPinButton);
        if (view_resetPinButton != null) {
            view_resetPinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EnterPasswordActivity_.this.onResetPinClicked();
                }
            });
        }
        // Runs after every lookup so setupPinScreen works on bound views.
        this.setupPinScreen();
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

    public static class PasswordIntentBuilder extends ActivityIntentBuilder<PasswordIntentBuilder> {
        private androidx.fragment.app.Fragment supportFragment;
        private Fragment fragment;

        public PasswordIntentBuilder(Context context) {
            super(context, EnterPasswordActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Support fragment wins over framework fragment, which wins over the context; only the
            // fragment and Activity paths deliver a result for requestCode.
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
            return new PostActivityStarter(context);
        }

        public PasswordIntentBuilder loginMode(LoginMode loginMode) {
            return super.extra("loginMode", loginMode);
        }

        public PasswordIntentBuilder userJson(String loginResponseString) {
            // Stored under loginResponseString, the key readIntentExtras copies into extraJson.
            return super.extra("loginResponseString", loginResponseString);
        }

        public PasswordIntentBuilder userId(int selectedUserId) {
            return super.extra("selectedUserId", selectedUserId);
        }
    }
}
