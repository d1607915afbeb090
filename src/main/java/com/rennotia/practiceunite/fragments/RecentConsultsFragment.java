package com.rennotia.practiceunite.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rennotia.practiceunite.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the builder arguments into the inherited fields and binds the layout views the base class
 * uses.
 */
public final class RecentConsultsFragment extends ConsultsListFragment implements i.a.a.d.a_2, i.a.a.d.b_2 {
  private final i.a.a.d.c_2 injector = new i.a.a.d.c_2();

  private final Map<Class<?>, Object> componentMap = new HashMap<>();

  private View rootView;

  @Override
  public <T extends View> T l(int id) {
    // Returns null before the view exists and after onDestroyView.
    return rootView == null ? null : ((T) rootView.findViewById(id));
  }

  public static RecentConsultsFragment.RecentConsultsBuilder newBuilder() {
    return new RecentConsultsFragment.RecentConsultsBuilder();
  }

  private void injectDependencies(Bundle savedInstance) {
    i.a.a.d.c_2.b(this);
    this.readArguments();
  }

  /**
   * A field is overwritten only when its key is present; otherwise it keeps its default, such as
   * fragmentType 0 or componentTitle "Consults".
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
    i.a.a.d.c_2 previousInjector = i.a.a.d.c_2.c(this.injector);
    // Arguments are read before super.onCreate, so the inherited fields hold the passed values
    // from the start.
    this.injectDependencies(savedInstance);
    super.onCreate(savedInstance);
    i.a.a.d.c_2.c(previousInjector);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
    View view =  super.onCreateView(inflater, container, savedInstance);
    if (view != null) {
      this.rootView = view;
    } else {
      // Used only when super.onCreateView returns no view.
      this.rootView = (View) inflater.inflate(R.layout.fragment_recent_consults, container, false);
    }
    return this.rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Views are released with the view hierarchy; setRefreshingState relies on swipeRefresh
    // becoming null here.
    this.rootView = null;
    recyclerView = null;
    loadHistoryButton = null;
    swipeRefresh = null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstance) {
    super.onViewCreated(view, savedInstance);
    this.injector.a(this);
  }

  @Override
  public void z(i.a.a.d.a_2 finder) {
    recyclerView = finder.l(R.id.messages_list);
    loadHistoryButton = finder.l(R.id.loadHistoryButton);
    swipeRefresh = finder.l(R.id.swipe_refresh);

    if (loadHistoryButton != null) {
      loadHistoryButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
          loadConsultHistory();
        }
      });
    }

    // setupRecyclerView uses swipeRefresh and recyclerView without null checks, so the layout must
    // contain both ids.
    setupRecyclerView();
  }

  /**
   * The argument keys here must match those read in readArguments.
   */
  public static class RecentConsultsBuilder
      extends i.a.a.c.c_2<RecentConsultsFragment.RecentConsultsBuilder, ConsultsListFragment> {
    public RecentConsultsFragment.RecentConsultsBuilder withFragmentType(final int fragmentType) {
      a.putInt("fragmentType", fragmentType);
      return this;
    }

    public RecentConsultsFragment.RecentConsultsBuilder withIsConsult2(final boolean isConsult2) {
      a.putBoolean("isConsult2", isConsult2);
      return this;
    }

    public RecentConsultsFragment.RecentConsultsBuilder withIsConsultDirectory(
        final boolean isConsultDirectory) {
      a.putBoolean("isConsultDirectory", isConsultDirectory);
      return this;
    }

    public RecentConsultsFragment.RecentConsultsBuilder withActionType(final int actionType) {
      a.putInt("actionType", actionType);
      return this;
    }

    public RecentConsultsFragment.RecentConsultsBuilder withComponentTitle(
        final String componentTitle) {
      a.putString("componentTitle", componentTitle);
      return this;
    }

    public ConsultsListFragment b() {
      RecentConsultsFragment fragment_ = new RecentConsultsFragment();
      fragment_.setArguments(a);
      return fragment_;
    }
  }
}
