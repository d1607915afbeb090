/*
 * Extends OnCallCategoryActivity with view binding, a click handler and menu dispatch. The
 * notifier swap in onCreate registers the activity as listener before the parent onCreate runs.
 * Inflating activity_oncallcategory then fires onViewChanged, which binds the category list, empty
 * view, empty text and location link, attaches refreshLocations to the link, and calls
 * onLocationLinkClick.
 */
package com.rennotia.practiceunite;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OnCallCategoryActivity_
  extends OnCallCategoryActivity
  implements HasViews, OnViewChangedListener
{

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  private final Map<Class<?>, Object> beansByClass = new HashMap<>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Handed back to replaceNotifier right after super.onCreate; the two calls must stay paired.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // This is inflated after the notifier is restored, and it is this call that triggers the view
    // binding below.
    setContentView(R.layout.activity_oncallcategory);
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
    recyclerView = hasViews.internalFindViewById(R.id.on_call_cat_list);
    emptyView = hasViews.internalFindViewById(R.id.empty);
    emptyText = hasViews.internalFindViewById(R.id.emptyTextView);
    changeLocationLink = hasViews.internalFindViewById(R.id.empty_state_location_selector);
    // The link is optional in the layout. Without that view the click handler is skipped, but
    // onLocationLinkClick below still runs.
    if (changeLocationLink!= null) {
      changeLocationLink.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          OnCallCategoryActivity_.this.refreshLocations();
        }

      }
      );
    }
    onLocationLinkClick();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The location filter item runs fetchLocations and returns true to consume the event. Any
    // other id goes to the parent, whose result is passed back.
    switch (id) {
      case R.id.menu_loc_filter_categories:
        fetchLocations();
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

}
