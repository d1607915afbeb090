package com.rennotia.practiceunite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * Fills compName and compId from the launching intent and binds fragmentContainer before
 * showFragment.
 */
@SuppressLint("Registered")
public final class PatientResultsActivity_
    extends PatientResultsActivity
    implements i.a.a.d.a_2, i.a.a.d.b_2 {

  private final i.a.a.d.c_2 injector = new i.a.a.d.c_2();
  private final Map<Class<?>, Object> components = new HashMap<>();

  private void inject(Bundle savedInstanceState) {
    i.a.a.d.c_2.b(this);
    readIntentExtras();
  }

  private void readIntentExtras() {
    final Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // Each field is set only when its key is present, so a missing key leaves the field as it
      // was. withCompId supplies only "compId".
      if (extras.containsKey("compName")) {
        this.compName = extras.getString("compName");
      }
      if (extras.containsKey("compId")) {
        // A value of another type under "compId" reads as 0.
        this.compId = extras.getInt("compId");
      }
    }
  }

  public static PatientResultsIntentBuilder intentBuilder(Context context) {
    return new PatientResultsIntentBuilder(context);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends View> T l(int id) {
    return (T)findViewById(id);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Extras are read before super.onCreate so the parent's onCreate sees them.
    i.a.a.d.c_2 previousActivityInjector = i.a.a.d.c_2.c(injector);
    inject(savedInstanceState);
    super.onCreate(savedInstanceState);
    i.a.a.d.c_2.c(previousActivityInjector);
    setContentView(R.layout.activity_patient_results);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    injector.a(this);
  }

  @Override
  public void setIntent(Intent intent) {
    super.setIntent(intent);
    // Re-reading here lets a new intent's extras replace the fields, but only for keys it carries.
    readIntentExtras();
  }

  @Override
  public void z(i.a.a.d.a_2 finder) {
    // showFragment runs after this lookup, so it sees the container. The container is null if the
    // layout lacks the ID.
    this.fragmentContainer = finder.l(R.id.fragment_container);
    showFragment();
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

  public static class PatientResultsIntentBuilder extends i.a.a.c.a_2<PatientResultsIntentBuilder> {

    private Fragment fragment;
    private a.l.a.d_2 supportFragment;

    public PatientResultsIntentBuilder(Context context) {
      super(context, PatientResultsActivity_.class);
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
          // A non-Activity context starts the screen without a request code, so no result comes
          // back.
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

    public PatientResultsIntentBuilder withCompId(int compId) {
      return super.a("compId", compId);
    }

  }
}
