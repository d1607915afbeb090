/*
 * Extends GroupParticipantsActivity with intent parsing, view binding, row clicks and menu
 * handling for a participants list. init_ reads the physician_id extra before the parent onCreate,
 * so physicianId is set early. After activity_participants_list is inflated, onViewChanged binds
 * the list and progress bar, routes row taps to openPhysician and starts fetchParticipants. The
 * nested builder's contactId writes the same physician_id key that is read back here.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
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

public final class ParticipantsListActivity_
  extends GroupParticipantsActivity
  implements HasViews, OnViewChangedListener
{

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  private final Map<Class<?>, Object> beansByClass = new HashMap<>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Handed back to replaceNotifier right after super.onCreate; the two calls must stay paired.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // This runs while this activity's notifier is current and before super.onCreate, so
    // physicianId is ready for the parent.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    setContentView(R.layout.activity_participants_list);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    loadPhysicianIdFromIntent();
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
    listView = hasViews.internalFindViewById(R.id.participants_list);
    progressBar = hasViews.internalFindViewById(R.id.downloading_indicator);
    if (listView!= null) {
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // openPhysician receives only the tapped row's position, not its view or row id.
          ParticipantsListActivity_.this.openPhysician(position);
        }

      }
      );
    }
    // fetchParticipants starts after the list and progress bar are bound. It runs again on every
    // later setContentView, because each overload triggers this method.
    fetchParticipants();
  }

  private void loadPhysicianIdFromIntent() {
    Bundle args_ = getIntent().getExtras();
    // Missing extras or a missing key leave physicianId unchanged. Bundle.getInt returns 0 when
    // the stored value is not an int.
    if (args_!= null) {
      if (args_.containsKey("physician_id")) {
        physicianId = args_.getInt("physician_id");
      }
    }
  }

  public static ParticipantsListActivity_.ParticipantsListIntentBuilder createIntentBuilder(Context context) {
    return new ParticipantsListActivity_.ParticipantsListIntentBuilder(context);
  }

  @Override
  public void setIntent(Intent newIntent) {
    // Keeps physicianId in step with any intent installed later; other state is not reloaded here.
    super.setIntent(newIntent);
    loadPhysicianIdFromIntent();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Home calls close and returns true. Any other id is left to the parent, and its result is
    // returned.
    switch (id) {
      case android.R.id.home:
        close();
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  public static class ParticipantsListIntentBuilder
    extends ActivityIntentBuilder<com.rennotia.practiceunite.ParticipantsListActivity_.ParticipantsListIntentBuilder>
  {

    private Fragment fragment_;
    private androidx.fragment.app.Fragment fragmentSupport_;

    public ParticipantsListIntentBuilder(Context context) {
      super(context, ParticipantsListActivity_.class);
    }

    /**
     * Tries the androidx fragment, then the platform fragment, then the context. A non-Activity
     * context cannot return a result, so it gets a plain startActivity and requestCode is unused.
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
      return new PostActivityStarter(context);
    }

    /**
     * Writes the value under the physician_id key that loadPhysicianIdFromIntent reads into
     * physicianId, and returns this builder for chaining.
     */
    public ParticipantsListActivity_.ParticipantsListIntentBuilder contactId(int physicianId) {
      return super.extra("physician_id", physicianId);
    }

  }

}
