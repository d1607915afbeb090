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
 * Binds the empty view, progress bar and list, and sends item clicks to onContactClicked. It then
 * loads contacts.
 */
public final class PhoneDirectoryActivity_
    extends PhoneDirectoryActivity
    implements i.a.a.d.a_2, i.a.a.d.b_2 {

  private final i.a.a.d.c_2 injector = new i.a.a.d.c_2();
  private final Map<Class<?>, Object> components = new HashMap<>();

  private void inject(Bundle savedInstanceState) {
    i.a.a.d.c_2.b(this);
  }

  public static PhoneDirectoryIntentBuilder intentBuilder(Context context) {
    return new PhoneDirectoryIntentBuilder(context);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends View> T l(int id) {
    // The cast is unchecked. A wrong target type fails with ClassCastException where the result is
    // assigned.
    return (T)findViewById(id);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    i.a.a.d.c_2 previousActivityInjector = i.a.a.d.c_2.c(injector);
    inject(savedInstanceState);
    super.onCreate(savedInstanceState);
    i.a.a.d.c_2.c(previousActivityInjector);
    // The list is looked up by android.R.id.list in this layout; if it is absent, clicks are never
    // wired.
    setContentView(R.layout.simple_list);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    injector.a(this);
  }

  @Override
  public void z(i.a.a.d.a_2 finder) {
    this.emptyView = finder.l(R.id.empty);
    this.progressBar = finder.l(R.id.progress);
    AdapterView<?> listView = finder.l(android.R.id.list);
    if (listView != null) {
      listView.setOnItemClickListener(new  android.widget.AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int pos,
            long id) {
          // Passes the position reported by the AdapterView, not the row id.
          PhoneDirectoryActivity_.this.onContactClicked((int)pos);
        }
      });
    }
    // Runs after the click listener is attached, so loaded items already route clicks to
    // onContactClicked.
    loadContacts();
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

  public static class PhoneDirectoryIntentBuilder extends i.a.a.c.a_2<PhoneDirectoryIntentBuilder> {

    private Fragment fragment;
    private a.l.a.d_2 supportFragment;

    public PhoneDirectoryIntentBuilder(Context context) {
      super(context, PhoneDirectoryActivity_.class);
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
            // Only an Activity can receive a result. Other contexts start the screen without the
            // request code.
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
