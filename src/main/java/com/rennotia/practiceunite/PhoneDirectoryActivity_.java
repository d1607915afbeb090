/*
 * Shows a list of contacts in a generic list layout and opens the one that is tapped. onCreate
 * registers the activity on its own notifier around the base onCreate, then sets the simple_list
 * layout. That triggers onViewChanged, which binds emptyView and progressBar, attaches a click
 * listener to the list found by android.R.id.list, and calls loadContacts. No intent extras are
 * read, and the builder only chooses how to start the screen.
 */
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
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PhoneDirectoryActivity_
    extends PhoneDirectoryActivity
    implements HasViews, OnViewChangedListener {

  /**
   * The only notifier this activity listens on; it is made current just long enough for inject to
   * register the activity.
   */
  private final OnViewChangedNotifier injector = new OnViewChangedNotifier();
  private final Map<Class<?>, Object> components = new HashMap<>();

  private void inject(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  /**
   * Returns a fresh builder each call; its extra and option methods come from
   * ActivityIntentBuilder.
   */
  public static PhoneDirectoryIntentBuilder intent(Context context) {
    return new PhoneDirectoryIntentBuilder(context);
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
    // Runs while injector is current, so registrations made during the base onCreate join this
    // activity's notifier instead of an outer one.
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousActivityInjector);
    // simple_list is the layout expected to supply R.id.empty, R.id.progress and android.R.id.list
    // for onViewChanged.
    setContentView(R.layout.simple_list);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    injector.notifyViewChanged(this);
  }

  @Override
  public void onViewChanged(HasViews finder) {
    this.emptyView = finder.internalFindViewById(R.id.empty);
    this.progressBar = finder.internalFindViewById(R.id.progress);
    // The list is held only in this local variable, not in a field; after binding, the click
    // listener is its only link back to the activity.
    AdapterView<?> listView = finder.internalFindViewById(android.R.id.list);
    if (listView != null) {
      listView.setOnItemClickListener(new  android.widget.AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int pos,
            long id) {
          // Only the row position is passed on; the row id is ignored. For example, tapping the
          // third row calls onContactClicked(2).
          PhoneDirectoryActivity_.this.onContactClicked((int)pos);
        }
      });
    }
    // Loading starts after the click listener is attached, so rows shown by loadContacts are
    // clickable at once.
    loadContacts();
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

  public static class PhoneDirectoryIntentBuilder extends ActivityIntentBuilder<PhoneDirectoryIntentBuilder> {

    private Fragment fragment;
    private androidx.fragment.app.Fragment supportFragment;

    public PhoneDirectoryIntentBuilder(Context context) {
      super(context, PhoneDirectoryActivity_.class);
    }

    /**
     * Start the activity to get a result
     */
    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // A support fragment starts the result request itself, without lastOptions. A plain Context
      // with no Activity falls back to startActivity, which returns no result.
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
