/*
 * Extends PatientDetailsActivity with intent parsing, view binding and menu dispatch for one
 * patient's detail form. init_ reads patientId from the intent before the parent onCreate runs.
 * Setting activity_patient_details then fires onViewChanged, which binds the name, birth date and
 * last-seen views and the six text fields, hooks updateLastSeen to the last-seen view, and calls
 * loadPatient. Menu items map to save, consult, secure text and close actions, and the nested
 * builder writes the patientId extra that is read back here.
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

import java.util.HashMap;
import java.util.Map;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PatientDetailsActivity_
  extends PatientDetailsActivity
  implements HasViews, OnViewChangedListener
{

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  private final Map<Class<?>, Object> beansByClass = new HashMap<>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Handed back to replaceNotifier right after super.onCreate; the two calls must stay paired.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // patientId is filled here, ahead of super.onCreate, so the parent onCreate can already use
    // it.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    setContentView(R.layout.activity_patient_details);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    loadPatientIdFromIntent();
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return findViewById(id);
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

  // Binds the layout's views once the content view is set.
  @Override
  public void onViewChanged(HasViews hasViews) {
    // There are ten lookups, and a view missing from the layout leaves its field null. loadPatient
    // below runs only after all ten are assigned.
    firstNameView = hasViews.internalFindViewById(R.id.firstNameTextView);
    lastNameView = hasViews.internalFindViewById(R.id.lastNameTextView);
    birthdateView = hasViews.internalFindViewById(R.id.dobTextView);
    notesField = hasViews.internalFindViewById(R.id.notesEditText);
    issuesField = hasViews.internalFindViewById(R.id.issuesEditText);
    labField = hasViews.internalFindViewById(R.id.labEditText);
    hpiField = hasViews.internalFindViewById(R.id.hpiEditText);
    medsField = hasViews.internalFindViewById(R.id.medsEditText);
    locationField = hasViews.internalFindViewById(R.id.locationEditText);
    lastSeenView = hasViews.internalFindViewById(R.id.lastSeenTime);
    // The click listener is attached only if the last-seen view exists, and it passes the clicked
    // view to updateLastSeen.
    if (lastSeenView!= null) {
      lastSeenView.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          PatientDetailsActivity_.this.updateLastSeen(view);
        }

      }
      );
    }
    // Every setContentView overload triggers this method, so loadPatient runs again whenever the
    // content view is replaced.
    loadPatient();
  }

  private void loadPatientIdFromIntent() {
    Bundle args_ = getIntent().getExtras();
    // Without extras or the patientId key, patientId keeps its current value. A stored value that
    // is not an int reads as 0.
    if (args_!= null) {
      if (args_.containsKey("patientId")) {
        patientId = args_.getInt("patientId");
      }
    }
  }

  public static PatientDetailsActivity_.PatientDetailsIntentBuilder createIntentBuilder(Context context) {
    return new PatientDetailsActivity_.PatientDetailsIntentBuilder(context);
  }

  @Override
  public void setIntent(Intent newIntent) {
    // Refreshes patientId from the new intent, but an already loaded patient is not reloaded by
    // this call.
    super.setIntent(newIntent);
    loadPatientIdFromIntent();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Save, consult, secure text and home each run one action and return true. Unknown ids fall
    // through to the parent.
    switch (id) {
      case R.id.menu_save:
        savePatientDetails();
        break;
      case R.id.menu_patient_consult:
        openConsult();
        break;
      case R.id.menu_patient_secure_text:
        openMessageLog();
        break;
      case android.R.id.home:
        closePatientScreen();
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  public static class PatientDetailsIntentBuilder
    extends ActivityIntentBuilder<com.rennotia.practiceunite.PatientDetailsActivity_.PatientDetailsIntentBuilder>
  {

    private Fragment fragment_;
    private androidx.fragment.app.Fragment fragmentSupport_;

    public PatientDetailsIntentBuilder(Context context) {
      super(context, PatientDetailsActivity_.class);
    }

    /**
     * Tries the androidx fragment, then the platform fragment, then an Activity context. Any other
     * context gets a plain startActivity, so no result comes back for requestCode.
     */
    @Override
    public PostActivityStarter startForResult(int requestCode) {
      if (fragmentSupport_!= null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (fragment_!= null) {
          fragment_.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          if (context instanceof Activity) {
            Activity activity = ((Activity) context);
            ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
          } else {
            context.startActivity(intent, lastOptions);
          }
        }
      }
      return new PostActivityStarter(context);
    }

    /**
     * Stores the value under the same patientId key that loadPatientIdFromIntent reads, and
     * returns the builder for chaining.
     */
    public PatientDetailsActivity_.PatientDetailsIntentBuilder patientId(int patientId) {
      return super.extra("patientId", patientId);
    }

  }

}
