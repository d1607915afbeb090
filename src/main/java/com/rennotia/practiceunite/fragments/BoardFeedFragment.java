/*
 * FeedFragment subclass that reads boardId and newPostsAllowed from its arguments and binds the
 * feed views once the layout exists. onCreate installs this fragment's OnViewChangedNotifier while
 * it registers itself and reads the arguments, then restores the previous notifier. onViewCreated
 * notifies it, which makes onViewChanged look up the four views and call setupViews.
 * FeedFragmentBuilder stores the two values in the argument Bundle under the same keys that
 * readArguments reads.
 */
package com.rennotia.practiceunite.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rennotia.practiceunite.R;

import java.util.HashMap;
import java.util.Map;

public final class BoardFeedFragment extends FeedFragment implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener {

  private final org.androidannotations.api.view.OnViewChangedNotifier injector = new org.androidannotations.api.view.OnViewChangedNotifier();

  private final Map<Class<?>, Object> componentCache = new HashMap<Class<?>, Object>();

  public static FeedFragmentBuilder newInstance() {
    return new FeedFragmentBuilder();
  }

  private void inject(Bundle saved) {
    org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(this);
    readArguments();
  }

  private void readArguments() {
    Bundle args = getArguments();
    if (args != null) {
      // Each key is read only if present, so missing arguments keep the field defaults: boardId 0
      // and newPostsAllowed true.
      if (args.containsKey("boardId")) {
        boardId = args.getInt("boardId");
      }
      if (args.containsKey("newPostsAllowed")) {
        newPostsAllowed = args.getBoolean("newPostsAllowed");
      }
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Returns null before onCreateView and after onDestroyView, when rootView is unset.
    return rootView == null ? null : (T) rootView.findViewById(id);
  }

  @Override
  public void onCreate(Bundle saved) {
    // Registration inside inject goes to this fragment's own notifier, and the previous notifier
    // is put back after super.onCreate.
    org.androidannotations.api.view.OnViewChangedNotifier previousInjector = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(injector);
    inject(saved);
    super.onCreate(saved);
    org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousInjector);
  }

  private View rootView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
    rootView = super.onCreateView(inflater, container, saved);
    // If the superclass supplies no view, fragment_feed is inflated without being attached to the
    // container, as a fragment's view must be.
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_feed, container, false);
    }
    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Nulling the view fields after super.onDestroyView makes FeedFragment callbacks that check
    // swipeRefresh for null stop before they touch a destroyed view.
    rootView = null;
    feedList = null;
    swipeRefresh = null;
    errorLayout = null;
    loadAgainButton = null;
  }

  @Override
  public void onViewCreated(View view, Bundle saved) {
    super.onViewCreated(view, saved);
    injector.notifyViewChanged(this);
  }

  @Override
  public void onViewChanged(org.androidannotations.api.view.HasViews finder) {
    feedList = (RecyclerView) finder.internalFindViewById(R.id.feed_list);
    swipeRefresh = (SwipeRefreshLayout) finder.internalFindViewById(R.id.swipe_refresh_layout);
    errorLayout = (ViewGroup) finder.internalFindViewById(R.id.error_layout);
    loadAgainButton = (Button) finder.internalFindViewById(R.id.load_again_button);
    // setupViews runs only after all four fields are assigned, because it uses each of them and
    // starts the first load.
    setupViews();
  }

  public static class FeedFragmentBuilder extends org.androidannotations.api.builder.FragmentBuilder<FeedFragmentBuilder, FeedFragment> {

    public FeedFragmentBuilder setBoardId(int boardId) {
      args.putInt("boardId", boardId);
      return FeedFragmentBuilder.this;
    }

    public FeedFragment build() {
      // The builder is typed as FeedFragment, but it always creates a BoardFeedFragment so that
      // the arguments are read back in onCreate.
      FeedFragment fragment = new BoardFeedFragment();
      fragment.setArguments(args);
      return fragment;
    }

    public FeedFragmentBuilder setNewPostsAllowed(boolean newPostsAllowed) {
      args.putBoolean("newPostsAllowed", newPostsAllowed);
      return FeedFragmentBuilder.this;
    }
  }
}
