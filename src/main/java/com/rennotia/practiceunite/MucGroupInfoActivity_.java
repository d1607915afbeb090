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

/**
 * Fills MucGroupInfoActivity's group fields from the Intent and binds the list and progress views.
 */
public final class MucGroupInfoActivity_
    extends MucGroupInfoActivity
    implements i.a.a.d.a_2, i.a.a.d.b_2
{
    private final i.a.a.d.c_2 injectionHelper = new i.a.a.d.c_2();
    private final Map<Class<?>, Object> injectedComponents = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The value returned by c is restored right after super.onCreate, so injectionHelper is
        // installed only while the superclass creates.
        i.a.a.d.c_2 previousNotifier = i.a.a.d.c_2.c(this.injectionHelper);
        // Extras are read before super.onCreate, so groupId, patientId and pickingParticipants are
        // already set when the superclass runs.
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        i.a.a.d.c_2.c(previousNotifier);
        setContentView(R.layout.activity_group_edit);
    }

    private void initialize(Bundle savedInstanceState) {
        i.a.a.d.c_2.b(this);
        readIntentExtras();
    }

    /**
     * Keys that are absent leave their fields unchanged. "initAddParticipants" fills
     * pickingParticipants.
     */
    private void readIntentExtras() {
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
        // The new Intent is re-read, and values it does not carry survive from the previous one.
        super.setIntent(newIntent);
        readIntentExtras();
    }

    public static MucGroupIntentBuilder intentBuilder(Context context) {
        return new MucGroupIntentBuilder(context);
    }

    /**
     * Builders made this way start through the support-fragment branch of h.
     */
    public static MucGroupIntentBuilder intentBuilder(a.l.a.d_2 supportFragment) {
        return new MucGroupIntentBuilder(supportFragment);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        this.injectionHelper.a(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.injectionHelper.a(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.injectionHelper.a(this);
    }

    @Override
    public <T extends View> T l(int id) {
        return findViewById(id);
    }

    @Override
    public void z(i.a.a.d.a_2 provider) {
        // Fields stay null if an id is absent. setupViews runs only after both are assigned.
        this.recyclerView = ( RecyclerView ) provider.l(R.id.users_list);
        this.progressBar = ( ProgressBar ) provider.l(R.id.downloading_indicator);
        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home calls goBack and menu_search calls reloadParticipants. Every other item goes to
        // super.
        int i = item.getItemId();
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


    public static class MucGroupIntentBuilder
        extends i.a.a.c.a_2<MucGroupIntentBuilder>
    {
        private Fragment fragment;
        private a.l.a.d_2 supportFragment;

        public MucGroupIntentBuilder(Context context) {
            super(context, MucGroupInfoActivity_.class);
        }

        public MucGroupIntentBuilder(a.l.a.d_2 supportFragment) {
            // The context is the fragment's activity, and the fragment is kept so that h routes
            // the result to it.
            super(supportFragment.getLifecycleActivity(), MucGroupInfoActivity_.class);
            this.supportFragment = supportFragment;
        }

        @Override
        public i.a.a.c.e_2 h(int requestCode) {
            // The support fragment takes precedence over fragment and over the context.
            if (this.supportFragment != null) {
                this.supportFragment.startActivityForResult(this.b, requestCode);
            } else {
                if (this.fragment != null) {
                    this.fragment.startActivityForResult(this.b, requestCode, this.c);
                } else {
                    Context context = this.a;
                    if (context instanceof Activity) {
                        // Activities start through the compat helper so the request code is delivered back
                        ActivityCompat.startActivityForResult(((Activity) context), this.b, requestCode, this.c);
                    } else {
                        // A non-Activity context gets no result back, so requestCode has no effect
                        // here.
                        context.startActivity(this.b, this.c);
                    }
                }
            }

            return new i.a.a.c.e_2(this.a);
        }

        public MucGroupIntentBuilder patientId(int patientId) {
            return super.a("patient_id", patientId);
        }

        public MucGroupIntentBuilder physicianGroupId(int physicianGroupId) {
            return super.a("physician_group_id", physicianGroupId);
        }

    }
}
