/*
 * Subclass that fills AddSpecialInterestActivity's view field, routes the button click to
 * addInterest and offers a builder to start it. onCreate installs a private notifier, registers
 * this object on it, runs the base onCreate, restores the previous notifier and only then sets the
 * layout. Each setContentView overload fires the notifier, which calls onViewChanged to look the
 * views up by id.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.content.Context;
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
 * Binds the name field and the add button for AddSpecialInterestActivity.
 */
public final class AddSpecialInterestActivity_ extends AddSpecialInterestActivity implements HasViews, OnViewChangedListener {

    /**
     * Has this activity as its listener only because onCreate makes it the current notifier while
     * init_ registers.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Putting the earlier notifier back keeps later registrations by other code off this
        // activity's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after super.onCreate; this call goes through the override below and so triggers
        // onViewChanged.
        setContentView(R.layout.activity_add_special_interest);
    }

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
     * Callers start the screen through this builder, which targets the subclass so that the view
     * binding here runs.
     */
    public static AddSpecialInterestIntentBuilder intent(Context context) {
        return new AddSpecialInterestIntentBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A layout without this id leaves nameInput null, and addInterest would then throw on its
        // first line.
        this.nameInput = hasViews.internalFindViewById(R.id.interest_name);
        View view_add_button = hasViews.internalFindViewById(R.id.add_button);

        // The listener is attached only when the button exists, so a missing button leaves
        // addInterest unreachable instead of throwing here.
        if (view_add_button != null) {
            view_add_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddSpecialInterestActivity_.this.addInterest();
                }
            });
        }
    }

    public static class AddSpecialInterestIntentBuilder extends ActivityIntentBuilder<AddSpecialInterestIntentBuilder> {

        public AddSpecialInterestIntentBuilder(Context context) {
            super(context, AddSpecialInterestActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Only an Activity can receive a result; with any other Context the intent is started
            // plainly and requestCode is ignored.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }
    }
}
