package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.roughike.bottombar.BottomBar;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity that binds OnCallActivity's views and offers an intent builder for launching it.
 */
public final class OnCallActivity_
  extends OnCallActivity
  implements i.a.a.d.a_2, i.a.a.d.b_2
{

  private final i.a.a.d.c_2 onViewChangedNotifier_ = new i.a.a.d.c_2();
  private final Map<Class<?>, Object> beansByClass = new HashMap<>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // c takes this notifier and returns the earlier one, which is handed back right after
    // super.onCreate; keep the pair balanced.
    i.a.a.d.c_2 previousNotifier = i.a.a.d.c_2.c(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    i.a.a.d.c_2.c(previousNotifier);
    // Set only after super.onCreate, so the superclass onCreate runs while toolbar, pageTitleText
    // and bottomBar are still unbound.
    setContentView(R.layout.activity_oncall);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Each setContentView overload notifies after the superclass call; a new overload must do the
    // same or its views stay unbound.
    onViewChangedNotifier_.a(this);
  }

  private void init_(Bundle savedInstanceState) {
    i.a.a.d.c_2.b(this);
  }

  @Override
  public <T extends View> T l(int id) {
    // Null for an id not in the current layout; a wrong view type throws ClassCastException at the
    // assignment.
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
    toolbar = ((Toolbar) hasViews.l(R.id.toolbar));
    pageTitleText = ((TextView) hasViews.l(R.id.toolbar_title));
    bottomBar = ((BottomBar) hasViews.l(R.id.bottomBar));
    // No null checks here, so setupTabs sees null for any id missing from the layout.
    setupTabs();
  }

  public static OnCallActivity_.OnCallIntentBuilder createIntentBuilder(Context context) {
    return new OnCallActivity_.OnCallIntentBuilder(context);
  }

  public static class OnCallIntentBuilder
    extends i.a.a.c.a_2<com.rennotia.practiceunite.OnCallActivity_.OnCallIntentBuilder>
  {

    private Fragment fragment_;
    private a.l.a.d_2 fragmentSupport_;

    public OnCallIntentBuilder(Context context) {
      super(context, OnCallActivity_.class);
    }

    @Override
    public i.a.a.c.e_2 h(int requestCode) {
      // Launch order: support fragment, platform fragment, Activity context; otherwise
      // startActivity is used and requestCode is dropped, so no result returns.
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

  }

}
