/*
 * Adds view binding and click wiring to PhysicianSettingsActivity. onCreate makes this activity's
 * notifier current and registers the activity as its listener, runs the base onCreate, restores
 * the previous notifier and sets the settings layout. That fires onViewChanged, which fills the
 * view fields, attaches a click listener to each view the layout has and then calls loadSettings.
 * Any later setContentView binds everything again. SettingsIntentBuilder starts the activity, with
 * a request code when the context is an Activity.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds the settings views and rows for PhysicianSettingsActivity and runs loadSettings once the
 * views are bound. Home goes to goBack, so pending switch changes are offered for saving.
 */
public final class SettingsActivity_ extends PhysicianSettingsActivity implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap has to come before init_ so the registration lands on onViewChangedNotifier_,
        // and restoring it afterwards leaves the previous notifier in place.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout triggers onViewChanged, so views are bound and loadSettings runs
        // here, after the base onCreate.
        setContentView(R.layout.activity_settings);
    }

    /**
     * Only registers the listener; the bundle argument is not read.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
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

    /**
     * Starts a builder for an intent aimed at SettingsActivity_; call start or startForResult on
     * it to launch.
     */
    public static SettingsIntentBuilder intent(Context context) {
        return new SettingsIntentBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Field lookups come first, so every listener and loadSettings see the bound views; ids
     * missing from the layout leave their field null.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        this.toolbar = hasViews.internalFindViewById(R.id.toolbar);
        this.nameText = hasViews.internalFindViewById(R.id.name_text);
        this.avatarImage = hasViews.internalFindViewById(R.id.physician_presence_indicator);
        this.profileImage = hasViews.internalFindViewById(R.id.profile_image);
        this.versionText = hasViews.internalFindViewById(R.id.version_text);
        this.presenceText = hasViews.internalFindViewById(R.id.presence_text);
        this.notificationText = hasViews.internalFindViewById(R.id.notification_text);
        this.hideCellPhoneSwitch = hasViews.internalFindViewById(R.id.hide_cell_phone_switch);
        this.allowCloakCallSwitch = hasViews.internalFindViewById(R.id.allow_cloak_call_switch);
        this.autocorrectSwitch = hasViews.internalFindViewById(R.id.autocorrect_switch);
        this.cloakCallHintText = hasViews.internalFindViewById(R.id.cloak_call_hint_text);
        this.cellHiddenCallText = hasViews.internalFindViewById(R.id.cell_hidden_call_text);
        this.cloakCallContainer = hasViews.internalFindViewById(R.id.cloak_call_container);
        this.cellUpdateContainer = hasViews.internalFindViewById(R.id.cell_update_container);
        // delayButton is bound to the call mode button, while the separate call delay button below
        // calls callDelayButtonClicked.
        this.delayButton = hasViews.internalFindViewById(R.id.call_mode_button);
        View view_call_delay_button = hasViews.internalFindViewById(R.id.call_delay_button);
        View view_text_size_button = hasViews.internalFindViewById(R.id.text_size_button);
        View view_edit_profile_button = hasViews.internalFindViewById(R.id.edit_profile_button);
        View view_password_settings_button = hasViews.internalFindViewById(R.id.password_settings_button);
        View view_notices_button = hasViews.internalFindViewById(R.id.notices_button);
        View view_logout_button = hasViews.internalFindViewById(R.id.logout_button);

        // Each listener is attached only when its view exists, so a layout without one of these
        // ids skips that action without failing.
        if (this.presenceText != null) {
            this.presenceText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SettingsActivity_.this.presenceButtonClicked(view);
                }
            });
        }
        if (this.notificationText != null) {
            this.notificationText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SettingsActivity_.this.openNotificationSettings();
                }
            });
        }
        // A click listener fires only on a user tap, so a switch state set from code, such as in
        // loadSettings, does not call applyCellPhoneHidden.
        if (this.hideCellPhoneSwitch != null) {
            this.hideCellPhoneSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SettingsActivity_.this.applyCellPhoneHidden();
                }
            });
        }
        if (this.cellUpdateContainer != null) {
            this.cellUpdateContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SettingsActivity_.this.confirmCellNumberChange();
                }
            });
        }
        if (this.delayButton != null) {
            this.delayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SettingsActivity_.this.refreshDelayLabel();
                }
            });
        }
        if (view_call_delay_button != null) {
            view_call_delay_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SettingsActivity_.this.callDelayButtonClicked(view);
                }
            });
        }
        if (view_text_size_button != null) {
            view_text_size_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SettingsActivity_.this.textSizeButtonClicked(view);
                }
            });
        }
        if (view_edit_profile_button != null) {
            view_edit_profile_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SettingsActivity_.this.openEditProfile();
                }
            });
        }
        if (view_password_settings_button != null) {
            view_password_settings_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SettingsActivity_.this.openPasswordSettings();
                }
            });
        }
        if (view_notices_button != null) {
            view_notices_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SettingsActivity_.this.showNotices();
                }
            });
        }
        if (view_logout_button != null) {
            view_logout_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SettingsActivity_.this.confirmLogout();
                }
            });
        }
        // Runs last, after every field is bound and every listener attached, so the settings it
        // loads have their views ready.
        loadSettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class gets the first chance at every item; home reaches goBack only if the base
        // class did not handle it.
        boolean handled = super.onOptionsItemSelected(item);
        if (handled) {
            return true;
        }
        int itemId_ = item.getItemId();
        if (itemId_ == android.R.id.home) {
            goBack();
            return true;
        }
        // Items that neither the base class nor this method handles are reported as not consumed.
        return false;
    }

    public static class SettingsIntentBuilder extends ActivityIntentBuilder<SettingsIntentBuilder> {

        public SettingsIntentBuilder(Context context) {
            super(context, SettingsActivity_.class);
        }

        /**
         * Only an Activity can receive a result, so the request code is used only in that branch;
         * any other context starts the activity plainly and the code is dropped.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (context instanceof Activity) {
                // lastOptions is the options Bundle set on the builder, passed along in both
                // branches.
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }
    }
}
