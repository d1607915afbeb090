package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * Binds the calls list and sends item clicks, with their position, to showCallOptions. It then
 * calls refreshCalls.
 */
public final class PhonecallsActivity_
    extends PhonecallsActivity
    implements i.a.a.d.a_2, i.a.a.d.b_2 {

  private final i.a.a.d.c_2 injector = new i.a.a.d.c_2();
  private final Map<Class<?>, Object> components = new HashMap<>();

  private void inject(Bundle savedInstanceState) {
    i.a.a.d.c_2.b(this);
  }

  public static PhonecallsIntentBuilder intentBuilder(Context context) {
    return new PhonecallsIntentBuilder(context);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends View> T l(int id) {
    return (T)findViewById(id);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // No extras are read. The value returned here is passed back after super.onCreate.
    i.a.a.d.c_2 previousActivityInjector = i.a.a.d.c_2.c(injector);
    inject(savedInstanceState);
    super.onCreate(savedInstanceState);
    i.a.a.d.c_2.c(previousActivityInjector);
    setContentView(R.layout.activity_phonecalls);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    injector.a(this);
  }

  @Override
  public void z(i.a.a.d.a_2 finder) {
    this.listView = finder.l(R.id.phonecallsListView);
    // Without phonecallsListView in the layout, no click handling is set, but refreshCalls still
    // runs.
    if (listView != null) {
      listView.setOnItemClickListener(new  android.widget.AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int pos,
            long id) {
          PhonecallsActivity_.this.showCallOptions((int)pos);
        }
      });
    }
    // Called once the listener is attached, so listView is already assigned.
    refreshCalls();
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

  public static class PhonecallsIntentBuilder extends i.a.a.c.a_2<PhonecallsIntentBuilder> {

    private Fragment fragment;
    private a.l.a.d_2 supportFragment;

    public PhonecallsIntentBuilder(Context context) {
      super(context, PhonecallsActivity_.class);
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
          if (a instanceof Activity) {
            Activity activity = (Activity)a;
            // Only an Activity can get a result back; otherwise the request code is dropped.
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
