/*
 * Subclass of OnCallCategoriesFragment that binds its views at runtime through the
 * AndroidAnnotations view-change mechanism. During onCreate it briefly installs its own notifier
 * so that the registration in injectDependencies goes there, then restores the previous one.
 * Later, onViewCreated fires that notifier, which calls onViewChanged to look up the list, the
 * empty-state views and the location selector from rootView. onDestroyView clears those
 * references, and Builder creates instances with the builder's argument bundle.
 */
package com.rennotia.practiceunite.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OnCallCategoryListFragment extends OnCallCategoriesFragment
        implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();
    private View rootView;

    private final Map<Class<?>, Object> instances = new HashMap<>();

    public static Builder newBuilder() {
        return new Builder();
    }

    /** Registers this fragment with the current view change notifier. */
    private void injectDependencies(@Nullable Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView has run or after onDestroyView; the cast is unchecked,
        // so the caller's expected type must match the view's real type.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The swap must come before injectDependencies so the registration lands in this
        // fragment's own injector; restoring afterwards keeps later registrations going to
        // whatever notifier was active before.
        final OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(injector);
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // The superclass may supply a view of its own; the default layout is inflated only when it
        // returns null, with attach set to false because the framework adds the view to the
        // container itself.
        final View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
        rootView =
                fragmentView == null
                        ? inflater.inflate(R.layout.fragment_on_call_category_list, container, false)
                        : fragmentView;
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping these references keeps the destroyed view hierarchy from staying reachable;
        // onViewChanged binds them again when a new view is created.
        rootView = null;
        recyclerView = null;
        emptyView = null;
        emptyText = null;
        underlinedLabel = null;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Only the location filter item is handled here; every other item falls through to the
        // superclass.
        if (id == R.id.menu_loc_filter_categories) {
            loadLocations();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the superclass hook, so onViewChanged sees a fully set-up rootView through
        // internalFindViewById.
        injector.notifyViewChanged(this);
    }

    /** Binds the views once the layout is available. */
    @Override
    public void onViewChanged(@NonNull HasViews finder) {
        recyclerView = finder.internalFindViewById(R.id.on_call_cat_list);
        emptyView = finder.internalFindViewById(R.id.empty);
        emptyText = finder.internalFindViewById(R.id.emptyTextView);
        underlinedLabel = finder.internalFindViewById(R.id.empty_state_location_selector);

        // The selector may be missing from the layout, so its click handler is set only when
        // found; setupEmptyView still runs after all four lookups.
        if (null != underlinedLabel) {
            underlinedLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLocationFilterClicked();
                }
            });
        }

        setupEmptyView();
    }

    public static class Builder extends FragmentBuilder<Builder, OnCallCategoriesFragment> {

        @Override
        public OnCallCategoriesFragment build() {
            // The declared type is the superclass, but the object built is this subclass, so the
            // view wiring above applies.
            OnCallCategoriesFragment f = new OnCallCategoryListFragment();
            f.setArguments(args);
            return f;
        }
    }
}
