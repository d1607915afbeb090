package com.rennotia.practiceunite;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public final class OnCallCategoryActivity_
  extends OnCallCategoryActivity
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
    // Set after super.onCreate, so the list and empty views are unbound while the superclass
    // onCreate runs.
    setContentView(R.layout.activity_oncallcategory);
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
    recyclerView = hasViews.l(R.id.on_call_cat_list);
    emptyView = hasViews.l(R.id.empty);
    emptyText = hasViews.l(R.id.emptyTextView);
    changeLocationLink = hasViews.l(R.id.empty_state_location_selector);
    // The listener is attached only when the link exists in the layout.
    if (changeLocationLink!= null) {
      changeLocationLink.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          OnCallCategoryActivity_.this.refreshLocations();
        }

      }
      );
    }
    // Called even when changeLocationLink is null.
    onLocationLinkClick();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    switch (id) {
      case R.id.menu_loc_filter_categories:
        fetchLocations();
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    // True marks the item handled; unknown ids fall through to super.
    return true;
  }

}
