/*
 * Extends OnCallActivity with the AndroidAnnotations wiring that binds its views, plus an intent
 * builder for launching it. onCreate makes this activity's own OnViewChangedNotifier current,
 * registers the activity on it in init_, runs the parent onCreate, restores the previous notifier,
 * and then inflates activity_oncall. Every setContentView overload fires that notifier, which
 * calls onViewChanged to look up the toolbar, title text and bottom bar and then run setupTabs.
 * Those fields are filled only after a content view is set.
 */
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
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OnCallActivity_
  extends OnCallActivity
  implements HasViews, OnViewChangedListener
{

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  private final Map<Class<?>, Object> beansByClass = new HashMap<>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // replaceNotifier takes this notifier and returns the earlier one, which is handed back right after
    // super.onCreate; keep the pair balanced.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // init_ registers on whichever notifier is current, so it has to stay between the two
    // replaceNotifier calls to land on this activity's own notifier.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Called after super.onCreate, so the parent onCreate runs before onViewChanged has bound any
    // view field.
    setContentView(R.layout.activity_oncall);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // The layout is attached before notifying because onViewChanged finds its views through
    // findViewById on it.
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
    // A missing id gives null, which is stored as is; an id that resolves to a different view type
    // makes the cast throw ClassCastException.
    toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
    pageTitleText = ((TextView) hasViews.internalFindViewById(R.id.toolbar_title));
    bottomBar = ((BottomBar) hasViews.internalFindViewById(R.id.bottomBar));
    // setupTabs runs only after all three fields are assigned, and it runs again each time a
    // content view is set.
    setupTabs();
  }

  public static OnCallActivity_.OnCallIntentBuilder createIntentBuilder(Context context) {
    return new OnCallActivity_.OnCallIntentBuilder(context);
  }

  public static class OnCallIntentBuilder
    extends ActivityIntentBuilder<com.rennotia.practiceunite.OnCallActivity_.OnCallIntentBuilder>
  {

    private Fragment fragment_;
    private androidx.fragment.app.Fragment fragmentSupport_;

    public OnCallIntentBuilder(Context context) {
      super(context, OnCallActivity_.class);
    }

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
      // A new starter wrapping the same context is returned, whichever launch path ran.
      return new PostActivityStarter(context);
    }

  }

}
