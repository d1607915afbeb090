/*
 * Builds and wires the patient results screen on top of BaseResultsFragment.
 * ResultsFragmentBuilder stores a PatientLabResult in the arguments. onCreate reads it back into
 * results while injector is the current notifier, so this fragment is registered as injector's
 * listener. After the view is created, injector calls onViewChanged, which finds the three views
 * and runs setUpResults, so results must already be present by then.
 */
package com.rennotia.practiceunite.results;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.R;

import java.util.HashMap;
import java.util.Map;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Concrete results screen. results comes from the "patientResults" argument, and the views are
 * bound in onViewChanged once the view exists.
 */
public final class PatientResultsFragment
        extends BaseResultsFragment
        implements HasViews, OnViewChangedListener {

    private View rootView;

    private final OnViewChangedNotifier injector
            = new OnViewChangedNotifier();

    private final Map<Class<?>, Object> componentCache
            = new HashMap<>();

    public static ResultsFragmentBuilder newBuilder() {
        return new ResultsFragmentBuilder();
    }

    private void injectDependencies(Bundle savedInstanceState) {
        // Registers with whichever notifier is current, which onCreate has just set to injector.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
    }

    private void readArguments() {
        Bundle arguments = getArguments();
        // With no arguments, or without the key, results keeps whatever value it already had.
        if (arguments == null) {
            return;
        }

        if (arguments.containsKey("patientResults")) {
            results = (PatientLabResult) arguments.getSerializable("patientResults");
        }
    }

    @Override public <T extends View> T internalFindViewById(int id) {
        // Lookups go through rootView and return null before onCreateView or after onDestroyView;
        // the cast to T is unchecked.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    @Override public void onCreate(final Bundle savedInstanceState) {
        // The value returned by replaceNotifier is put back after super.onCreate, so the swap covers only
        // argument reading and the superclass call.
        final OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(injector);
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousInjector);
    }

    @Override public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The superclass is asked for a view first, and the layout is inflated only when it
        // returns none.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_patient_results_list,
                    container, false);
        }
        return rootView;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();

        // Clearing the view references keeps the destroyed hierarchy from being held. From here
        // on, internalFindViewById returns null.
        rootView = null;
        this.titleView = null;
        this.resultsList = null;
        this.searchView = null;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged now that rootView is set, so the view lookups can succeed.
        injector.notifyViewChanged(this);
    }

    @Override public void onViewChanged(HasViews finder) {
        // Binds the fields the base class uses and then builds the list; these ids must exist in
        // the inflated layout.
        this.titleView = ((TextView) finder.internalFindViewById(R.id.patient_details_view));
        this.resultsList = ((RecyclerView) finder.internalFindViewById(R.id.patient_results_list));
        this.searchView = ((EditText) finder.internalFindViewById(R.id.results_search_view));
        setUpResults();
    }

    public static class ResultsFragmentBuilder
            extends FragmentBuilder<ResultsFragmentBuilder, BaseResultsFragment> {

        public BaseResultsFragment build() {
            // Always creates a PatientResultsFragment with the builder's arguments and returns it
            // as its base type.
            BaseResultsFragment fragment = new PatientResultsFragment();
            fragment.setArguments(args);
            return fragment;
        }

        public ResultsFragmentBuilder setResults(PatientLabResult lr){
            // This key must match the one readArguments looks for.
            args.putSerializable("patientResults", lr);
            return this;
        }

    }
}
