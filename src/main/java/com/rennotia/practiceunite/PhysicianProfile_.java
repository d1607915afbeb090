/*
 * Connects the physician profile screen to its base class through the AndroidAnnotations view
 * notifier. onCreate installs onViewChangedNotifier_ as the current notifier, registers this
 * activity and reads physicianId from the Intent before the base onCreate runs. It then restores
 * the previous notifier and sets the profile layout. That fires onViewChanged, which stores each
 * profile view in its field and wires the six buttons to their actions. It then calls
 * loadPhysician, which at that point has both physicianId and the bound views. The nested builder
 * starts the screen with a "physicianId" extra.
 */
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
 * Binds the profile views, the buttons and the "physicianId" extra for PhysicianProfileActivity.
 */
public final class PhysicianProfile_ extends PhysicianProfileActivity implements HasViews, OnViewChangedListener {

    /**
     * Every setContentView overload notifies this notifier, so view binding and loadPhysician
     * repeat after each layout change.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // From here until the restore below, the notifier that registerOnViewChangedListener
        // attaches to is this activity's own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // This runs before super.onCreate, so physicianId is already set from the extras when the
        // base onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // The previous notifier is restored before setContentView. The layout change therefore
        // reaches only this activity's notifier, which already holds this activity.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout is the step that triggers onViewChanged and, through it,
        // loadPhysician.
        setContentView(R.layout.activity_physician_profile);
    }

    /**
     * savedInstanceState is not read here. Any state restore is left to the base class.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after super.setContentView means internalFindViewById searches the new view
        // tree.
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
     * Chain physicianId(...) on the builder, then call start or startForResult.
     */
    public static ProfileIntentBuilder newProfileBuilder(Context context) {
        return new ProfileIntentBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field gets whatever findViewById returns. If a layout lacks an id, its field is set
        // to null rather than keeping an older view.
        this.nameText = hasViews.internalFindViewById(R.id.name_text);
        this.moodText = hasViews.internalFindViewById(R.id.mood_text);
        this.photoView = hasViews.internalFindViewById(R.id.photo_view);
        this.badgeView = hasViews.internalFindViewById(R.id.badge_view);
        this.availabilityText = hasViews.internalFindViewById(R.id.availability_text);
        this.cellPhoneText = hasViews.internalFindViewById(R.id.cellphone_text);
        this.officePhoneText = hasViews.internalFindViewById(R.id.officephone_text);
        this.preferredNumberText = hasViews.internalFindViewById(R.id.preferredNumberText);
        this.preferredNumberLayout = hasViews.internalFindViewById(R.id.preferredNumberLayout);
        this.addressText = hasViews.internalFindViewById(R.id.address_text);
        this.specialtyText = hasViews.internalFindViewById(R.id.specialty_text);
        this.subSpecialtyText = hasViews.internalFindViewById(R.id.subspecialty_text);
        this.departmentText = hasViews.internalFindViewById(R.id.department_text);
        this.insurancePlansText = hasViews.internalFindViewById(R.id.insurance_plans_text);
        this.specialInterestsText = hasViews.internalFindViewById(R.id.special_interests_text);
        this.extraDetailText = hasViews.internalFindViewById(R.id.mile_radius_text);
        this.urgentVisitsText = hasViews.internalFindViewById(R.id.urgent_visits_text);
        this.agencyText = hasViews.internalFindViewById(R.id.agency_text);
        this.toolbar = hasViews.internalFindViewById(R.id.physician_profile_toolbar);
        this.coveringPhysicianText = hasViews.internalFindViewById(R.id.coveredby_physician_text);
        // The buttons are looked up only to attach click listeners and are not kept in fields.
        View view_edit_profile_button = hasViews.internalFindViewById(R.id.edit_profile_button);
        View view_start_consult_button = hasViews.internalFindViewById(R.id.start_consult_button);
        View view_start_referral_button = hasViews.internalFindViewById(R.id.start_referral_button);
        View view_start_secure_text_button = hasViews.internalFindViewById(R.id.start_secure_text_button);
        View view_btn_show_call_options = hasViews.internalFindViewById(R.id.btn_show_call_options);
        View view_close_btn = hasViews.internalFindViewById(R.id.close_btn);

        // Each button is null-checked on its own, so a layout without one of them just leaves that
        // action unwired while the rest still work.
        if (view_edit_profile_button != null) {
            view_edit_profile_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Every listener calls back through PhysicianProfile_.this, so the actions run
                    // on the activity instance, not on the clicked view.
                    PhysicianProfile_.this.openEditProfile();
                }
            });
        }
        if (view_start_consult_button != null) {
            view_start_consult_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PhysicianProfile_.this.startConsult();
                }
            });
        }
        if (view_start_referral_button != null) {
            view_start_referral_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PhysicianProfile_.this.startReferral();
                }
            });
        }
        if (view_start_secure_text_button != null) {
            view_start_secure_text_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PhysicianProfile_.this.startSecureText();
                }
            });
        }
        if (view_btn_show_call_options != null) {
            view_btn_show_call_options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // showCallOptions is wired to btn_show_call_options, not to the phone text
                    // views bound above.
                    PhysicianProfile_.this.showCallOptions();
                }
            });
        }
        if (view_close_btn != null) {
            view_close_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PhysicianProfile_.this.closeScreen();
                }
            });
        }
        // loadPhysician runs after all fields are assigned, so it can fill them. For example, with
        // physicianId(42) on the builder, the field already holds 42 when this runs.
        loadPhysician();
    }

    /**
     * "physicianId" sets physicianId only when present; otherwise it stays 0.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey("physicianId")) {
                this.physicianId = extras_.getInt("physicianId");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Once super.setIntent runs, getIntent returns newIntent, so a new "physicianId" replaces
        // the field. This method does not call loadPhysician again.
        injectExtras_();
    }

    public static class ProfileIntentBuilder extends ActivityIntentBuilder<ProfileIntentBuilder> {

        public ProfileIntentBuilder(Context context) {
            super(context, PhysicianProfile_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // With an Activity context, the result goes to that Activity under requestCode. Any
            // other context starts the screen plainly, and no result is returned.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

        public ProfileIntentBuilder physicianId(int physicianId) {
            // The id is stored as an int extra, and injectExtras_ reads it back with getInt.
            return super.extra("physicianId", physicianId);
        }
    }
}
