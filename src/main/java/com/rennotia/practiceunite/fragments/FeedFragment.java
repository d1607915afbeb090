/*
 * Shows a paged, pull-to-refresh list of board posts fetched through EngagementApiClient, with an
 * optional board filter and a delayed text search. setupViews wires the refresh gesture, the
 * endless scroll listener and the retry button, then starts the first load. loadPosts picks the
 * board request or the all-posts request depending on whether boardFilter is set. Every feed and
 * search reply goes through handleFeedResponse, which replaces posts when pageOffset is 0 and
 * appends otherwise. The posts list and feedAdapter are shared by loading, the report, edit and
 * delete actions, and onActivityResult, which applies the JSON returned by the create, edit and
 * filter screens.
 */
package com.rennotia.practiceunite.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SearchView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rennotia.practiceunite.CreatePostActivity_;
import com.rennotia.practiceunite.FeedFilterActivity_;
import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.adapter.PostFeedAdapter2;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.model.BoardPost;
import com.rennotia.practiceunite.net.EngagementApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.util.EndlessScrollListener;

import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedFragment extends androidx.fragment.app.Fragment implements PostFeedAdapter2.PostActionListener, SearchView.OnQueryTextListener {

    /**
     * A positive boardId hides the filter menu item and makes setupViews restrict the feed to that
     * single board.
     */
    int boardId;

    boolean newPostsAllowed = true;

    RecyclerView feedList;

    SwipeRefreshLayout swipeRefresh;

    ViewGroup errorLayout;

    Button loadAgainButton;

    /**
     * These request codes are matched in onActivityResult; editing also uses REQUEST_VIEW_POST, so
     * an edited post comes back through updatePost.
     */
    private final int REQUEST_CREATE_POST = 11;
    private final int REQUEST_VIEW_POST = 12;
    private final int REQUEST_FILTER = 13;
    private List<BoardPost> posts = new ArrayList<>();
    private PostFeedAdapter2 feedAdapter;
    private EndlessScrollListener scrollListener;
    /**
     * Holds only the search request, so onQueryTextChange can cancel a search still in flight;
     * page loads are not kept here.
     */
    private Call<ResponseBody> pendingCall = null;

    private SearchView searchView;
    /**
     * JSON array text of board ids; for example, boardId 5 becomes "[5]". A null or empty value
     * sends loadPosts to the all-posts request.
     */
    private String boardFilter = null;
    /**
     * Sent to the server as the page offset. A value of 0 marks the first page and makes
     * handleFeedResponse start a fresh list.
     */
    private int pageOffset = 0;
    private Handler handler = new Handler();

    private String searchQuery;

    /**
     * New posts go to index 0. If no adapter exists yet, because no load has succeeded, one is
     * created over posts instead of inserting a row.
     */
    private void addNewPost(String json) {
        if ( null == json) {
            return;
        }
        try {
            BoardPost post = new BoardPost(new JSONObject(json));
            posts.add(0, post);
            if ( null == feedAdapter) {
                feedAdapter = new PostFeedAdapter2(getActivity(), posts, this);
                feedList.setAdapter(feedAdapter);
            } else {
                feedAdapter.insertItem(post, 0);
                feedList.smoothScrollToPosition(0);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds a post by postId and replaces only the first match. A non-positive id, an id not in
     * the list or unparsable JSON leaves the feed unchanged, and parse errors are only logged.
     */
    private void updatePost(String json) {
        if ( null == json || feedAdapter == null || posts.size() == 0) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            BoardPost post = new BoardPost(jsonObject);
            if ( post.postId > 0) {
                for (int i = 0; i < posts.size(); i++) {
                    if ( posts.get(i).postId == post.postId) {
                        posts.set(i, post);
                        feedAdapter.updateItem(post, i);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the first post with this id from posts and passes the same index to
     * feedAdapter.removeItem.
     */
    final void removePost(int postId) {
        if ( null == feedAdapter || posts.size() == 0 || postId <= 0) {
            return;
        }
        try {
            for (int i = 0; i < posts.size(); i++) {
                if ( posts.get(i).postId == postId) {
                    posts.remove(i);
                    feedAdapter.removeItem(i);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Searches the feed once the query has stayed unchanged for a second.
    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // Nothing runs without a query or once the view is gone, because swipeRefresh is
            // nulled when the view is destroyed.
            if ( null == searchQuery || null == swipeRefresh) {
                return;
            }
            swipeRefresh.setRefreshing(true);
            // The call is stored so the next keystroke can cancel it, and the current boardFilter
            // is sent along with the query.
            pendingCall = RetrofitFactory.createIfV2Api(EngagementApiClient.class).searchInFeed(searchQuery, boardFilter);
            pendingCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    t.printStackTrace();
                    if (null == swipeRefresh) {
                        return;
                    }
                    swipeRefresh.setRefreshing(false);
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    swipeRefresh.setRefreshing(false);
                    // Search results go through the same path as page loads; onQueryTextChange
                    // sets pageOffset to 0 before posting this runnable, so results replace the
                    // list.
                    handleFeedResponse(response.body());
                }
            });
        }
    };

    /**
     * A non-empty filter such as "[5]" goes to the board feed; a null or empty filter loads every
     * post.
     */
    private void loadPosts() {
        if (!TextUtils.isEmpty(boardFilter)) {
            loadBoardPosts();
        } else {
            loadAllPosts();
        }
    }

    private void loadBoardPosts() {

        if (TextUtils.isEmpty(boardFilter)) {
            App.showErrorToast("No boards selected", App.getAppContext());
            return;
        }
        // The spinner is turned on through the view's message queue rather than directly; the null
        // check covers the view being destroyed before the posted runnable runs.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                if ( null != swipeRefresh)
                {
                    swipeRefresh.setRefreshing(true);
                }
            }
        });

        EngagementApiClient client = RetrofitFactory.createIfV2Api(EngagementApiClient.class);

        // The offset is captured when the request is made. If a refresh or a later page changes
        // pageOffset before the reply arrives, onResponse drops the reply; for example, a page-2
        // reply arriving after a pull-to-refresh set pageOffset to 0 is ignored.
        final int requestOffset = pageOffset;
        // Requests 20 posts starting at the current pageOffset.
        Call<ResponseBody> call = client.getBoardFeed(boardFilter, 20, pageOffset);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                if (null != swipeRefresh)
                {
                    swipeRefresh.setRefreshing(false);
                }
                // The error layout replaces the list only when nothing has loaded yet, so a failed
                // later page keeps the current posts on screen.
                if ( null == feedAdapter) {
                    errorLayout.setVisibility(View.VISIBLE);
                    feedList.setVisibility(View.GONE);
                }
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (requestOffset != pageOffset) {
                    return;
                }
                handleFeedResponse(response.body());
            }
        });
    }

    private void loadAllPosts() {
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });
        EngagementApiClient client = RetrofitFactory.createIfV2Api(EngagementApiClient.class);
        final int requestOffset = pageOffset;
        // Same paging scheme as loadBoardPosts: 20 posts per request, with stale replies dropped
        // by comparing requestOffset.
        Call<ResponseBody> call = client.getFeed(20, pageOffset);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                if (null == swipeRefresh) {
                    return;
                }
                swipeRefresh.setRefreshing(false);
                if ( null == feedAdapter) {
                    errorLayout.setVisibility(View.VISIBLE);
                    feedList.setVisibility(View.GONE);
                }
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (requestOffset != pageOffset) {
                    return;
                }
                handleFeedResponse(response.body());
            }
        });
    }

    /**
     * The body must be a JSON array of post objects. With pageOffset 0 the list starts fresh;
     * otherwise parsed posts are appended. Any exception, including a body that is not an array,
     * is caught and logged.
     */
    private void handleFeedResponse(ResponseBody response) {
        if ( null == swipeRefresh) {
            return;
        }

        // The spinner is stopped before parsing, so it also stops when parsing fails.
        swipeRefresh.setRefreshing(false);

        try {
            JSONArray array = new JSONArray(response.string());
            // For example, a refresh sets pageOffset to 0, so the old posts are dropped here and
            // the first page fills a new list.
            if (null == posts || pageOffset == 0) {
                posts = new ArrayList<>();
            }

            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                BoardPost post = new BoardPost(jsonObject);
                posts.add(post);
            }

            errorLayout.setVisibility(View.GONE);
            feedList.setVisibility(View.VISIBLE);
            if ( null == feedAdapter ) {
                feedAdapter = new PostFeedAdapter2(getActivity(), posts, this);
                feedList.setAdapter(feedAdapter);
            } else {
                // Scroll state is saved and restored around notifyDataSetChanged, so loading the
                // next page keeps the reader's place instead of jumping to the top.
                Parcelable listState = feedList.getLayoutManager().onSaveInstanceState();
                feedAdapter.setItems(posts);
                feedAdapter.notifyDataSetChanged();
                feedList.getLayoutManager().onRestoreInstanceState(listState);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(getClass().getName(), e.getLocalizedMessage());
        }
    }

    void setupViews() {
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(RecyclerView.VERTICAL);
        feedList.setLayoutManager(llm);

        swipeRefresh.setColorSchemeResources(R.color.refresh_orange, R.color.refresh_green, R.color.primary);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // While the search view is expanded, a pull-to-refresh only stops the spinner, so
                // the search results are not replaced.
                if ( null != searchView && !searchView.isIconified())
                {
                    if ( swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }
                    return;
                }

                pageOffset = 0;
                // The scroll listener is reset together with pageOffset so its page counting
                // starts again with the new list.
                scrollListener.reset();
                loadPosts();
            }
        });

        scrollListener = new EndlessScrollListener(llm) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Paging is skipped during search, so scrolling to the end of search results does
                // not mix feed pages into them.
                if ( null != searchView && !searchView.isIconified())
                {
                    return;
                }
                // The page number from EndlessScrollListener is used directly as the server
                // offset.
                pageOffset = page;
                loadPosts();
            }
        };
        feedList.addOnScrollListener(scrollListener);

        loadAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageOffset = 0;
                scrollListener.reset();
                loadPosts();
            }
        });

        if ( boardId > 0) {
            // A board-specific feed becomes a one-element JSON array filter before the first load.
            boardFilter = new JSONArray().put(boardId).toString();
        }

        loadPosts();
    }

    @Override
    public void onReportPost(int postId) {
        // Non-positive ids and a detached fragment are ignored, because the dialog needs an
        // activity.
        if ( postId <= 0 || getActivity() == null) {
            return;
        }

        App.showPositiveDialog(getActivity(),"", "Are you sure you want to report this post?", "YES", "CANCEL", new App.PositiveClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Call<ResponseBody> call = RetrofitFactory.createIfV2Api(EngagementApiClient.class).reportContent(postId);
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        App.showToast("Error " + t.getMessage());
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            // The reply's "response" object is treated as post JSON and passed to
                            // updatePost, so the reported post is refreshed in place; a missing
                            // body or bad JSON shows an error toast.
                            String responseText = response.body().string();
                            ServerResponse serverResponse = new ServerResponse(responseText);
                            JSONObject jsonObject = new JSONObject(responseText);
                            updatePost(jsonObject.getJSONObject("response").toString());
                        } catch (Exception ex) {
                            App.showToast("Error, " + ex.getMessage());
                        }
                    }
                });
            }
        });

    }

    @Override
    public void onEditPost(int postId) {
        if ( postId > 0 && posts.size() > 0){
            for ( int i = 0; i < posts.size(); i++) {
                if ( posts.get(i).postId == postId) {
                    // Opens the create-post screen with the post's raw JSON under
                    // REQUEST_VIEW_POST, so the edited post returns through updatePost.
                    CreatePostActivity_.createFragmentBuilder(this).postJson(posts.get(i).rawJson).startForResult(REQUEST_VIEW_POST);
                    break;
                }
            }
        }
    }

    @Override
    public void onDeletePost(final int postId) {
        App.showPositiveDialog(getActivity(),"Delete Post",
                "Are you sure you want to delete the post?",
                "Delete", "Cancel", new App.PositiveClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog is dismissed on both outcomes, but the post is
                        // removed locally only after a successful HTTP status.
                        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", "Please wait", true);
                        RetrofitFactory.createIfV2Api(EngagementApiClient.class).deletePost(postId).enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                if ( null != progressDialog && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }

                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                if ( null != progressDialog && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                try {
                                    if (response.isSuccessful()) {
                                        removePost(postId);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CREATE_POST:
                // Any result other than cancelled counts as a new post, and data must then be
                // non-null because getStringExtra is called on it directly.
                if (resultCode != Activity.RESULT_CANCELED) {
                    addNewPost(data.getStringExtra("new_post_json"));
                }
                break;
            case REQUEST_VIEW_POST:
                if ( resultCode != Activity.RESULT_CANCELED) {
                    updatePost(data.getStringExtra("post_json"));
                }
                break;
            case REQUEST_FILTER:
                // OK applies the returned board filter and CANCELED clears the filter; both reload
                // from the first page. Any other result code only refreshes the menu.
                if (resultCode == Activity.RESULT_OK) {
                    boardFilter = data.getStringExtra("boards");
                    pageOffset = 0;
                    scrollListener.reset();
                    loadPosts();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    boardFilter = null;
                    pageOffset = 0;
                    scrollListener.reset();
                    loadPosts();
                }
                // invalidateOptionsMenu leads to onPrepareOptionsMenu, which redraws the filter
                // icon for the new boardFilter.
                getActivity().invalidateOptionsMenu();
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_feed_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_create_post) {
            CreatePostActivity_.createFragmentBuilder(this).boardId(boardId).startForResult(REQUEST_CREATE_POST);
            return true;
        }
        if (itemId != R.id.menu_filter) {
            return false;
        }

        // With a filter active, a dialog offers Clear (which is 0) or Filter (which is 1); without
        // a filter, the filter screen opens directly.
        if (boardFilter != null) {
            final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this.getActivity());

            final ArrayAdapter<String> filterAdapter = new ArrayAdapter<>(this.getActivity(), android.R.layout.simple_list_item_1);
            filterAdapter.add("Clear");
            filterAdapter.add("Filter");

            builder.setAdapter(filterAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if ( 0 == which) {
                        pageOffset = 0;
                        scrollListener.reset();
                        boardFilter = null;
                        loadPosts();
                        // The list is scrolled to the top only when it has visible rows.
                        if ( feedList.getChildCount() > 0) {
                            feedList.smoothScrollToPosition(0);
                        }
                        getActivity().invalidateOptionsMenu();
                    } else {
                        FeedFilterActivity_.newFilterBuilder(FeedFragment.this).selectedBoards(boardFilter).startForResult(REQUEST_FILTER);
                    }
                }
            });
            builder.show();
        } else {
            FeedFilterActivity_.newFilterBuilder(this).selectedBoards(boardFilter).startForResult(REQUEST_FILTER);
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem filterMenu = menu.findItem(R.id.menu_filter);
        // A board-specific feed hides the filter item; otherwise the icon shows whether
        // boardFilter is empty or set.
        if ( boardId > 0) {
            filterMenu.setVisible(false);
        } else {
            if ( TextUtils.isEmpty(boardFilter))
                filterMenu.setIcon(R.drawable.ic_action_empty_filter);
            else
                filterMenu.setIcon(R.drawable.ic_action_filter_full);
        }

        MenuItem createPost = menu.findItem(R.id.menu_create_post);
        createPost.setVisible(newPostsAllowed);

        // The search view and its listeners are looked up again each time the menu is prepared, so
        // searchView always refers to the current menu.
        searchView = (SearchView) menu.findItem(R.id.menu_feed_search).getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search clears the query and reloads the first page under the current
                // filter; returning false lets the SearchView collapse as usual.
                pageOffset = 0;
                scrollListener.reset();
                searchQuery = null;
                loadPosts();
                return false;
            }
        });
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting does nothing extra, because searching is driven by text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Any search request still in flight is cancelled before the new text is handled.
        if ( null != pendingCall) {
            pendingCall.cancel();
        }
        // An empty query drops any delayed search and reloads through loadAllPosts.
        if ( TextUtils.isEmpty(query)) {
            handler.removeCallbacks(searchRunnable);
            loadAllPosts();
            return false;
        } else {
            searchQuery = query;
            pageOffset = 0;
            handler.removeCallbacks(searchRunnable);
            // Each change removes the queued runnable and queues it again 1000 ms later, so typing
            // "car" quickly sends one request for "car" instead of three.
            handler.postDelayed(searchRunnable, 1000);
            return true;
        }
    }
}
