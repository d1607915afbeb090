/*
 * Shows the signed-in user's following or followers list and lets the user follow or unfollow
 * people from it. setupViews configures the list and pull-to-refresh and calls loadFollowList,
 * which picks the endpoint by mode and passes the JSON reply to populateList. populateList matches
 * each entry against the local Physician store, and the ids not found locally are fetched in one
 * batch by fetchUsersByIds before the adapter is built. items and followingByUserId are shared
 * between these two loading steps, and the follow callbacks update items and the adapter in place.
 */
package com.rennotia.practiceunite.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.adapter.UserListAdapter;
import com.rennotia.practiceunite.adapter.UserListAdapter.ListMode;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.EngagementApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.views.PhysicianSelection;

import okhttp3.ResponseBody;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FollowListFragment extends Fragment implements UserListAdapter.UserActionListener {
    /**
     * Follow flag keyed by the user id as a string, such as "12". populateList fills it for users
     * missing from the local store, and isFollowing reads it back once their records are
     * downloaded.
     */
    private Map<String, Boolean> followingByUserId = new HashMap<>();
    /**
     * Chooses which endpoint loadFollowList calls and how follow and unfollow replies change the
     * list; FeedFragment2 overwrites it from its "mode" argument.
     */
    ListMode mode = ListMode.FOLLOWING;
    /**
     * These package-visible widget fields are set by FeedFragment2.onViewChanged and cleared in
     * its onDestroyView.
     */
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;
    ViewGroup errorLayout;
    TextView errorText;
    Button retryButton;
    private UserListAdapter adapter;
    /**
     * A new list is made on each populateList run that finds entries. fetchUsersByIds appends to
     * it, and the follow callbacks find rows in it by physician id.
     */
    private List<PhysicianSelection> items;

    private void loadFollowList() {
        // setRefreshing(true) is posted to the view's queue rather than run at once; the
        // completion paths below turn the spinner off directly.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });
        // A mode other than FOLLOWING or FOLLOWERS issues no request.
        if (this.mode == ListMode.FOLLOWING) {
            // The request is for the user id stored in the app context, and the reply body is read
            // as raw text for populateList.
            RetrofitFactory.createIfV2Api(EngagementApiClient.class)
                    .getFollowingForUser(App.getUserId(App.getAppContext()))
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                // A null body or a parse failure is reported and stops the spinner.
                                populateList(response.body().string());
                            } catch (Exception e) {
                                e.printStackTrace();
                                App.showErrorToast("Error: " + e.getLocalizedMessage(), getActivity());
                                swipeRefresh.setRefreshing(false);
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            // On a network failure the error is toasted and the spinner stopped,
                            // without changing whether the list or the error view is visible.
                            App.showErrorToast("Error: " + t.getLocalizedMessage(), getActivity());
                            t.printStackTrace();
                            swipeRefresh.setRefreshing(false);
                        }
                    });
        } else if (this.mode == ListMode.FOLLOWERS) {
            RetrofitFactory.createIfV2Api(EngagementApiClient.class)
                    .getFollowersForUser(App.getUserId(App.getAppContext()))
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                // Same handling as the FOLLOWING branch; only the endpoint
                                // differs.
                                populateList(response.body().string());
                            } catch (Exception e) {
                                e.printStackTrace();
                                App.showErrorToast("Error: " + e.getLocalizedMessage(), getActivity());
                                swipeRefresh.setRefreshing(false);
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            App.showErrorToast("Error: " + t.getLocalizedMessage(), getActivity());
                            t.printStackTrace();
                            swipeRefresh.setRefreshing(false);
                        }
                    });
        }
    }

    private void populateList(String response) {
        JSONArray ids;
        try {
            // The reply is read as a JSON array of objects with "id" and "following" fields; any
            // other shape ends in the catch below and is shown as a message.
            ids = new JSONArray(response);
            if (ids.length() == 0) {
                // An empty array shows "No Following" or "No Followers" in the error area, and
                // items keeps its previous contents.
                showMessage("No " + ((mode == ListMode.FOLLOWING) ? "Following" : "Followers"));
                return;
            }
            // Comma-joined ids of users not found locally, for example "12,40" when entries 12 and
            // 40 are missing.
            String ids_string = "";
            items = new ArrayList<>();
            for (int i = 0; i < ids.length(); i++) {
                // An entry without "id" gives 0, which is then looked up like any other id.
                int user_id = ids.getJSONObject(i).optInt("id");
                Physician csi = App.getDatabaseHelper().getPhysicianDao().queryForId(user_id);

                // Missing users are deferred. Their follow flag is saved by id so that
                // fetchUsersByIds can pair it with the record it downloads.
                if (csi == null) {
                    if (ids_string.isEmpty()) {
                        ids_string = String.valueOf(user_id);
                    } else {
                        ids_string = ids_string + "," + user_id;
                    }
                    followingByUserId.put(
                            String.valueOf(user_id),
                            (ids.getJSONObject(i).optString("following", "0").equalsIgnoreCase("1") ? true : false)
                    );
                } else {
                    // Users found locally are added at once. "following" counts as true only when
                    // it equals "1", ignoring case, and a missing field defaults to "0", which is
                    // false.
                    items.add(new PhysicianSelection(
                            csi,
                            ids.getJSONObject(i).optString("following", "0").equalsIgnoreCase("1") ? true : false)
                    );
                }
            }
            // When every entry was found locally the list is shown now. Otherwise display waits
            // for the batch fetch, which appends the downloaded users after the local ones.
            if (ids_string.isEmpty()) {
                adapter = new UserListAdapter(getActivity(), items, mode, this);
                recyclerView.setAdapter(adapter);
                showList();
                swipeRefresh.setRefreshing(false);
            } else {
                fetchUsersByIds(ids_string);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showMessage("Error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Swaps the list for the error area: the retry button is hidden, the text is shown and the
     * spinner stopped. Nothing happens while the fragment is being removed or has no activity.
     */
    private void showMessage(String text) {
        if (this.isRemoving() || getActivity() == null) {
            return;
        }
        this.errorLayout.setVisibility(View.VISIBLE);
        this.recyclerView.setVisibility(View.GONE);
        this.retryButton.setVisibility(View.GONE);
        this.errorText.setVisibility(View.VISIBLE);
        swipeRefresh.setRefreshing(false);
        this.errorText.setText(text);
    }

    /**
     * Returns the flag that populateList saved for a user id string such as "12".
     */
    private boolean isFollowing(String user_id) {
        if (followingByUserId != null) {
            return followingByUserId.get(user_id);
        } else {
            return false;
        }
    }

    private void fetchUsersByIds(String ids_string) {
        // All deferred ids go out in one request as a bracketed list, for example "[12,40]",
        // through ApiClient rather than EngagementApiClient.
        RetrofitFactory.createApi(ApiClient.class)
                .getUsersWithIds("[" + ids_string + "]")
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response != null) {
                            try {
                                String result = response.body().string();
                                // Users are read from the "response" array of the returned object.
                                // Each one becomes a Physician and is paired with the follow flag
                                // saved for its id.
                                JSONArray results = new JSONObject(result).optJSONArray("response");
                                for (int j = 0; j < results.length(); ++j) {
                                    Physician user = new Physician(results.getJSONObject(j));
                                    items.add(new PhysicianSelection(user, isFollowing(user.id + "")));
                                }
                                // A new adapter is built rather than the old one updated, so it
                                // shows the local and the fetched items together.
                                adapter = new UserListAdapter(getActivity(), items, mode, FollowListFragment.this);
                                recyclerView.setAdapter(adapter);
                                showList();
                                swipeRefresh.setRefreshing(false);
                            } catch (Exception e) {
                                // On a parse failure the error is toasted with the application
                                // context, and the list is still shown with the items added so
                                // far.
                                App.showErrorToast("Error: " + e.getLocalizedMessage(), App.getAppContext());
                                showItems();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        App.showErrorToast("Error: " + t.getLocalizedMessage(), App.getAppContext());
                        // A failed batch request still shows the users that were found locally.
                        showItems();
                    }
                });
    }

    /**
     * The opposite of showMessage's visibility switch; stopping the spinner is left to the caller.
     */
    private void showList() {
        errorLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Shared fallback for fetchUsersByIds: builds a new adapter over items, shows the list and
     * stops the spinner.
     */
    private void showItems() {
        adapter = new UserListAdapter(getActivity(), items, mode, this);
        recyclerView.setAdapter(adapter);
        showList();
        swipeRefresh.setRefreshing(false);
    }

    void setupViews() {
        // The fragment must be attached and recyclerView and swipeRefresh bound, because
        // getActivity supplies the context for the colour and the layout manager.
        recyclerView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull reloads the whole list from the server, rebuilding items and the
                // adapter.
                loadFollowList();
            }
        });
        // The first load starts as soon as the views are set up.
        loadFollowList();
    }

    @Override
    public void unfollowUser2(final int user_id) {
        // Ignored until a list has been shown, meaning the adapter is set, and for ids of 0 or
        // below.
        if (adapter != null && user_id > 0) {
            RetrofitFactory.createIfV2Api(EngagementApiClient.class).unfollowUser(user_id).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                    // A non-2xx reply only toasts its status code, and the list is left unchanged.
                    if (!response.isSuccessful()) {
                        App.showErrorToast("Error: " + response.code(), App.getAppContext());
                        return;
                    }
                    for (int i = 0; i < items.size(); i++) {
                        PhysicianSelection user_item = items.get(i);
                        if (user_item.getPhysician() != null && user_item.getPhysician().id == user_id) {
                            // In the followers list the row stays and its selected flag is
                            // cleared; in the following list the row is removed through the
                            // adapter. Only the first matching row is changed.
                            if (mode == ListMode.FOLLOWERS) {
                                user_item.setSelected(false);
                                items.set(i, user_item);
                                adapter.updateItem(user_item, i);
                            } else {
                                adapter.removeItem(i);
                            }
                            break;
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    App.showErrorToast("Error: " + t.getLocalizedMessage(), App.getAppContext());
                }
            });
        }
    }

    @Override
    public void followUser(final int user_id) {
        if (adapter != null && user_id > 0) {
            RetrofitFactory.createIfV2Api(EngagementApiClient.class).followUser(user_id).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                    if (!response.isSuccessful()) {
                        App.showErrorToast("Error: " + response.code(), App.getAppContext());
                        return;
                    }
                    // Only the followers list changes after a follow, and every row for that user
                    // is marked selected; the following list is left as it is.
                    if (mode == ListMode.FOLLOWERS) {
                        for (int i = 0; i < items.size(); i++) {
                            PhysicianSelection user_item = items.get(i);
                            if (user_item.getPhysician() != null && user_item.getPhysician().id == user_id) {
                                user_item.setSelected(true);
                                items.set(i, user_item);
                                adapter.updateItem(user_item, i);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    App.showErrorToast("Error: " + t.getLocalizedMessage(), App.getAppContext());
                }
            });
        }
    }
}
