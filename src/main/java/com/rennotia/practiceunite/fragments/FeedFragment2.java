/*
 * Subclass of FollowListFragment that binds its arguments and views through the AndroidAnnotations
 * view-notification API. onCreate copies the "mode" argument into the inherited field.
 * onCreateView keeps the root view so internalFindViewById can search it. onViewCreated then
 * triggers onViewChanged, which looks up the list, refresh, error and retry widgets into the
 * inherited fields and calls setupViews to start loading. onDestroyView clears those references,
 * and instances are made through the nested builder, which stores the mode in the arguments
 * bundle.
 */
package com.rennotia.practiceunite.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.adapter.UserListAdapter;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FeedFragment2 extends FollowListFragment implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> componentCache = new HashMap<>();
    private View rootView;

    /**
     * Chaining withMode and then build on this builder yields a FeedFragment2 that carries the
     * mode in its arguments.
     */
    public static FeedFragmentBuilder builder() {
        return new FeedFragmentBuilder();
    }

    private void inject(Bundle bundle) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
    }

    private void readArguments() {
        Bundle arguments = getArguments();
        // Without a "mode" key the inherited default, FOLLOWING, is kept.
        if (arguments != null && arguments.containsKey("mode")) {
            this.mode = (UserListAdapter.ListMode) arguments.getSerializable("mode");
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null before onCreateView or after onDestroyView, so widget lookups made then return
        // null.
        View view = this.rootView;
        if (view == null) {
            return null;
        }
        return view.findViewById(id);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The injector is the current notifier while inject runs, so registerOnViewChangedListener
        // attaches this fragment to it; the previous notifier is put back once super.onCreate
        // returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.injector);
        inject(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // A non-null view from the superclass is used as is; the feed layout is inflated only when
        // the superclass returns null.
        View onCreateView = super.onCreateView(layoutInflater, viewGroup, bundle);
        this.rootView = onCreateView;
        if (onCreateView != null) {
            return onCreateView;
        }
        View inflate = layoutInflater.inflate(R.layout.fragment_feed, viewGroup, false);
        this.rootView = inflate;
        return inflate;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        // The inherited widget fields are cleared along with the root view, so none is held after
        // the view is destroyed.
        this.recyclerView = null;
        this.swipeRefresh = null;
        this.errorLayout = null;
        this.errorText = null;
        this.retryButton = null;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Runs after super.onViewCreated, when rootView is already set, so the lookups in
        // onViewChanged can find the widgets.
        this.injector.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        this.recyclerView = (RecyclerView) viewFinder.internalFindViewById(R.id.feed_list);
        this.swipeRefresh = (SwipeRefreshLayout) viewFinder.internalFindViewById(R.id.swipe_refresh_layout);
        this.errorLayout = (ViewGroup) viewFinder.internalFindViewById(R.id.error_layout);
        this.errorText = (TextView) viewFinder.internalFindViewById(R.id.error_text);
        this.retryButton = (Button) viewFinder.internalFindViewById(R.id.load_again_button);
        // setupViews configures the list and the refresh layout and starts the first load, so all
        // five fields must be bound before it runs.
        setupViews();
    }

    public static class FeedFragmentBuilder extends org.androidannotations.api.builder.FragmentBuilder<FeedFragmentBuilder, FollowListFragment> {
        public FollowListFragment build() {
            FeedFragment2 feedFragment2 = new FeedFragment2();
            // The builder's bundle becomes the fragment's arguments here, so withMode must be
            // called before build.
            feedFragment2.setArguments(this.args);
            return feedFragment2;
        }

        public FeedFragmentBuilder withMode(UserListAdapter.ListMode listMode) {
            this.args.putSerializable("mode", listMode);
            return this;
        }
    }
}
