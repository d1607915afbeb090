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

/**
 * Fills patientId from the launching intent and binds webView and toolbar before loadPatientInfo
 * runs.
 */
public final class PatientDetailsWebViewActivity_
    extends PatientDetailsWebViewActivity
    implements i.a.a.d.a_2, i.a.a.d.b_2 {

  private final i.a.a.d.c_2 injector = new i.a.a.d.c_2();
  private final Map<Class<?>, Object> components = new HashMap<>();

  private void inject(Bundle savedInstanceState) {
    i.a.a.d.c_2.b(this);
    readIntentExtras();
  }

  private void readIntentExtras() {
    final Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // This key must match the one written by withPatientId. If it is absent, patientId keeps its
      // current value; a non-int value under this key reads as 0.
      if (extras.containsKey("patientId")) {
        this.patientId = extras.getInt("patientId");
      }
    }
  }

  public static PatientDetailsWebViewIntentBuilder intentBuilder(
      Context context) {
    return new PatientDetailsWebViewIntentBuilder(context);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends View> T l(int id) {
    return (T)findViewById(id);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Extras are read before super.onCreate so the parent's onCreate already sees patientId. The
    // value returned here is passed back to the same call once super.onCreate has run.
    i.a.a.d.c_2 previousActivityInjector = i.a.a.d.c_2.c(injector);
    inject(savedInstanceState);
    super.onCreate(savedInstanceState);
    i.a.a.d.c_2.c(previousActivityInjector);
    setContentView(R.layout.activity_patient_details_webview);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home: {
        goBack();
        return true;
      }
      default: {
        return super.onOptionsItemSelected(item);
      }
    }
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    injector.a(this);
  }

  @Override
  public void setIntent(Intent intent) {
    super.setIntent(intent);
    // A later intent replaces patientId only if it carries the key.
    readIntentExtras();
  }

  @Override
  public void z(i.a.a.d.a_2 finder) {
    // Either lookup yields null if the layout lacks the ID. loadPatientInfo runs after both, so it
    // sees the assigned views.
    this.webView = finder.l(R.id.patient_details_webview);
    this.toolbar = finder.l(R.id.toolbar);
    loadPatientInfo();
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    injector.a(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    injector.a(this);
  }

  public static class PatientDetailsWebViewIntentBuilder extends i.a.a.c.a_2<PatientDetailsWebViewIntentBuilder> {

    private Fragment fragment;
    private a.l.a.d_2 supportFragment;

    public PatientDetailsWebViewIntentBuilder(Context context) {
      super(context, PatientDetailsWebViewActivity_.class);
    }

    /**
     * Start the activity to get a result
     */
    @Override
    public i.a.a.c.e_2 h(int requestCode) {
      if (supportFragment != null) {
        supportFragment.startActivityForResult(b, requestCode);
      } else {
        if (fragment != null) {
          fragment.startActivityForResult(b, requestCode, c);
        } else {
          // Only an Activity can receive a result. Any other context starts the screen without the
          // request code.
          if (a instanceof Activity) {
            Activity activity = (Activity)a;
            ActivityCompat.startActivityForResult(activity, b, requestCode, c);
          } else {
            a.startActivity(b, c);
          }
        }
      }

      return new i.a.a.c.e_2(a);
    }

    public PatientDetailsWebViewIntentBuilder withPatientId(int patientId) {
      return super.a("patientId", patientId);
    }

  }
}
