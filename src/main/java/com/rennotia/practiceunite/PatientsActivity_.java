/*
 * Sets up a screen with a bottom bar of tabs and offers a builder for starting it. onCreate
 * registers the activity on its own OnViewChangedNotifier while that notifier is current, runs the
 * base onCreate, restores the previous notifier and sets the layout. Setting the layout makes
 * onViewChanged bind bottomBar and call setupTabs. No extras are read, so the builder carries only
 * the target class and launch options.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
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

public final class PatientsActivity_
    extends PatientsActivity
    implements HasViews, OnViewChangedListener {

  /**
   * Holds the single listener registered in inject; each setContentView override calls
   * notifyViewChanged(this) on it.
   */
  private final OnViewChangedNotifier injector = new OnViewChangedNotifier();
  private final Map<Class<?>, Object> components = new HashMap<>();

  /**
   * The screen takes no intent extras, so this only passes the activity to OnViewChangedNotifier.registerOnViewChangedListener.
   */
  private void inject(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  public static PatientsIntentBuilder intentBuilder(Context context) {
    return new PatientsIntentBuilder(context);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends View> T internalFindViewById(int id) {
    return (T)findViewById(id);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // replaceNotifier returns the notifier that was current, which is put back after
    // super.onCreate so the swap lasts only through registration and base creation.
    OnViewChangedNotifier previousActivityInjector = OnViewChangedNotifier.replaceNotifier(injector);
    inject(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousActivityInjector);
    // This is called after super.onCreate. Every setContentView overload follows the layout with
    // injector.notifyViewChanged(this).
    setContentView(R.layout.activity_patients);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    injector.notifyViewChanged(this);
  }

  @Override
  public void onViewChanged(HasViews finder) {
    this.bottomBar = finder.internalFindViewById(R.id.bottomBar);
    // setupTabs runs after bottomBar is looked up; if the layout lacks R.id.bottomBar, the field
    // is null when it runs.
    setupTabs();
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

  public static class PatientsIntentBuilder extends ActivityIntentBuilder<PatientsIntentBuilder> {

    private Fragment fragment;
    private androidx.fragment.app.Fragment supportFragment;

    public PatientsIntentBuilder(Context context) {
      super(context, PatientsActivity_.class);
    }

    /**
     * Start the activity to get a result
     */
    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // The first non-null host wins: the support fragment, then the platform fragment, otherwise
      // the Context itself. Only an Activity context can deliver the requestCode back.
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

  }
}
