/*
 * Builds a patient list screen on top of BaseListFragment. A nested builder packs a list mode and
 * a forward-message id into the arguments bundle, and onCreate copies them into the inherited
 * filterMode and groupId fields. onCreate briefly installs this fragment's own notifier so that
 * the listener registered during injection lands on it. onViewCreated then fires that notifier,
 * which calls onViewChanged to look up the views, hook the filter button and run setupViews.
 * onDestroyView drops every view reference so that none outlives its view.
 */
package com.rennotia.practiceunite.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rennotia.practiceunite.R;

import java.util.HashMap;
import java.util.Map;

public final class PatientsListFragment extends com.rennotia.practiceunite.fragments.BaseListFragment
        implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener
{

    /**
     * Receives this fragment as a view-change listener during onCreate; onViewCreated fires it.
     */
    private final org.androidannotations.api.view.OnViewChangedNotifier binder = new org.androidannotations.api.view.OnViewChangedNotifier();
    private final Map<Class<?>, Object> instanceCache = new HashMap<>();
    private View rootView;

    public PatientsListFragment()
    {
    }

    public static PatientsListFragment.PatientsListFragmentBuilder newBuilder()
    {
        return new PatientsListFragment.PatientsListFragmentBuilder();
    }

    private void inject(Bundle bundle)
    {
        // Registers with whichever notifier is current, which onCreate has set to binder just
        // before this call.
        org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
    }

    /**
     * Absent keys leave filterMode and groupId at whatever the base class holds; the value stored
     * under "forwardMessageId" goes into groupId.
     */
    private void readArguments()
    {
        Bundle bundle = getArguments();
        if(bundle != null)
        {
            if(bundle.containsKey("mode"))
                filterMode = bundle.getInt("mode");

            if(bundle.containsKey("forwardMessageId"))
            {
                groupId = bundle.getInt("forwardMessageId");
            }
        }
    }

    public <T extends android.view.View> T internalFindViewById(int id)
    {
        // Returns null before onCreateView and after onDestroyView; the cast is unchecked, so a
        // caller expecting the wrong view type fails only where the result is used.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    public void onCreate(Bundle bundle)
    {
        // replaceNotifier returns the previous notifier; restoring it after super.onCreate limits
        // the swap to this fragment's injection.
        org.androidannotations.api.view.OnViewChangedNotifier savedBinder = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(binder);
        inject(bundle);
        super.onCreate(bundle);
        org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(savedBinder);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The base class may supply its own view; the patients layout is inflated only when it
        // returns null.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if(rootView == null)
            rootView = inflater.inflate(R.layout.activity_patients_list, container, false);
        return rootView;
    }

    public void onDestroyView()
    {
        super.onDestroyView();
        rootView = null;
        recyclerView = null;
        swipeRefresh = null;
        searchInput = null;
        filterButton = null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        binder.notifyViewChanged(this);
    }

    /**
     * Any lookup yields null if the layout lacks that id; only the filter button is guarded, and
     * setupViews runs after all four fields are set.
     */
    public void onViewChanged(org.androidannotations.api.view.HasViews finder)
    {
        recyclerView = finder.internalFindViewById(R.id.recyclerView);
        swipeRefresh = finder.internalFindViewById(R.id.refresh_list);
        searchInput = finder.internalFindViewById(R.id.search_text);
        filterButton = finder.internalFindViewById(R.id.filter_icon);
        if(filterButton != null)
            filterButton.setOnClickListener(
                    new android.view.View.OnClickListener()
            {

                public void onClick(View view)
                {
                    showFilterOptions();
                }

            }
            );
        setupViews();
    }

    /**
     * Each with-method writes one key into the shared args bundle and returns the builder, so
     * calls chain before build; keys never set stay absent, and readArguments skips them.
     */
    public static class PatientsListFragmentBuilder
            extends org.androidannotations.api.builder.FragmentBuilder<PatientsListFragment.PatientsListFragmentBuilder,
            com.rennotia.practiceunite.fragments.BaseListFragment>
    {

        public com.rennotia.practiceunite.fragments.BaseListFragment build()
        {
            PatientsListFragment patientsListFragment = new PatientsListFragment();
            patientsListFragment.setArguments(args);
            return patientsListFragment;
        }

        public PatientsListFragment.PatientsListFragmentBuilder withForwardMessageId(int i)
        {
            args.putInt("forwardMessageId", i);
            return this;
        }

        public PatientsListFragment.PatientsListFragmentBuilder listMode(int i)
        {
            args.putInt("mode", i);
            return this;
        }
    }

}
