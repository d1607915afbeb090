/*
 * Lists call log entries and opens call options for the entry that is tapped. The activity
 * registers on its own OnViewChangedNotifier while the base onCreate runs, then sets the
 * activity_phonecalls layout. onViewChanged then binds listView, attaches an item-click listener
 * that passes the tapped position to showCallOptions, and calls refreshCalls. There are no intent
 * extras, and the builder only decides how to launch the screen.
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

public final class PhonecallsActivity_
    extends CallLogActivity
    implements HasViews, OnViewChangedListener {

  /**
   * Per-instance notifier; notifyViewChanged(this) on it re-binds listView each time the content
   * view changes.
   */
  private final OnViewChangedNotifier injector = new OnViewChangedNotifier();
  private final Map<Class<?>, Object> components = new HashMap<>();

  private void inject(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  public static PhonecallsIntentBuilder intent(Context context) {
    return new PhonecallsIntentBuilder(context);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends View> T internalFindViewById(int id) {
    return (T)findViewById(id);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The notifier that was current before is kept so that it can be restored once the base
    // onCreate returns.
    OnViewChangedNotifier previousActivityInjector = OnViewChangedNotifier.replaceNotifier(injector);
    inject(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousActivityInjector);
    // Setting the layout after the restore still reaches onViewChanged, because every
    // setContentView override notifies injector directly.
    setContentView(R.layout.activity_phonecalls);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    injector.notifyViewChanged(this);
  }

  @Override
  public void onViewChanged(HasViews finder) {
    this.listView = finder.internalFindViewById(R.id.phonecallsListView);
    // If the layout has no phonecallsListView, no listener is attached, but refreshCalls still
    // runs.
    if (listView != null) {
      listView.setOnItemClickListener(new  android.widget.AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int pos,
            long id) {
          // The adapter position is used as the index, so position 0 refers to the first entry
          // loaded by refreshCalls.
          PhonecallsActivity_.this.showCallOptions((int)pos);
        }
      });
    }
    // Called on every content change, so replacing the layout also reloads the call list.
    refreshCalls();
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

  public static class PhonecallsIntentBuilder extends ActivityIntentBuilder<PhonecallsIntentBuilder> {

    private Fragment fragment;
    private androidx.fragment.app.Fragment supportFragment;

    public PhonecallsIntentBuilder(Context context) {
      super(context, PhonecallsActivity_.class);
    }

    /**
     * Start the activity to get a result
     */
    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // If neither fragment is set, an Activity context starts for a result through
      // ActivityCompat; any other Context starts with no result, and requestCode is unused.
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
