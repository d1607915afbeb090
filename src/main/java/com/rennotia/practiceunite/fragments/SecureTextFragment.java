/*
 * Secure text form of the physician list: it inflates fragment_secure_text, copies the builder's
 * arguments into the inherited mode fields and binds the list, fast scroller and filter icon. It
 * also wires the search bar to the search dialog and the icon to the filter menu. The
 * org.androidannotations notifier links the steps: onCreate registers this fragment, and
 * onViewCreated fires onViewChanged, which binds the views and only then calls setupRecyclerView.
 */
package com.rennotia.practiceunite.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.R;

import eu.davidea.fastscroller.FastScroller;

import java.util.HashMap;
import java.util.Map;

public final class SecureTextFragment extends PhysiciansListFragment2 implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener
{
  private final org.androidannotations.api.view.OnViewChangedNotifier onViewChangedNotifier_ = new org.androidannotations.api.view.OnViewChangedNotifier();

  private View contentView_;

  private final Map<Class<?>, Object> instancesByClass_ = new HashMap<>();

  @Override
  public <T extends View> T internalFindViewById(int id)
  {
    // Returns null before onCreateView and after onDestroyView.
    if (contentView_ == null) {
      return null;
    }
    return contentView_.findViewById(id);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // This fragment's notifier is swapped in only around init_, so the listener registered there
    // lands in it, and the previous notifier is restored afterwards.
    org.androidannotations.api.view.OnViewChangedNotifier previousNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Keys match readArguments: guestMode sets isCeoConnect, contactsOnly sets isConsultDirectory,
   * and mode sets actionType.
   */
  public static class Builder
  extends org.androidannotations.api.builder.FragmentBuilder<Builder, PhysiciansListFragment2>
  {

    @Override
    public PhysiciansListFragment2 build() {
      SecureTextFragment fragment_ = new SecureTextFragment();
      fragment_.setArguments(args);
      return fragment_;
    }

    public Builder guestMode(boolean isCeoConnect) {
      args.putBoolean("isCeoConnect", isCeoConnect);
      return this;
    }

    public Builder contactsOnly(boolean isConsultDirectory) {
      args.putBoolean("isConsultDirectory", isConsultDirectory);
      return this;
    }

    public Builder mode(int actionType) {
      args.putInt("actionType", actionType);
      return this;
    }
  }

  private void init_(Bundle savedInstanceState) {
    org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(this);
    readArguments();
  }

  private void readArguments() {
    Bundle args = getArguments();
    // Only keys that are present overwrite fields, so options left out keep false or 0.
    if (args!= null) {
      if (args.containsKey("isCeoConnect")) {
        isCeoConnect = args.getBoolean("isCeoConnect");
      }
      if (args.containsKey("actionType")) {
        actionType = args.getInt("actionType");
      }
      if (args.containsKey("isConsultDirectory")) {
        isConsultDirectory = args.getBoolean("isConsultDirectory");
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    // When the base class supplies no view, the screen layout is inflated here.
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.fragment_secure_text, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    contentView_ = null;
    // View references are cleared along with the view so none points at a destroyed layout;
    // onViewChanged binds them again.
    this.recyclerView = null;
    this.fastScroller = null;
    this.filterIcon = null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void onViewChanged(org.androidannotations.api.view.HasViews hasViews) {
    recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.feed_list));
    fastScroller = ((FastScroller) hasViews.internalFindViewById(R.id.fast_scroller));
    filterIcon = ((TextView) hasViews.internalFindViewById(R.id.filter_icon));
    {
      View view = hasViews.internalFindViewById(R.id.search_bar);
      // Listeners are attached only when the view exists in the layout.
      if (filterIcon!= null) {
        filterIcon.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {
            showFilterMenu();
          }
        }
        );
      }
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {
            showFilterDialog();
          }
        }
        );
      }
    }
    // Runs last because it sets the layout manager on the bound recyclerView and starts the first
    // load.
    setupRecyclerView();
  }

}
