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

/**
 * Reads no intent extras; binds bottomBar and then calls setupTabs.
 */
public final class PatientsActivity_
    extends PatientsActivity
    implements i.a.a.d.a_2, i.a.a.d.b_2 {

  private final i.a.a.d.c_2 injector = new i.a.a.d.c_2();
  private final Map<Class<?>, Object> components = new HashMap<>();

  /**
   * The screen takes no intent extras, so this only passes the activity to c_2.b.
   */
  private void inject(Bundle savedInstanceState) {
    i.a.a.d.c_2.b(this);
  }

  public static PatientsIntentBuilder intentBuilder(Context context) {
    return new PatientsIntentBuilder(context);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends View> T l(int id) {
    // The cast is unchecked. A wrong target type fails with ClassCastException at the caller's
    // assignment, not here.
    return (T)findViewById(id);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    i.a.a.d.c_2 previousActivityInjector = i.a.a.d.c_2.c(injector);
    inject(savedInstanceState);
    super.onCreate(savedInstanceState);
    i.a.a.d.c_2.c(previousActivityInjector);
    // This is called after super.onCreate. Every setContentView overload follows the layout with
    // injector.a(this).
    setContentView(R.layout.activity_patients);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    injector.a(this);
  }

  @Override
  public void z(i.a.a.d.a_2 finder) {
    // setupTabs runs after the lookup and sees bottomBar, which is null if the layout lacks the
    // ID.
    this.bottomBar = finder.l(R.id.bottomBar);
    setupTabs();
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

  public static class PatientsIntentBuilder extends i.a.a.c.a_2<PatientsIntentBuilder> {

    private Fragment fragment;
    private a.l.a.d_2 supportFragment;

    public PatientsIntentBuilder(Context context) {
      super(context, PatientsActivity_.class);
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
          // Only an Activity caller can get a result back; otherwise the request code is dropped.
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

  }
}
