/*
 * Connects the procedure-scheduling form to ProcedureScheduleActivity. A serialized Procedure may
 * arrive in the intent, and activity_schedule_procedure is inflated. onViewChanged binds the
 * department and type labels and the form fields, makes the birthdate field open showDatePicker,
 * and calls showProcedureDetails. The simple_send menu's send item calls submitProcedureSchedule
 * and the home button calls closeScreen. IntentBuilder_.withProcedure stores the Procedure under
 * the key loadExtras reads, so a screen started that way has procedure set before the parent's
 * onCreate.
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
import android.widget.EditText;
import android.widget.TextView;

import com.rennotia.practiceunite.model.Procedure;

import java.util.HashMap;
import java.util.Map;

import androidx.core.app.ActivityCompat;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ScheduleProcedureActivity_ extends ProcedureScheduleActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> injectableMap_ = new HashMap<>();

    public static IntentBuilder_ intentBuilder(Context context)
    {
        return new IntentBuilder_(context);
    }

    private void init_(Bundle bundle)
    {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loadExtras();
    }

    /**
     * Without the procedure key the field keeps its previous value, which is what
     * showProcedureDetails later sees; a non-Procedure value under the key throws
     * ClassCastException on the cast.
     */
    private void loadExtras()
    {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey("procedure"))
        {
            procedure = (Procedure)bundle.getSerializable("procedure");
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int i)
    {
        return findViewById(i);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        // View-change notifications raised during initialization go to this activity's notifier
        OnViewChangedNotifier onviewchangednotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ precedes super.onCreate so the listener registers with this instance's notifier
        // and procedure is loaded for the parent's onCreate.
        init_(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(onviewchangednotifier);
        setContentView(R.layout.activity_schedule_procedure);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The simple_send menu supplies the menu_send item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.simple_send, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        int i = menuitem.getItemId();
        // home is checked before send; both consume the event, and anything else goes to the
        // parent.
        if (i == android.R.id.home)
        {
            closeScreen();
            return true;
        }
        if (i == R.id.menu_send)
        {
            submitProcedureSchedule();
            return true;
        } else
        {
            return super.onOptionsItemSelected(menuitem);
        }
    }

    @Override
    public void setContentView(int i)
    {
        super.setContentView(i);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent intent)
    {
        super.setIntent(intent);
        loadExtras();
    }

    @Override
    public void onViewChanged(HasViews hasviews)
    {
        departmentText = (TextView)hasviews.internalFindViewById(R.id.departmentTextView);
        typeText = (TextView)hasviews.internalFindViewById(R.id.typeTextView);
        firstNameField = (EditText)hasviews.internalFindViewById(R.id.firstNameEditText);
        lastNameField = (EditText)hasviews.internalFindViewById(R.id.lastNameEditText);
        birthdateField = (EditText)hasviews.internalFindViewById(R.id.birthdateEditText);
        ssnField = (EditText)hasviews.internalFindViewById(R.id.ssnEditText);
        phoneField = (EditText)hasviews.internalFindViewById(R.id.phoneEditText);
        emailField = (EditText)hasviews.internalFindViewById(R.id.emailEditText);
        instructionsField = (EditText)hasviews.internalFindViewById(R.id.specialInstructionsEditText);
        // Only the birthdate field gets a click handler, and a tap on it calls showDatePicker.
        if (birthdateField != null)
        {
            birthdateField.setOnClickListener(new android.view.View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    ScheduleProcedureActivity_.this.showDatePicker();
                }
            });
        }
        // Called after all fields are bound and after procedure was read in init_, and again on
        // each content change.
        showProcedureDetails();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutparams)
    {
        super.setContentView(view, layoutparams);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }


    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_>
    {

        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        /**
         * Dispatch order: support fragment, platform fragment, Activity context, plain context;
         * the plain-context path starts the screen without a result.
         */
        @Override
        public PostActivityStarter startForResult(int i)
        {
            if (supportFragment != null)
            {
                supportFragment.startActivityForResult(intent, i);
            } else
            if (fragment != null)
            {
                fragment.startActivityForResult(intent, i, lastOptions);
            } else
            if (context instanceof Activity)
            {
                ActivityCompat.startActivityForResult((Activity)context, intent, i, lastOptions);
            } else
            {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

        public IntentBuilder_ withProcedure(Procedure procedure1)
        {
            // Uses the same key as loadExtras; a builder without this call leaves procedure
            // untouched by loadExtras.
            return super.extra("procedure", procedure1);
        }

        public IntentBuilder_(Context context)
        {
            super(context, ScheduleProcedureActivity_.class);
        }
    }

}
