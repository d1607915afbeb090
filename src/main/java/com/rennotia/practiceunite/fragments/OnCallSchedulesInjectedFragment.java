/*
 * Subclass of OnCallSchedulesFragment that looks up its views, fills the parent's view fields and
 * starts the first load. onCreate registers it with its own notifier; onViewCreated fires that
 * notifier, which calls onViewChanged to find the list, empty view and text and then call
 * loadCurrentSchedules, so each new view loads the current month afresh. onDestroyView clears
 * those references, and the calendar menu item opens the month picker.
 */
package com.rennotia.practiceunite.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.R;

import java.util.HashMap;
import java.util.Map;

public final class OnCallSchedulesInjectedFragment extends OnCallSchedulesFragment implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener
{
    /**
     * Notifier for this fragment alone; onViewCreated fires it to reach onViewChanged.
     */
    private final org.androidannotations.api.view.OnViewChangedNotifier injector = new org.androidannotations.api.view.OnViewChangedNotifier();
    private final Map<Class<?>, Object> components = new HashMap<>();
    private View view;

    public static Builder builder()
    {
        return new Builder();
    }

    private void injectMembers(Bundle savedInstanceState)
    {
        org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id)
    {
        // Returns null between onDestroyView and the next onCreateView, when no view is held.
        return view == null ? null : view.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // register this fragment with its own notifier while creating
        org.androidannotations.api.view.OnViewChangedNotifier original = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(injector);
        injectMembers(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts back the notifier that was active before, so registrations elsewhere go to it
        // again.
        org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(original);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating fragment_my_on_call when the parent supplies no view.
        if (view == null)
        {
            view = inflater.inflate(R.layout.fragment_my_on_call, container, false);
        }
        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Drops every view reference so the destroyed view hierarchy is not held by the fragment.
        view = null;
        recyclerView = null;
        emptyView = null;
        emptyText = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int menuId = item.getItemId();
        if (menuId == R.id.menu_on_call_date_selector)
        {
            showMonthPicker();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        injector.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews viewFinder)
    {
        recyclerView = (RecyclerView) viewFinder.internalFindViewById(R.id.on_call_cat_list);
        emptyView = (ViewGroup) viewFinder.internalFindViewById(R.id.empty);
        emptyText = (TextView)viewFinder.internalFindViewById(R.id.emptyTextView);
        // Runs after the fields are filled, since loadSchedules writes into recyclerView,
        // emptyView and emptyText.
        loadCurrentSchedules();
    }

    public static class Builder extends org.androidannotations.api.builder.FragmentBuilder<Builder, OnCallSchedulesFragment>
    {
        public OnCallSchedulesFragment build()
        {
            // Builds the fragment as this subclass with the builder's arguments, so the view
            // lookup and first load above take place.
            OnCallSchedulesInjectedFragment fragment = new OnCallSchedulesInjectedFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
