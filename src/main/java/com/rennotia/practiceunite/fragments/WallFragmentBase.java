/*
 * Shows one physician's profile header and post wall, and handles post, follow and link actions.
 * populateProfile is the entry point: it sets up the list and pull-to-refresh, loads the physician
 * from the local database by physicianId, and fills in name, mood and presence. Unless this is the
 * user's own wall, it then asks the server whether the user follows this physician, and finally
 * calls loadWall. loadWall requests the wall and passes the reply to handleWallResponse, which
 * rebuilds the post list and adapter. Creating, editing, deleting and reporting posts all lead
 * back to a reload, and the create and edit screens use request code 11, which onActivityResult
 * checks.
 */
package com.rennotia.practiceunite.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rennotia.practiceunite.CreatePostActivity_;
import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.adapter.PostFeedAdapter2;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.misc.image.ImageOptions;
import com.rennotia.practiceunite.model.BoardPost;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.net.EngagementApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.util.LinkActions;
import com.rennotia.practiceunite.util.TextLinkifier;

import okhttp3.ResponseBody;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WallFragmentBase extends androidx.fragment.app.Fragment implements TextLinkifier.LinkClickListener, PostFeedAdapter2.PostActionListener {

    /**
     * Physician whose wall is shown; it comes from the "physicianId" argument (0 when absent) and
     * drives the database lookup and the follow, unfollow and wall requests.
     */
    int physicianId;

    /**
     * The view fields are package-visible so WallFragment can assign them in onViewChanged and
     * null them in onDestroyView; they are null outside the view's lifetime.
     */
    RecyclerView feedList;

    SwipeRefreshLayout swipeRefresh;

    TextView followersCount;

    TextView followingCount;

    TextView errorText;

    ViewGroup userWallHeader;

    /**
     * Wraps the follow and unfollow buttons; each handler here shows one of the two and hides the
     * other.
     */
    ViewGroup buttonHolder;
    TextView unfollowButton;
    TextView followButton;

    ImageView profileImage;

    ImageView presenceIndicator;

    TextView nameText;

    TextView statusMessage;

    TextView presenceText;

    /**
     * Null until the first successful wall reply; the failure paths read null as "nothing loaded
     * yet", and unfollowUser3 does nothing while it is null.
     */
    private PostFeedAdapter2 adapter;
    /**
     * Replaced by each wall reply; onEditPost finds posts here by id, so a post can only be edited
     * after a load.
     */
    private List<BoardPost> posts;
    /**
     * Loaded in populateProfile before loadFollowState runs, since that method reads physician.id.
     */
    private Physician physician;

    private void loadFollowState() {
        RetrofitFactory.createIfV2Api(EngagementApiClient.class)
                .checkIfFollowing(physician.id).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A null body, malformed JSON or a read error is swallowed, and the buttons stay
                // as they were.
                try {
                    JSONObject jsonVal = new JSONObject(response.body().string());
                    // optString returns an empty string, not null, when "response" is missing, so
                    // a missing key falls into the not-following branch.
                    final String responseVal = jsonVal.optString("response");
                    // Stops if the fragment is being removed or has no activity, so the view
                    // fields are not touched during teardown.
                    if (responseVal == null || isRemoving()
                            || getActivity() == null) return;

                    // The match ignores case and requires exactly "1"; any other value, such as
                    // "0", shows the follow button.
                    if (responseVal.equalsIgnoreCase("1")) { //Already Following
                        buttonHolder.setVisibility(View.VISIBLE);
                        unfollowButton.setVisibility(View.VISIBLE);
                        followButton.setVisibility(View.GONE);
                    } else {  // not following
                        buttonHolder.setVisibility(View.VISIBLE);
                        unfollowButton.setVisibility(View.GONE);
                        followButton.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ignore) {
                }
            }

            // On a network failure, buttonHolder and both buttons keep their current visibility.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    private void loadWall() {
        // post delays setRefreshing until the view has been laid out, so the spinner shows even
        // when populateProfile calls this during view setup.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });

        // Hides an earlier error before retrying; the failure paths show it again only when no
        // adapter exists.
        errorText.setVisibility(View.GONE);

        RetrofitFactory.createIfV2Api(EngagementApiClient.class)
                .getWall(20, physicianId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                handleWallResponse(response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // If an adapter already exists, the old list stays on screen and only the spinner
                // stops.
                t.printStackTrace();
                swipeRefresh.setRefreshing(false);
                if (adapter == null) {
                    errorText.setVisibility(View.VISIBLE);
                    feedList.setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * Each reply replaces the post list and adapter wholesale. A missing count, a missing posts
     * array or an unreadable body stops the update before the header is shown. The error is logged,
     * the spinner stops, and the error view shows if nothing has loaded yet.
     */
    private void handleWallResponse(Response<ResponseBody> response) {
        try {
            JSONObject jsonVal = new JSONObject(response.body().string());
            // Both counts are written before the posts are parsed, so a reply that fails later
            // still leaves the new counts on screen.
            followersCount.setText(String.valueOf(jsonVal.getInt("followers")));
            followingCount.setText(String.valueOf(jsonVal.getInt("following")));

            JSONArray jsonPosts = jsonVal.getJSONArray("posts");

            // A fresh list rather than one cleared in place; for a reply with 3 posts it ends with
            // 3 BoardPost entries in the server's order.
            posts = new ArrayList<>();
            for (int i = 0; i < jsonPosts.length(); i++) {
                BoardPost post = new BoardPost(jsonPosts.getJSONObject(i));
                posts.add(post);
            }
            userWallHeader.setVisibility(View.VISIBLE);

            // A new adapter is built on every reply, and this also makes adapter non-null, which
            // the failure paths and unfollowUser3 check.
            adapter = new PostFeedAdapter2(getContext(), posts, this);
            feedList.setAdapter(adapter);

            swipeRefresh.setRefreshing(false);
        } catch (final Exception e) {
            e.printStackTrace();
            // WallFragment.onDestroyView clears the views; a reply arriving after that updates nothing.
            if (swipeRefresh == null) return;
            swipeRefresh.setRefreshing(false);
            if (adapter == null) {
                errorText.setVisibility(View.VISIBLE);
                feedList.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onReportPost(final int postId) {
        // An id of 0 or less, or a fragment with no activity, is ignored before any dialog
        // appears.
        if (postId > 0 && getActivity() != null) {
            App.showPositiveDialog(getActivity(),
                    "", "Are you sure you want to report this post?", "YES", "CANCEL", new App.PositiveClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            RetrofitFactory.createIfV2Api(EngagementApiClient.class)
                                    .reportContent(postId).enqueue(new Callback<ResponseBody>() {
                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                    try {
                                        // Any exception from reading the body or building
                                        // ServerResponse goes to the error toast instead of the
                                        // reload.
                                        new ServerResponse(response.body().string());

                                        // populateProfile repeats the whole screen setup,
                                        // including the follow check and loadWall.
                                        populateProfile();

                                    } catch (Exception e) {
                                        App.showToast("Error, " + e.getMessage());
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                    App.showToast("Error " + t.getMessage());
                                }
                            });

                        }
                    });


        }
    }

    @Override
    public void onEmailClick(String emailVal) {
        LinkActions.sendEmail(emailVal, getContext());
    }

    @Override
    public void onEditPost(int postId) {
        // Linear search by postId; the first match opens the editor with that post's raw JSON
        // under request code 11, and no match does nothing.
        if (postId > 0 && posts.size() > 0) {
            for (int i = 0; i < posts.size(); i++) {
                if (posts.get(i).postId == postId) {
                    CreatePostActivity_.createFragmentBuilder(this).postJson(posts.get(i).rawJson).startForResult(11);
                    break;
                }
            }
        }
    }

    @Override
    public void onDeletePost(int postId) {
        // Unlike onReportPost, the id is not checked here; the server call starts only when the
        // user presses Delete.
        App.showPositiveDialog(getActivity(),
                "Delete Post", "Are you sure you want to delete the post?", "Delete", "Cancel", new App.PositiveClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        // Indeterminate progress dialog; both callbacks dismiss it before doing
                        // anything else.
                        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", "Please wait", true);

                        RetrofitFactory.createIfV2Api(EngagementApiClient.class)
                                .deletePost(postId).enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();

                                try {
                                    // The response code is not inspected, so any reply triggers a
                                    // reload.
                                    loadWall();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();
                            }
                        });
                    }
                });
    }

    /**
     * Set from the "showCreatePost" argument; onActivityCreated uses it to decide whether the
     * options menu, and so create_post, appears.
     */
    boolean showCreatePost = false;

    void openCreatePost() {
        // Request code 11 is shared with editing, so onActivityResult reloads after either screen
        // returns RESULT_OK.
        CreatePostActivity_.createFragmentBuilder(this).startForResult(11);
    }

    @Override
    public void onPhoneClick(String phoneVal) {
        CallHelper.dialNumber(getContext(), phoneVal, "Profile Page");
    }

    /**
     * Tag taps and other link taps are accepted and ignored.
     */
    @Override
    public void onTagClick(int tagId) {
    }

    @Override
    public void onOtherClick(String urlVal) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreate, so this value replaces the true set by WallFragment's init_; with
        // the default false, no options menu is shown.
        setHasOptionsMenu(showCreatePost);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 11 with RESULT_OK reloads; a cancel or any other code leaves the wall
        // as it is.
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            loadWall();
        }
    }

    @Override
    public void onExtensionClick(String extension) {
        CallHelper.dialNumber(getContext(), extension, "Profile Page");
    }

    void followUser2() {
        // A physicianId of 0 or less, as when the argument is absent, sends no request.
        if (physicianId <= 0) return;

        RetrofitFactory.createIfV2Api(EngagementApiClient.class)
                .followUser(physicianId)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // The body is not read, so any HTTP reply swaps the buttons once the
                        // teardown check passes.
                        if (isRemoving() || isDetached() || getActivity() == null)
                            return;

                        followButton.setVisibility(View.GONE);
                        unfollowButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable th) {
                        // Uses the application context so the toast can show even if the fragment
                        // has left its activity.
                        App.showErrorToast("Error: " + th.getLocalizedMessage(), App.getAppContext());
                    }
                });
    }

    void unfollowUser3() {
        // Besides needing a positive physicianId, unfollowing waits until the wall has loaded once
        // and set adapter.
        if (adapter == null || physicianId <= 0) return;

        RetrofitFactory.createIfV2Api(EngagementApiClient.class)
                .unfollowUser(physicianId)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (isRemoving() || isDetached() || getActivity() == null)
                            return;
                        followButton.setVisibility(View.VISIBLE);
                        unfollowButton.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable th) {
                        App.showErrorToast("Error: " + th.getLocalizedMessage(), App.getAppContext());
                    }
                });

    }

    @Override
    public void onUrlClick(String urlVal) {
        // Opens the link in a Custom Tab tinted with the primary color; enableUrlBarHiding lets
        // its address bar hide on scroll.
        androidx.browser.customtabs.CustomTabsIntent.Builder builder = new androidx.browser.customtabs.CustomTabsIntent.Builder();
        builder.setToolbarColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.primary));
        builder.enableUrlBarHiding();
        androidx.browser.customtabs.CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(getContext(), Uri.parse(urlVal));
    }

    void populateProfile() {

        // A new layout manager and refresh listener are set on each call, so a rerun from
        // onReportPost replaces the earlier ones.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        feedList.setLayoutManager(layoutManager);

        swipeRefresh.setColorSchemeResources(R.color.refresh_orange,
                R.color.refresh_green,
                R.color.primary);


        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadWall();
            }
        });


        try {
            // queryForId returns null when no row has this id; that case and a SQLException both
            // show the same toast and stop, leaving the wall unloaded.
            physician = App.getDatabaseHelper().getPhysicianDao().queryForId(physicianId);

            if (physician == null) {
                App.showErrorToast("Error showing wall", getContext());
                return;
            }
        } catch (SQLException e) {
            App.showErrorToast("Error showing wall", getContext());
            return;
        }

        // On the user's own wall, the follow controls are hidden and the server check is skipped.
        if (physician.id == App.getUserId(App.getAppContext())) {
            buttonHolder.setVisibility(View.GONE);
        } else {
            loadFollowState();
        }

        nameText.setText(physician.toString());

        Physician.Presence presence = physician.getPresence();
        String status = physician.mood;
        // The mood shows only when it is non-empty and the "showMoodMessage" preference (true by
        // default) is on; with the preference off, the view's visibility is left as it was.
        if (status != null && status.length() > 0) {
            boolean showMessageVal = App.getBooleanPref("showMoodMessage", true, App.getAppContext());
            if (showMessageVal) {
                statusMessage.setVisibility(View.VISIBLE);
                statusMessage.setText(physician.mood);
            }
        } else {
            statusMessage.setVisibility(View.GONE);
        }

        // Order of precedence: covering physician, then do-not-disturb, then unavailable,
        // otherwise hidden; a covering id above 0 with no covering physician loaded still shows
        // the message with an empty name.
        if (physician.covering_physician_id > 0) {
            presenceText.setVisibility(View.VISIBLE);
            final String coveringPhysicianName = physician.getCoveringPhysician() != null ? physician.getCoveringPhysician().toString() : "";
            presenceText.setText(getString(R.string.covered_alert_message, coveringPhysicianName));
        } else if (presence.status.equals(getResources().getString(R.string.presence_dnd))
                || physician.getPresenceOrDefault().status.equals(App.presenceDnd)) {
            presenceText.setVisibility(View.VISIBLE);
            // The do-not-disturb text is filled in only when both interval ends exist.
            if (physician.getDndIntervalStart() != null && physician.getDndIntervalEnd() != null) {
                presenceText.setText(String.format(getString(R.string.dnd_text), physician.getDndIntervalStart(), physician.getDndIntervalEnd()));
            }
        } else if (physician.getPresence().status.equals(App.presenceUnavailable)) {
            presenceText.setText(getString(R.string.unavailable_text));
        } else {
            presenceText.setVisibility(View.GONE);
        }
        // Linkify runs after the mood text is set, so taps on links in it reach this fragment's
        // LinkClickListener methods such as onUrlClick and onPhoneClick.
        TextLinkifier.linkify(statusMessage, this);

        presenceIndicator.setImageBitmap(physician.getPresence().bitmap);
        // Universal Image Loader loads the full image into profileImage, using the selfie
        // placeholder options.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(physician.getFullImageUrl(), profileImage, ImageOptions.selfiePlaceholderOptions());

        // The wall loads last, after the header is filled in.
        loadWall();
    }
}
