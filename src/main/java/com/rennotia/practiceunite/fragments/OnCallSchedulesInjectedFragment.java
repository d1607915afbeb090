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

/**
 * Concrete schedules fragment that binds its views after the view is created and then starts the
 * first load.
 */
public final class OnCallSchedulesInjectedFragment extends OnCallSchedulesFragment implements i.a.a.d.a_2, i.a.a.d.b_2
{
    private final i.a.a.d.c_2 injector = new i.a.a.d.c_2();
    private final Map<Class<?>, Object> components = new HashMap<>();
    private View view;

    public static Builder builder()
    {
        return new Builder();
    }

    private void injectMembers(Bundle savedInstanceState)
    {
        i.a.a.d.c_2.b(this);
    }

    @Override
    public <T extends View> T l(int id)
    {
        return view == null ? null : view.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // register this fragment with its own notifier while creating
        i.a.a.d.c_2 original = i.a.a.d.c_2.c(injector);
        injectMembers(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restores the previously active instance, so the swap covers only injectMembers and
        // super.onCreate.
        i.a.a.d.c_2.c(original);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null)
        {
            // Falls back to this layout when the superclass provides no view.
            view = inflater.inflate(R.layout.fragment_my_on_call, container, false);
        }
        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // l() returns null from here until a new view is created.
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
        injector.a(this);
    }

    /**
     * Views must be bound before loadCurrentSchedules, because its response handler writes to
     * them.
     */
    @Override
    public void z(i.a.a.d.a_2 viewFinder)
    {
        recyclerView = (RecyclerView) viewFinder.l(R.id.on_call_cat_list);
        emptyView = (ViewGroup) viewFinder.l(R.id.empty);
        emptyText = (TextView)viewFinder.l(R.id.emptyTextView);
        loadCurrentSchedules();
    }

    public static class Builder extends i.a.a.c.c_2<Builder, OnCallSchedulesFragment>
    {
        /**
         * Returns the concrete subclass, carrying the builder's arguments.
         */
        public OnCallSchedulesFragment a()
        {
            OnCallSchedulesInjectedFragment fragment = new OnCallSchedulesInjectedFragment();
            fragment.setArguments(a);
            return fragment;
        }
    }
}
