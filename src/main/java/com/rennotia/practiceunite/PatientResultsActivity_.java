/*
 * Hosts a results board inside a fragment container and offers a builder for starting it. Before
 * the base onCreate, the "compName" and "compId" extras are copied into title and itemId. After
 * it, the layout is set, and that fires onViewChanged, which binds contentFrame and calls
 * openBoard. The listener is registered on this instance's notifier, which is made current only
 * around inject and super.onCreate.
 */
package com.rennotia.practiceunite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

@SuppressLint("Registered")
public final class PatientResultsActivity_
    extends FragmentHostActivity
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
      // Each key is checked on its own, so an intent may carry either, both or neither. For
      // example, an intent holding only "compId" = 7 sets itemId to 7 and leaves title unchanged.
      if (extras.containsKey("compName")) {
        this.title = extras.getString("compName");
      }
      if (extras.containsKey("compId")) {
        this.itemId = extras.getInt("compId");
      }
    }
  }

  public static PatientResultsIntentBuilder intentBuilder(Context context) {
    return new PatientResultsIntentBuilder(context);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends View> T internalFindViewById(int id) {
    return (T)findViewById(id);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Swapping in injector first means the registration in inject lands on this activity's
    // notifier. Reading extras before super.onCreate lets the base class see title and itemId.
    OnViewChangedNotifier previousActivityInjector = OnViewChangedNotifier.replaceNotifier(injector);
    inject(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousActivityInjector);
    // Setting the layout after the old notifier is restored still reaches onViewChanged, because
    // each setContentView override calls injector directly.
    setContentView(R.layout.activity_patient_results);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    injector.notifyViewChanged(this);
  }

  @Override
  public void setIntent(Intent intent) {
    super.setIntent(intent);
    // Re-reads title and itemId from a replacement intent; keys absent from it keep their earlier
    // values.
    readIntentExtras();
  }

  @Override
  public void onViewChanged(HasViews finder) {
    this.contentFrame = finder.internalFindViewById(R.id.fragment_container);
    // openBoard is called only after contentFrame has been looked up. contentFrame is null if the
    // layout has no fragment_container.
    openBoard();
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

  public static class PatientResultsIntentBuilder extends ActivityIntentBuilder<PatientResultsIntentBuilder> {

    private Fragment fragment;
    private androidx.fragment.app.Fragment supportFragment;

    public PatientResultsIntentBuilder(Context context) {
      super(context, PatientResultsActivity_.class);
    }

    /**
     * Start the activity to get a result
     */
    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // If neither fragment is set, an Activity context starts with a result through
      // ActivityCompat; any other Context starts plainly and the requestCode is dropped.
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

    public PatientResultsIntentBuilder withCompId(int compId) {
      // Uses the "compId" key, which readIntentExtras maps to itemId.
      return super.extra("compId", compId);
    }

  }
}
