/*
 * Connects ConsultsListFragment to its layout and launch arguments through the androidannotations
 * view-notifier API. The builder stores the settings in an arguments Bundle, and onCreate copies
 * them into the inherited fields. onCreateView supplies the root view, and onViewCreated triggers
 * onViewChanged, which finds the three views, wires the history button and calls
 * setupRecyclerView. onDestroyView clears the view references, and the next view fills them again.
 */
package com.rennotia.practiceunite.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rennotia.practiceunite.R;

import java.util.HashMap;
import java.util.Map;

public final class RecentConsultsFragment extends ConsultsListFragment implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener {
  private final org.androidannotations.api.view.OnViewChangedNotifier injector = new org.androidannotations.api.view.OnViewChangedNotifier();

  private final Map<Class<?>, Object> componentMap = new HashMap<>();

  private View rootView;

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Returns null before onCreateView has run and after onDestroyView, so lookups made then give
    // null views.
    return rootView == null ? null : ((T) rootView.findViewById(id));
  }

  public static RecentConsultsFragment.RecentConsultsBuilder builder() {
    return new RecentConsultsFragment.RecentConsultsBuilder();
  }

  private void injectDependencies(Bundle savedInstance) {
    org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(this);
    this.readArguments();
  }

  /**
   * A missing key leaves the inherited default; for example, componentTitle stays "Consults" when
   * the builder's title was never set.
   */
  private void readArguments() {
    Bundle args = getArguments();
    if (args != null) {
      if (args.containsKey("fragmentType")) {
        fragmentType = args.getInt("fragmentType");
      }
      if (args.containsKey("isConsult2")) {
        isConsult2 = args.getBoolean("isConsult2");
      }
      if (args.containsKey("isConsultDirectory")) {
        isConsultDirectory = args.getBoolean("isConsultDirectory");
      }
      if (args.containsKey("actionType")) {
        actionType = args.getInt("actionType");
      }
      if (args.containsKey("componentTitle")) {
        componentTitle = args.getString("componentTitle");
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstance) {
    // Swapping in this fragment's notifier makes registerOnViewChangedListener attach to it, and
    // the previous notifier is restored afterwards.
    org.androidannotations.api.view.OnViewChangedNotifier previousInjector = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(this.injector);
    this.injectDependencies(savedInstance);
    super.onCreate(savedInstance);
    org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousInjector);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
    // The layout is inflated only when the parent returns no view.
    View view =  super.onCreateView(inflater, container, savedInstance);
    if (view != null) {
      this.rootView = view;
    } else {
      this.rootView = (View) inflater.inflate(R.layout.fragment_recent_consults, container, false);
    }
    return this.rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    this.rootView = null;
    // The view fields are nulled, so checks such as the one in setRefreshingState skip work once
    // the view is gone.
    recyclerView = null;
    loadHistoryButton = null;
    swipeRefresh = null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstance) {
    super.onViewCreated(view, savedInstance);
    this.injector.notifyViewChanged(this);
  }

  @Override
  public void onViewChanged(org.androidannotations.api.view.HasViews finder) {
    // These lookups can return null. Only the history button is checked for null here, while
    // setupRecyclerView uses recyclerView and swipeRefresh directly.
    recyclerView = finder.internalFindViewById(R.id.messages_list);
    loadHistoryButton = finder.internalFindViewById(R.id.loadHistoryButton);
    swipeRefresh = finder.internalFindViewById(R.id.swipe_refresh);

    if (loadHistoryButton != null) {
      loadHistoryButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
          loadConsultHistory();
        }
      });
    }

    setupRecyclerView();
  }

  public static class RecentConsultsBuilder
      extends org.androidannotations.api.builder.FragmentBuilder<RecentConsultsFragment.RecentConsultsBuilder, ConsultsListFragment> {
    /**
     * The builder methods write the argument keys that readArguments reads: listType sets
     * fragmentType, recentOnly sets isConsult2, contactsOnly sets isConsultDirectory, type sets
     * actionType and title sets componentTitle.
     */
    public RecentConsultsFragment.RecentConsultsBuilder listType(final int fragmentType) {
      args.putInt("fragmentType", fragmentType);
      return this;
    }

    public RecentConsultsFragment.RecentConsultsBuilder recentOnly(final boolean isConsult2) {
      args.putBoolean("isConsult2", isConsult2);
      return this;
    }

    public RecentConsultsFragment.RecentConsultsBuilder contactsOnly(
        final boolean isConsultDirectory) {
      args.putBoolean("isConsultDirectory", isConsultDirectory);
      return this;
    }

    public RecentConsultsFragment.RecentConsultsBuilder type(final int actionType) {
      args.putInt("actionType", actionType);
      return this;
    }

    public RecentConsultsFragment.RecentConsultsBuilder title(
        final String componentTitle) {
      args.putString("componentTitle", componentTitle);
      return this;
    }

    /**
     * Returns the subclass typed as ConsultsListFragment, with the collected arguments attached.
     */
    public ConsultsListFragment build() {
      RecentConsultsFragment fragment_ = new RecentConsultsFragment();
      fragment_.setArguments(args);
      return fragment_;
    }
  }
}
