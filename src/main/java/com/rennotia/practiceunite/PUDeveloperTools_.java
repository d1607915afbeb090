package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.Map;

public final class PUDeveloperTools_
  extends SyncSettingsActivity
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
    // Views are bound only after super.onCreate, so the superclass onCreate cannot use them.
    setContentView(R.layout.activity_pu_tools);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    onViewChangedNotifier_.a(this);
  }

  private void init_(Bundle savedInstanceState) {
    i.a.a.d.c_2.b(this);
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
    syncFromStartButton = hasViews.l(R.id.sendLogs);
    loggedInSection = hasViews.l(R.id.syncToolsContainer);
    sendLogsButton = hasViews.l(R.id.syncFromStart);
    syncLastWeekButton = hasViews.l(R.id.syncLastWeek);
    locationChooserSwitch = hasViews.l(R.id.location_chooser_toggle);
    developerSection = hasViews.l(R.id.location_chooser_container);
    appInfoText = hasViews.l(R.id.app_status_textview);
    // populateViews runs after every field is assigned; any id missing from the layout leaves its
    // field null.
    populateViews();
  }

  public static PUDeveloperTools_.DeveloperToolsIntentBuilder createIntentBuilder(Context context) {
    return new PUDeveloperTools_.DeveloperToolsIntentBuilder(context);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    switch (id) {
      // Home in the action bar closes the screen through close and is reported handled.
      case android.R.id.home:
        close();
        break;
      default:
        // Any other item is left to the superclass.
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  public static class DeveloperToolsIntentBuilder
    extends i.a.a.c.a_2<com.rennotia.practiceunite.PUDeveloperTools_.DeveloperToolsIntentBuilder>
  {

    private Fragment fragment_;
    private a.l.a.d_2 fragmentSupport_;

    public DeveloperToolsIntentBuilder(Context context) {
      super(context, PUDeveloperTools_.class);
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

  }

}
