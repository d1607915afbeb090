/*
 * Gathers patient and consult details for a physician consult request and sends them, adding
 * lifecycle wiring on top of ConsultActivity. onCreate reads the physician id, message, patient id
 * and consult type from intent extras before creating the superclass, then sets the layout. That
 * fires this activity's notifier, and onViewChanged binds seventeen views, attaches click handlers
 * and finally calls setupViews. Screens opened from here report back through onActivityResult,
 * which routes request codes 2, 3 and 4 to the insurance, image and photo handlers.
 * MDConsultBuilder writes the int extras that loadExtras reads and can launch from a context or a
 * support fragment.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Switch;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.Map;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MDConsultActivity_ extends ConsultActivity implements HasViews, OnViewChangedListener
{
    private final Map<Class<?>, Object> injectedObjects;
    private final OnViewChangedNotifier injector;


    public MDConsultActivity_()
    {
        super();
        injector = new OnViewChangedNotifier();
        injectedObjects = new HashMap<Class<?>, Object>();
    }


    private void initInjection(final Bundle savedInstanceState)
    {
        // Register this activity for view-change callbacks.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // This runs before super.onCreate, so the superclass and setupViews see the ids from the
        // launching intent.
        loadExtras();
    }


    /**
     * Each key is read only if present, so a missing key leaves its field unchanged. For example,
     * extras {physician_id=12, consultType=1} set physicianId to 12 and consultType to 1 and leave
     * patientId and placeholder as they were.
     */
    private void loadExtras()
    {
        final Bundle extras = this.getIntent().getExtras();

        if (extras != null)
        {
            if (extras.containsKey("physician_id"))
            {
                this.physicianId = extras.getInt("physician_id");
            }

            if (extras.containsKey("message"))
            {
                // The "message" extra fills placeholder; the builder has no setter for it, so it
                // has to be put on the intent some other way.
                this.placeholder = extras.getString("message");
            }

            if (extras.containsKey("patient_id"))
            {
                this.patientId = extras.getInt("patient_id");
            }

            if (extras.containsKey("consultType"))
            {
                this.consultType = extras.getInt("consultType");
            }
        }
    }


    /**
     * startForResult on this builder uses ActivityCompat when the context is an Activity, and a
     * plain start otherwise.
     */
    public static MDConsultActivity_.MDConsultBuilder intent(final Context context)
    {
        return new MDConsultActivity_.MDConsultBuilder(context);
    }


    /**
     * Builder started from a fragment. startForResult then launches through that fragment.
     */
    public static MDConsultActivity_.MDConsultBuilder intent(final androidx.fragment.app.Fragment supportFragment)
    {
        return new MDConsultActivity_.MDConsultBuilder(supportFragment);
    }


    @Override public <T extends View> T internalFindViewById(final int id)
    {
        return (T) this.findViewById(id);
    }


    @Override public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // The superclass handles the result first; then the request code picks a handler.
        super.onActivityResult(requestCode, resultCode, data);

        // For example, a result with requestCode 3 goes to onImageResult with its resultCode and
        // data. Any code other than 2, 3 or 4 gets no handling here.
        switch (requestCode)
        {
            case 2:
            {
                this.onInsuranceFilterResult(resultCode, data);

                break;
            }

            case 3:
            {
                this.onImageResult(resultCode, data);

                break;
            }

            case 4:
            {
                this.onPhotoResult(resultCode, data);

                break;
            }
        }
    }


    @Override public void onCreate(final Bundle savedInstanceState)
    {
        // Use this activity's notifier while the superclass is created, then restore the previous one.
        final OnViewChangedNotifier oldInjector = OnViewChangedNotifier.replaceNotifier(this.injector);
        this.initInjection(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(oldInjector);
        // This call comes after the notifier is restored; the override below fires this.injector
        // directly, so binding still happens.
        this.setContentView(R.layout.activity_md_consult);
    }


    @Override public boolean onCreateOptionsMenu(final Menu menu)
    {
        this.getMenuInflater().inflate(R.menu.simple_send, menu);

        return super.onCreateOptionsMenu(menu);
    }


    @Override public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            // The up arrow is routed to closeScreen and send to sendConsult. Both return true, so
            // the superclass does not see them.
            case android.R.id.home:
            {
                this.closeScreen();

                return true;
            }

            case R.id.menu_send:
            {
                this.sendConsult();

                return true;
            }

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override public void setContentView(final int layoutResID)
    {
        super.setContentView(layoutResID);
        this.injector.notifyViewChanged(this);
    }


    @Override public void setIntent(final Intent newIntent)
    {
        super.setIntent(newIntent);
        // Only the four extra-backed fields are refreshed; the bound views and setupViews are left
        // alone.
        this.loadExtras();
    }


    @Override public void onViewChanged(final HasViews hasViews)
    {
        // Each lookup yields null when the layout lacks the id, and the null checks below then
        // skip attaching a listener to that view.
        this.firstNameInput = (TextInputEditText) hasViews.internalFindViewById(R.id.firstNameEditText);
        this.lastNameInput = (TextInputEditText) hasViews.internalFindViewById(R.id.lastNameEditText);
        this.birthdateInput = (TextInputEditText) hasViews.internalFindViewById(R.id.birthdateEditText);
        this.ssnInput = (TextInputEditText) hasViews.internalFindViewById(R.id.ssnEditText);
        this.emailInput = (TextInputEditText) hasViews.internalFindViewById(R.id.emailEditText);
        this.phoneInput = (TextInputEditText) hasViews.internalFindViewById(R.id.phoneEditText);
        this.locationInput = (TextInputEditText) hasViews.internalFindViewById(R.id.locationEditText);
        this.insurancePlanInput = (TextInputEditText) hasViews.internalFindViewById(R.id.insuranceEditText);
        this.reasonInput = (TextInputEditText) hasViews.internalFindViewById(R.id.reasonEditText);
        this.commentsInput = (TextInputEditText) hasViews.internalFindViewById(R.id.commentsEditText);
        this.statSwitch = (Switch) hasViews.internalFindViewById(R.id.consult_stat_toggle);
        firstNameLayout = (TextInputLayout) hasViews.internalFindViewById(R.id.firstNameEditText_layout);
        lastNameLayout = (TextInputLayout) hasViews.internalFindViewById(R.id.lastNameEditText_layout);
        locationLayout = (TextInputLayout) hasViews.internalFindViewById(R.id.patient_location_input_layout);
        reasonLayout = (TextInputLayout) hasViews.internalFindViewById(R.id.consult_reason_input_layout);
        birthdateLayout = (TextInputLayout) hasViews.internalFindViewById(R.id.patient_birthdate_input_layout);
        this.photoButton = (Button) hasViews.internalFindViewById(R.id.attachPhotoButton);

        // The list is looked up only to attach item clicks; no field keeps it.
        final AdapterView listView = (AdapterView) hasViews.internalFindViewById(android.R.id.list);

        if (birthdateInput != null)
        {
            birthdateInput.setOnClickListener(new android.view.View.OnClickListener() {
                @Override public void onClick(final android.view.View view)
                {
                    // The tapped view is passed on, so showDatePickerDialog receives the birthdate
                    // field itself.
                    MDConsultActivity_.this.showDatePickerDialog(view);
                }
            });
        }

        if (insurancePlanInput != null)
        {
            insurancePlanInput.setOnClickListener(new android.view.View.OnClickListener() {
                @Override public void onClick(final android.view.View view)
                {
                    // Tapping the insurance field opens the filter instead of typing; its result
                    // comes back on request code 2 only if openInsuranceFilter uses that code.
                    MDConsultActivity_.this.openInsuranceFilter();
                }
            });
        }

        if (photoButton != null)
        {
            photoButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override public void onClick(final android.view.View view)
                {
                    MDConsultActivity_.this.showImageSourceDialog();
                }
            });
        }

        if (listView != null)
        {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
                {
                    // position is the zero-based index of the chosen recipient row.
                    MDConsultActivity_.this.onRecipientMenuChoice(position);
                }
            });
        }

        // Runs after every field and listener is in place. It runs again each time any
        // setContentView override fires the notifier.
        this.setupViews();
    }


    @Override public void setContentView(final View view, final ViewGroup.LayoutParams params)
    {
        super.setContentView(view, params);
        this.injector.notifyViewChanged(this);
    }


    @Override public void setContentView(final View view)
    {
        super.setContentView(view);
        this.injector.notifyViewChanged(this);
    }


    public static class MDConsultBuilder extends ActivityIntentBuilder<MDConsultBuilder>
    {
        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;


        public MDConsultBuilder(final Context context)
        {
            super(context, MDConsultActivity_.class);
        }


        public MDConsultBuilder(final androidx.fragment.app.Fragment supportFragment)
        {
            // The intent is built against the fragment's activity. The fragment is kept so startForResult
            // launches through it.
            super(supportFragment.getActivity(), MDConsultActivity_.class);
            this.supportFragment = supportFragment;
        }


        public MDConsultActivity_.MDConsultBuilder consultType(final int consultType)
        {
            // The key is the one loadExtras reads into consultType. patientId and physicianId
            // below write "patient_id" and "physician_id" the same way.
            return (MDConsultBuilder) super.extra("consultType", consultType);
        }


        public MDConsultActivity_.MDConsultBuilder patientId(final int patientId)
        {
            return (MDConsultBuilder) super.extra("patient_id", patientId);
        }


        public MDConsultActivity_.MDConsultBuilder physicianId(final int physicianId)
        {
            return (MDConsultBuilder) super.extra("physician_id", physicianId);
        }


        // Starts from the fragment if one was given, else from the context.
        @Override public PostActivityStarter startForResult(final int requestCode)
        {
            if (this.supportFragment != null)
            {
                // The support fragment receives the result in its own onActivityResult; this call
                // passes no options bundle.
                this.supportFragment.startActivityForResult(intent, requestCode);
            }
            else if (this.fragment != null)
            {
                this.fragment.startActivityForResult(intent, requestCode, lastOptions);
            }
            else if (context instanceof Activity)
            {
                // With an Activity context, ActivityCompat delivers the result to that Activity
                // with requestCode.
                ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
            }
            else
            {
                // A non-Activity context cannot receive a result, so requestCode goes unused here.
                context.startActivity(intent, lastOptions);
            }

            return new PostActivityStarter(context);
        }
    }
}
