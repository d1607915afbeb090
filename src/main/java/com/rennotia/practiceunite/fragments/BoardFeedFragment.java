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

/**
 * The concrete fragment made by FeedFragmentBuilder. It reads its arguments in onCreate and binds
 * its views after onViewCreated.
 */
public final class BoardFeedFragment extends FeedFragment implements i.a.a.d.a_2, i.a.a.d.b_2 {

  private final i.a.a.d.c_2 injector = new i.a.a.d.c_2();

  private final Map<Class<?>, Object> componentCache = new HashMap<Class<?>, Object>();

  public static FeedFragmentBuilder newInstance() {
    return new FeedFragmentBuilder();
  }

  private void inject(Bundle saved) {
    i.a.a.d.c_2.b(this);
    readArguments();
  }

  private void readArguments() {
    Bundle args = getArguments();
    if (args != null) {
      // A missing key keeps the FeedFragment default: boardId 0, meaning no fixed board, and
      // newPostsAllowed true.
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
  public <T extends View> T l(int id) {
    return rootView == null ? null : (T) rootView.findViewById(id);
  }

  @Override
  public void onCreate(Bundle saved) {
    i.a.a.d.c_2 previousInjector = i.a.a.d.c_2.c(injector);
    // Arguments are read before super.onCreate, so boardId and newPostsAllowed are already set
    // when FeedFragment's own creation runs.
    inject(saved);
    super.onCreate(saved);
    i.a.a.d.c_2.c(previousInjector);
  }

  private View rootView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
    rootView = super.onCreateView(inflater, container, saved);
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_feed, container, false);
    }
    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    rootView = null;
    // Views are nulled with the view. handleFeedResponse checks swipeRefresh for null and drops
    // responses that arrive late.
    feedList = null;
    swipeRefresh = null;
    errorLayout = null;
    loadAgainButton = null;
  }

  @Override
  public void onViewCreated(View view, Bundle saved) {
    super.onViewCreated(view, saved);
    injector.a(this);
  }

  /**
   * Binds the views and then calls setupViews, so the first page loads again each time the view is
   * recreated.
   */
  @Override
  public void z(i.a.a.d.a_2 finder) {
    feedList = (RecyclerView) finder.l(R.id.feed_list);
    swipeRefresh = (SwipeRefreshLayout) finder.l(R.id.swipe_refresh_layout);
    errorLayout = (ViewGroup) finder.l(R.id.error_layout);
    loadAgainButton = (Button) finder.l(R.id.load_again_button);
    setupViews();
  }

  public static class FeedFragmentBuilder extends i.a.a.c.c_2<FeedFragmentBuilder, FeedFragment> {

    public FeedFragmentBuilder setBoardId(int boardId) {
      a.putInt("boardId", boardId);
      return FeedFragmentBuilder.this;
    }

    /**
     * Always builds a BoardFeedFragment, so the argument reading and view binding above apply.
     */
    public FeedFragment b() {
      FeedFragment fragment = new BoardFeedFragment();
      fragment.setArguments(a);
      return fragment;
    }

    public FeedFragmentBuilder setNewPostsAllowed(boolean newPostsAllowed) {
      a.putBoolean("newPostsAllowed", newPostsAllowed);
      return FeedFragmentBuilder.this;
    }
  }
}
