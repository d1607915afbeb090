/*
 * Extends SyncSettingsActivity with view binding, an up-navigation handler and an intent builder
 * for the activity_pu_tools screen. onCreate makes this activity's notifier current just long
 * enough to register it as listener and run the parent onCreate, and then it sets the layout.
 * Setting the layout fires onViewChanged, which binds the sync buttons, both sections, the
 * location chooser switch and the status text, and then calls populateViews.
 */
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
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PUDeveloperTools_
  extends SyncSettingsActivity
  implements HasViews, OnViewChangedListener
{

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  private final Map<Class<?>, Object> beansByClass = new HashMap<>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Handed back to replaceNotifier right after super.onCreate; the two calls must stay paired.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // init_ registers on whichever notifier is current, and at this point that is this activity's
    // own.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Until this call the view fields are unbound, so the parent onCreate cannot rely on them.
    setContentView(R.layout.activity_pu_tools);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return findViewById(id);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  // Binds the layout's views once the content view is set.
  @Override
  public void onViewChanged(HasViews hasViews) {
    // There are seven lookups, and each field is null if its id is absent from the layout.
    // populateViews runs only after all seven are assigned.
    syncFromStartButton = hasViews.internalFindViewById(R.id.syncFromStart);
    loggedInSection = hasViews.internalFindViewById(R.id.syncToolsContainer);
    sendLogsButton = hasViews.internalFindViewById(R.id.sendLogs);
    syncLastWeekButton = hasViews.internalFindViewById(R.id.syncLastWeek);
    locationChooserSwitch = hasViews.internalFindViewById(R.id.location_chooser_toggle);
    developerSection = hasViews.internalFindViewById(R.id.location_chooser_container);
    appInfoText = hasViews.internalFindViewById(R.id.app_status_textview);
    populateViews();
  }

  public static PUDeveloperTools_.DeveloperToolsIntentBuilder createIntentBuilder(Context context) {
    return new PUDeveloperTools_.DeveloperToolsIntentBuilder(context);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Up navigation (android.R.id.home) calls close and returns true to consume the event. Every
    // other item falls through to the parent, whose return value is passed back.
    switch (id) {
      case android.R.id.home:
        close();
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  public static class DeveloperToolsIntentBuilder
    extends ActivityIntentBuilder<com.rennotia.practiceunite.PUDeveloperTools_.DeveloperToolsIntentBuilder>
  {

    private Fragment fragment_;
    private androidx.fragment.app.Fragment fragmentSupport_;

    public DeveloperToolsIntentBuilder(Context context) {
      super(context, PUDeveloperTools_.class);
    }

    /**
     * Tries the androidx fragment, then the platform fragment, then the context. Only an Activity
     * context can deliver a result; any other context falls back to startActivity, and requestCode
     * is ignored.
     */
    @Override
    public PostActivityStarter startForResult(int requestCode) {
      if (fragmentSupport_!= null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (fragment_!= null) {
          fragment_.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          if (context instanceof Activity) {
            Activity activity = ((Activity) context);
            ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
          } else {
            context.startActivity(intent, lastOptions);
          }
        }
      }
      // A new starter wrapping the launching context is returned, whichever path ran.
      return new PostActivityStarter(context);
    }

  }

}
