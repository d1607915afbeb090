/*
 * Shows the details of one lab result. During onCreate it reads the result JSON and the list item
 * from the fragment arguments, and it inflates the details layout when the parent supplies no
 * view. Once the view exists it looks up the WebView and calls the parent's loadResultHtml to
 * render it. LabResultDetailsBuilder's setters write the same two argument keys that readArguments
 * reads back, so the keys must stay in step. The WebView reference is dropped in onDestroyView.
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

public final class LabResultDetailsFragment extends LabResultFragment implements HasViews, OnViewChangedListener {

  private View view;

  private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

  private final Map<Class<?>, Object> componentMap= new HashMap<>();

  /**
   * Creates a new builder for the {@code LabResultDetailsFragment}.
   */
  public static LabResultDetailsBuilder newBuilder() {
    return new LabResultDetailsBuilder();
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

    if (args.containsKey("labResult")) {
      resultJson = args.getString("labResult");
    }
    if (args.containsKey("labResultsItem")) {
      labResultItem = (com.rennotia.practiceunite.results.PatientLabResult) args.getSerializable("labResultsItem");
    }
  }

  @Override
  @SuppressWarnings("unchecked")

  public <T extends View> T internalFindViewById(int id) {
    // Returns null instead of searching before onCreateView has run or after onDestroyView,
    // because view is cleared there.
    return view == null ? null : (T) view.findViewById(id);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // This instance's notifier is installed only around initInjection and super.onCreate, so the
    // listener registration lands on this fragment's injector; the previous notifier is then put
    // back.
    OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(injector);
    initInjection(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previous);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    view = super.onCreateView(inflater, container, savedInstanceState);
    if (view == null) {
      // The details layout is inflated without attaching, because the fragment manager attaches
      // the returned view itself.
      view = inflater.inflate(R.layout.fragment_lab_result_details, container, false);
    }
    return view;
  }

  @Override
  public void onDestroyView () {
    super.onDestroyView();
    view = null;
    

    webView = null;
    
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Runs onViewChanged with this fragment as the finder, so lookups search the view just stored
    // by onCreateView.
    injector.notifyViewChanged(this);

  }


  @Override
  public void onViewChanged(HasViews finder) {

    this.webView = (android.webkit.WebView)finder.internalFindViewById(R.id.lab_result_webview);

    // Rendering needs webView set first. resultJson and labResultItem were already filled by
    // readArguments during onCreate, which runs before the view exists.
    loadResultHtml();
  }




  /**
   * A Builder to construct a new {@link LabResultDetailsFragment}.
   */
  public static class LabResultDetailsBuilder extends FragmentBuilder<LabResultDetailsBuilder, LabResultFragment> {

    public LabResultFragment build() {
      LabResultDetailsFragment result = new LabResultDetailsFragment();
      // The data travels only in the arguments, so it is restored when the framework recreates the
      // fragment from its saved arguments.
      result.setArguments(args);
      return result;
    }
    
        

      public LabResultDetailsBuilder setResultJson(java.lang.String resultJson)
      {
          args.putString("labResult", resultJson);
          return this;
      }
        

      public LabResultDetailsBuilder setResultItem(com.rennotia.practiceunite.results.PatientLabResult labResultItem)
      {
          args.putSerializable("labResultsItem", labResultItem);
          return this;
      }
        
  }

}
