/*
 * Extends ProfileActivity to inject its inputs, views and result routing. onCreate makes this
 * instance's notifier current, registers the listener and reads "physician_id" into the parent's
 * physicianId before the parent's onCreate runs. setContentView then triggers onViewChanged, which
 * binds the profile views, wires two buttons and calls populateView. onActivityResult routes the
 * results of image picking, preview and selfie requests back into the parent by request code. The
 * nested builder, reached through intent(), writes the same extra key.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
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

import java.util.HashMap;
import java.util.Map;

public final class EditProfileActivity_ extends ProfileActivity implements HasViews,OnViewChangedListener {

    private final OnViewChangedNotifier viewHelper = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> injectedObjects = new HashMap<>();

    private void injectFromBundle(Bundle state) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readExtras();
    }

    /**
     * Without extras or the "physician_id" key, physicianId keeps its current value, including the
     * int default if never set.
     */
    private void readExtras(){
       Bundle extras = getIntent().getExtras();
       if (extras != null){
            if (extras.containsKey("physician_id")){
                physicianId = extras.getInt("physician_id");
            }
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3:
                onImagePickResult(resultCode, data);
                break;
            case 5:
                onPreviewResult(resultCode, data);
                break;
            case 6:
                // Only the data intent is passed here; the result code is not checked on this
                // path, unlike the other two cases.
                uploadSelfie(data);
                break;
        }
    }


    /**
     * Has only a Context constructor, so results return to the launching activity when the Context
     * is one.
     */
    public static class EditProfileBuilder extends ActivityIntentBuilder<EditProfileBuilder> {

        private Fragment fragment;

        public EditProfileBuilder(Context context) {
            super(context, EditProfileActivity_.class);
        }

        private androidx.fragment.app.Fragment supportFragment;

        @Override
        public PostActivityStarter startForResult(int requestCode){
            if(supportFragment != null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode, lastOptions);
            } else if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity)context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

        /**
         * Named userId, but it writes the "physician_id" key that readExtras reads into
         * physicianId.
         */
        public EditProfileBuilder userId(int physicianId) {
            return super.extra("physician_id", physicianId);
        }
    }

    /**
    * Get the ActivityBuilder for creating Intents
    */
    public static EditProfileBuilder intent(Context context) {
        return new EditProfileBuilder(context);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate so the parent knows which physician to show; the
        // old notifier is restored afterwards.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(viewHelper);
        injectFromBundle(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
        setContentView(R.layout.activity_edit_profile);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            // Up/home calls closeScreen and consumes the event; other items go to super.
            case android.R.id.home:
                closeScreen();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        viewHelper.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads the id after the intent is replaced; populateView does not rerun until the
        // content view changes.
        super.setIntent(newIntent);
        readExtras();
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        // Stores each lookup in a field, null if the id is missing; the two clickable views are
        // fields here too.
        photoView = viewFinder.internalFindViewById(R.id.profile_image);
        avatarView = viewFinder.internalFindViewById(R.id.physician_presence_indicator);
        nameView = viewFinder.internalFindViewById(R.id.name_text_view);
        moodView = viewFinder.internalFindViewById(R.id.status_message);
        statusView = viewFinder.internalFindViewById(R.id.presence_text);
        webView  = viewFinder.internalFindViewById(R.id.edit_profile_web);
        moreInfoButton = viewFinder.internalFindViewById(R.id.send_profile_update);
        selfieImage = viewFinder.internalFindViewById(R.id.edit_profile_picture_button);
        toolbar = viewFinder.internalFindViewById(R.id.toolbar);
        actionsGroup = viewFinder.internalFindViewById(R.id.edit_selfie_container);
        // The moreInfoButton field is bound to send_profile_update and wired to emailSupport, only
        // if the view exists.
        if (moreInfoButton != null) {
            moreInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditProfileActivity_.this.emailSupport();
                }
            });
        }
        if (selfieImage != null) {
            selfieImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditProfileActivity_.this.showPhotoChooser();
                }
            });
        }
        // Runs after all fields and listeners are set, so it sees the complete view set.
        EditProfileActivity_.this.populateView();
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
