/*
 * Binds the results list screen. During onCreate it reads componentId from the fragment arguments.
 * Once the view exists it looks up the list, search box, progress bar and root layout and then
 * calls the parent's setupList. LabResultsListBuilder writes the same componentId key that
 * readArguments reads. onDestroyView clears every view field again.
 */
package com.rennotia.practiceunite.results;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rennotia.practiceunite.R;

import java.util.HashMap;
import java.util.Map;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LabResultsListFragment extends LabResultsFragment implements HasViews, OnViewChangedListener {

  private View view;

  private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

  private final Map<Class<?>, Object> componentMap= new HashMap<>();

  /**
   * Creates a new builder for the {@code LabResultsListFragment}.
   */
  public static LabResultsListBuilder newBuilder() {
    return new LabResultsListBuilder();
  }

  private void initInjection(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    readArguments();
  }


  private void readArguments() {
    Bundle args = getArguments();
    if (args == null) {
      return;
    }

    if (args.containsKey("componentId")) {
      // This is read in onCreate, before setupList creates the loader, so onCreateLoader receives
      // the passed id.
      componentId = args.getInt("componentId");
    }
  }

  @Override
  @SuppressWarnings("unchecked")

  public <T extends View> T internalFindViewById(int id) {
    return view == null ? null : (T) view.findViewById(id);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Swaps in this instance's notifier so the registration in initInjection attaches to it, then
    // restores the previous notifier.
    OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(injector);
    initInjection(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previous);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    view = super.onCreateView(inflater, container, savedInstanceState);
    if (view == null) {
      // Used when the parent returns no view. The layout is not attached here, because the
      // fragment manager adds it.
      view = inflater.inflate(R.layout.fragment_lab_results, container, false);
    }
    return view;
  }

  @Override
  public void onDestroyView () {
    super.onDestroyView();
    view = null;
    

    resultsList = null;
    
    searchView = null;
    
    progressBar = null;
    
    rootLayout = null;
    
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Triggers onViewChanged, whose lookups depend on view having been set in onCreateView.
    injector.notifyViewChanged(this);

  }


  @Override
  public void onViewChanged(HasViews finder) {

    this.resultsList = (androidx.recyclerview.widget.RecyclerView)finder.internalFindViewById(R.id.lab_results_list);

    this.searchView = (android.widget.EditText)finder.internalFindViewById(R.id.results_search_view);

    this.progressBar = (android.widget.ProgressBar)finder.internalFindViewById(R.id.progress_bar);

    this.rootLayout = (android.view.ViewGroup)finder.internalFindViewById(R.id.root_layout);

    // setupList uses resultsList and searchView directly, so every lookup must happen before it
    // and the layout must contain those ids.
    setupList();
  }




  /**
   * A Builder to construct a new {@link LabResultsListFragment}.
   */
  public static class LabResultsListBuilder extends FragmentBuilder<LabResultsListBuilder, LabResultsFragment> {

    public LabResultsFragment build() {
      LabResultsListFragment result = new LabResultsListFragment();
      // componentId travels only in the arguments, so it survives when the framework recreates the
      // fragment.
      result.setArguments(args);
      return result;
    }
    
        

      public LabResultsListBuilder setComponentId(int componentId)
      {
          args.putInt("componentId", componentId);
          return this;
      }
        
  }

}
