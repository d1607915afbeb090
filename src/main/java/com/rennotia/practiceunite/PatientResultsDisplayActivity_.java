/*
 * Shows a list of patient results taken from a JSON string passed in the "patientResults" extra.
 * The extra is copied into resultsJson before the base onCreate. Setting the layout then binds
 * listView through onViewChanged and calls loadResults, so the JSON is present when the list is
 * filled. The class has no intent builder, so callers must put the String extra themselves.
 */
package com.rennotia.practiceunite;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PatientResultsDisplayActivity_
    extends ResultsDisplayActivity
    implements HasViews, OnViewChangedListener {

  private final OnViewChangedNotifier injector = new OnViewChangedNotifier();
  private final Map<Class<?>, Object> components = new HashMap<>();

  private void inject(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    readIntentExtras();
  }

  private void readIntentExtras() {
    final Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // A missing key leaves resultsJson as it was; with no extras at all, the field keeps its
      // default.
      if (extras.containsKey("patientResults")) {
        this.resultsJson = extras.getString("patientResults");
      }
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends View> T internalFindViewById(int id) {
    return (T)findViewById(id);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    OnViewChangedNotifier previousActivityInjector = OnViewChangedNotifier.replaceNotifier(injector);
    inject(savedInstanceState);
    // Runs while injector is still current, so listener registrations made during the base
    // onCreate also go to this activity's notifier.
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousActivityInjector);
    setContentView(R.layout.activity_patient_results_display);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home: {
        // The up arrow closes the screen through closeActivity rather than the base handling.
        closeActivity();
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
    // Only the "patientResults" extra is re-read, so the JSON follows the newest intent.
    readIntentExtras();
  }

  @Override
  public void onViewChanged(HasViews finder) {
    this.listView = finder.internalFindViewById(R.id.patientResultsListView);
    // Called each time the content view is set, so replacing the layout reloads the list from the
    // current resultsJson.
    loadResults();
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

}
