/*
 * Wraps the patient-details screen so that its views and intent extras are filled in before use,
 * and supplies a builder for launching it. onCreate makes this instance's OnViewChangedNotifier
 * current, registers the activity and reads the "patientId" extra before the base onCreate runs,
 * then restores the previous notifier and sets the layout. Every setContentView overload then
 * triggers onViewChanged, which binds webView and toolbar and calls loadPatientInfo. The patient
 * id is therefore already in place when loading starts.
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

public final class PatientDetailsWebViewActivity_
    extends PatientInfoActivity
    implements HasViews, OnViewChangedListener {

  /**
   * Per-instance notifier that this activity is registered on; calling notifyViewChanged(this) on
   * it is what drives view binding after each setContentView.
   */
  private final OnViewChangedNotifier injector = new OnViewChangedNotifier();
  private final Map<Class<?>, Object> components = new HashMap<>();

  private void inject(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    readIntentExtras();
  }

  private void readIntentExtras() {
    final Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // The field is overwritten only when the key is present, so an intent without "patientId"
      // leaves the value it already had.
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
  public <T extends View> T internalFindViewById(int id) {
    return (T)findViewById(id);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // While injector is current, the static registerOnViewChangedListener call in inject attaches
    // this activity to it. The old notifier is put back after super.onCreate so later
    // registrations elsewhere are not routed here.
    OnViewChangedNotifier previousActivityInjector = OnViewChangedNotifier.replaceNotifier(injector);
    inject(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousActivityInjector);
    setContentView(R.layout.activity_patient_details_webview);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The toolbar's up arrow is handled by goBack and reported as consumed; any other item falls
      // through to the base class.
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
    injector.notifyViewChanged(this);
  }

  @Override
  public void setIntent(Intent intent) {
    super.setIntent(intent);
    // onCreate reads only the first intent, so a replacement intent is re-read here to keep
    // patientId in step.
    readIntentExtras();
  }

  @Override
  public void onViewChanged(HasViews finder) {
    this.webView = finder.internalFindViewById(R.id.patient_details_webview);
    this.toolbar = finder.internalFindViewById(R.id.toolbar);
    // Runs only after both views are looked up, and again each time the content view is replaced.
    loadPatientInfo();
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    injector.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    injector.notifyViewChanged(this);
  }

  public static class PatientDetailsWebViewIntentBuilder extends ActivityIntentBuilder<PatientDetailsWebViewIntentBuilder> {

    private Fragment fragment;
    private androidx.fragment.app.Fragment supportFragment;

    public PatientDetailsWebViewIntentBuilder(Context context) {
      super(context, PatientDetailsWebViewActivity_.class);
    }

    /**
     * Start the activity to get a result
     */
    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // The launch target is chosen in order: support fragment, then platform fragment, then the
      // Context. A non-Activity Context cannot receive a result, so it starts plainly and
      // requestCode goes unused.
      if (supportFragment != null) {
        supportFragment.startActivityForResult(intent, requestCode);
      } else {
        if (fragment != null) {
          fragment.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          if (context instanceof Activity) {
            Activity activity = (Activity)context;
            ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
          } else {
            context.startActivity(intent, lastOptions);
          }
        }
      }

      return new PostActivityStarter(context);
    }

    public PatientDetailsWebViewIntentBuilder withPatientId(int patientId) {
      // Stored under "patientId", the same key that readIntentExtras looks up.
      return super.extra("patientId", patientId);
    }

  }
}
