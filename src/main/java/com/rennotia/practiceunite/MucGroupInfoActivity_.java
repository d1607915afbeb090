/*
 * Opens the group info screen for a group and patient taken from the Intent; the
 * initAddParticipants extra can make it start in participant picking. Intent values are read
 * before the superclass onCreate. Setting the layout then fires onViewChanged, which binds the
 * user list and progress bar and calls setupViews. The toolbar home item and the search item are
 * handled here. MucGroupIntentBuilder can be created from a support fragment so that the started
 * screen's result goes back to that fragment.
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
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MucGroupInfoActivity_
    extends MucGroupInfoActivity
    implements HasViews, OnViewChangedListener
{
    private final OnViewChangedNotifier injectionHelper = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> injectedComponents = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The value returned by replaceNotifier is restored right after super.onCreate, so injectionHelper is
        // installed only while the superclass creates.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.injectionHelper);
        // Called while injectionHelper is installed, so its listener is registered there, and
        // groupId, patientId and pickingParticipants hold the extras before the superclass
        // onCreate runs.
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout goes through the setContentView override, which fires onViewChanged once the
        // previous notifier is back in place.
        setContentView(R.layout.activity_group_edit);
    }

    private void initialize(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readIntentExtras();
    }

    private void readIntentExtras() {
        // Only keys that are present are copied; an absent key keeps the field's current value,
        // and null extras change nothing.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("physician_group_id")) {
                this.groupId = extras.getInt("physician_group_id");
            }
            if (extras.containsKey("patient_id")) {
                this.patientId = extras.getInt("patient_id");
            }
            if (extras.containsKey("initAddParticipants")) {
                this.pickingParticipants = extras.getBoolean( "initAddParticipants");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Sets the new Intent first so readIntentExtras reads it; views are not rebound.
        super.setIntent(newIntent);
        readIntentExtras();
    }

    public static MucGroupIntentBuilder intentBuilder(Context context) {
        return new MucGroupIntentBuilder(context);
    }

    /**
     * Builders made this way start through the support-fragment branch of startForResult.
     */
    public static MucGroupIntentBuilder intentBuilder(androidx.fragment.app.Fragment supportFragment) {
        return new MucGroupIntentBuilder(supportFragment);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies after the layout is installed so the lookups in onViewChanged find the new
        // views; each overload does the same.
        this.injectionHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.injectionHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.injectionHelper.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews provider) {
        // A missing id gives null, and a view of another type throws ClassCastException on the
        // cast.
        this.recyclerView = ( RecyclerView ) provider.internalFindViewById(R.id.users_list);
        this.progressBar = ( ProgressBar ) provider.internalFindViewById(R.id.downloading_indicator);
        // setupViews runs after both fields are set, and again on each later setContentView.
        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // android.R.id.home calls goBack and R.id.menu_search calls reloadParticipants, each
        // consuming the event; other items go to the superclass.
        switch (i){
            case android.R.id.home:
                goBack();
                return true;
            case R.id.menu_search:
                reloadParticipants();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * A builder made from a Context leaves both fragment fields null, while one made from a
     * support fragment sets supportFragment; fragment is never set here.
     */
    public static class MucGroupIntentBuilder
        extends ActivityIntentBuilder<MucGroupIntentBuilder>
    {
        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        public MucGroupIntentBuilder(Context context) {
            super(context, MucGroupInfoActivity_.class);
        }

        /**
         * The fragment must be attached, since getActivity supplies the Context and returns null
         * otherwise.
         */
        public MucGroupIntentBuilder(androidx.fragment.app.Fragment supportFragment) {
            // The context is the fragment's activity, and the fragment is kept so that startForResult routes
            // the result to it.
            super(supportFragment.getActivity(), MucGroupInfoActivity_.class);
            this.supportFragment = supportFragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The support fragment branch wins when set; it passes no options, so lastOptions is
            // ignored on that path.
            if (this.supportFragment != null) {
                this.supportFragment.startActivityForResult(this.intent, requestCode);
            } else {
                if (this.fragment != null) {
                    this.fragment.startActivityForResult(this.intent, requestCode, this.lastOptions);
                } else {
                    Context context = this.context;
                    if (context instanceof Activity) {
                        // Activities start through the compat helper so the request code is delivered back
                        ActivityCompat.startActivityForResult(((Activity) context), this.intent, requestCode, this.lastOptions);
                    } else {
                        // With a non-Activity context there is no caller to receive the result, so
                        // requestCode is dropped.
                        context.startActivity(this.intent, this.lastOptions);
                    }
                }
            }

            return new PostActivityStarter(this.context);
        }

        /**
         * patient_id and physician_group_id match the keys readIntentExtras reads.
         */
        public MucGroupIntentBuilder patientId(int patientId) {
            return super.extra("patient_id", patientId);
        }

        public MucGroupIntentBuilder groupId(int physicianGroupId) {
            return super.extra("physician_group_id", physicianGroupId);
        }

    }
}
