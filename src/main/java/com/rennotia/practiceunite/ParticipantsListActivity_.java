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

public final class ParticipantsListActivity_
  extends GroupParticipantsActivity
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
    setContentView(R.layout.activity_participants_list);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    onViewChangedNotifier_.a(this);
  }

  private void init_(Bundle savedInstanceState) {
    i.a.a.d.c_2.b(this);
    // Runs before super.onCreate, so physicianId is set when the superclass onCreate runs.
    loadPhysicianIdFromIntent();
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
    listView = hasViews.l(R.id.participants_list);
    progressBar = hasViews.l(R.id.downloading_indicator);
    // Row clicks are wired only when the list exists in the layout.
    if (listView!= null) {
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // position is the clicked row's index in the list.
          ParticipantsListActivity_.this.openPhysician(position);
        }

      }
      );
    }
    // Fetches only after listView and progressBar are bound.
    fetchParticipants();
  }

  private void loadPhysicianIdFromIntent() {
    Bundle args_ = getIntent().getExtras();
    if (args_!= null) {
      if (args_.containsKey("physician_id")) {
        // If "physician_id" was stored as a non-int, getInt yields 0 rather than throwing.
        physicianId = args_.getInt("physician_id");
      }
    }
  }

  public static ParticipantsListActivity_.ParticipantsListIntentBuilder createIntentBuilder(Context context) {
    return new ParticipantsListActivity_.ParticipantsListIntentBuilder(context);
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    // physicianId is refreshed whenever setIntent is called.
    loadPhysicianIdFromIntent();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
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
    extends i.a.a.c.a_2<com.rennotia.practiceunite.ParticipantsListActivity_.ParticipantsListIntentBuilder>
  {

    private Fragment fragment_;
    private a.l.a.d_2 fragmentSupport_;

    public ParticipantsListIntentBuilder(Context context) {
      super(context, ParticipantsListActivity_.class);
    }

    @Override
    public i.a.a.c.e_2 h(int requestCode) {
      // Launch order: support fragment, platform fragment, Activity context; a plain context uses
      // startActivity and requestCode is lost.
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

    public ParticipantsListActivity_.ParticipantsListIntentBuilder setPhysicianId(int physicianId) {
      // Key "physician_id" must match loadPhysicianIdFromIntent.
      return super.a("physician_id", physicianId);
    }

  }

}
