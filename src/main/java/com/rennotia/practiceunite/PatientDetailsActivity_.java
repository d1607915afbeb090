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

public final class PatientDetailsActivity_
  extends PatientDetailsActivity
  implements i.a.a.d.a_2, i.a.a.d.b_2
{

  private final i.a.a.d.c_2 onViewChangedNotifier_ = new i.a.a.d.c_2();
  private final Map<Class<?>, Object> beansByClass = new HashMap<>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Handed back to c right after super.onCreate; the two calls must stay paired.
    i.a.a.d.c_2 previousNotifier = i.a.a.d.c_2.c(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    i.a.a.d.c_2.c(previousNotifier);
    setContentView(R.layout.activity_patient_details);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    onViewChangedNotifier_.a(this);
  }

  private void init_(Bundle savedInstanceState) {
    i.a.a.d.c_2.b(this);
    // Runs before super.onCreate, so patientId is set when the superclass onCreate runs.
    loadPatientIdFromIntent();
  }

  @Override
  public <T extends View> T l(int id) {
    return findViewById(id);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    onViewChangedNotifier_.a(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    onViewChangedNotifier_.a(this);
  }

  // Binds the layout's views once the content view is set.
  @Override
  public void z(i.a.a.d.a_2 hasViews) {
    firstNameView = hasViews.l(R.id.firstNameTextView);
    lastNameView = hasViews.l(R.id.lastNameTextView);
    birthdateView = hasViews.l(R.id.dobTextView);
    notesField = hasViews.l(R.id.notesEditText);
    issuesField = hasViews.l(R.id.issuesEditText);
    labField = hasViews.l(R.id.labEditText);
    hpiField = hasViews.l(R.id.hpiEditText);
    medsField = hasViews.l(R.id.medsEditText);
    locationField = hasViews.l(R.id.locationEditText);
    lastSeenView = hasViews.l(R.id.lastSeenTime);
    // The tap handler is attached only when the last-seen view exists.
    if (lastSeenView!= null) {
      lastSeenView.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          PatientDetailsActivity_.this.updateLastSeen(view);
        }

      }
      );
    }
    // loadPatient runs after all fields are bound; a field whose id is missing from the layout is
    // null.
    loadPatient();
  }

  private void loadPatientIdFromIntent() {
    Bundle args_ = getIntent().getExtras();
    if (args_!= null) {
      if (args_.containsKey("patientId")) {
        // Without a "patientId" extra, patientId keeps its initial value; a non-int extra yields
        // 0.
        patientId = args_.getInt("patientId");
      }
    }
  }

  public static PatientDetailsActivity_.PatientDetailsIntentBuilder createIntentBuilder(Context context) {
    return new PatientDetailsActivity_.PatientDetailsIntentBuilder(context);
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    // patientId is refreshed whenever setIntent is called.
    loadPatientIdFromIntent();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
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
    // Save, consult, message log and home are handled here; every other item goes to super.
    return true;
  }

  public static class PatientDetailsIntentBuilder
    extends i.a.a.c.a_2<com.rennotia.practiceunite.PatientDetailsActivity_.PatientDetailsIntentBuilder>
  {

    private Fragment fragment_;
    private a.l.a.d_2 fragmentSupport_;

    public PatientDetailsIntentBuilder(Context context) {
      super(context, PatientDetailsActivity_.class);
    }

    @Override
    public i.a.a.c.e_2 h(int requestCode) {
      // Launch order: support fragment, platform fragment, Activity context; a plain context uses
      // startActivity and no result returns.
      if (fragmentSupport_!= null) {
        fragmentSupport_.startActivityForResult(b, requestCode);
      } else {
        if (fragment_!= null) {
          fragment_.startActivityForResult(b, requestCode, c);
        } else {
          if (a instanceof Activity) {
            Activity activity = ((Activity) a);
            ActivityCompat.startActivityForResult(activity, b, requestCode, c);
          } else {
            a.startActivity(b, c);
          }
        }
      }
      return new i.a.a.c.e_2(a);
    }

    public PatientDetailsActivity_.PatientDetailsIntentBuilder setPatientId(int patientId) {
      // Key "patientId" is camel case, unlike "physician_id"; it must match
      // loadPatientIdFromIntent.
      return super.a("patientId", patientId);
    }

  }

}
