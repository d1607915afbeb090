/*
 * Binds the wall screen's views and fragment arguments onto WallFragmentBase, and wires up its
 * options menu and follow buttons. During onCreate it swaps in its own view-change notifier,
 * registers itself, reads "physicianId" and "showCreatePost" from the arguments, and then restores
 * the previous notifier. Once the view exists, onViewCreated fires onViewChanged, which looks up
 * each view by id, attaches the button clicks and calls populateProfile to start loading.
 * onDestroyView nulls the content view and every bound view, and WallFragmentBuilder creates
 * instances with their arguments set.
 */
package com.rennotia.practiceunite.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rennotia.practiceunite.R;

import java.util.HashMap;
import java.util.Map;

public final class WallFragment extends WallFragmentBase
        implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener {

    /**
     * Root view returned from onCreateView; internalFindViewById searches only inside it and
     * returns null after onDestroyView clears it.
     */
    private View contentView_;

    /**
     * Collects this fragment's registration while onCreate has it installed, and later tells the
     * fragment that its view is ready.
     */
    private final org.androidannotations.api.view.OnViewChangedNotifier onViewChangedNotifier_ =
            new org.androidannotations.api.view.OnViewChangedNotifier();

    private final Map<Class<?>, Object> beanInstances = new HashMap<>();

    /**
     * Set physicianId and showCreatePost on the builder before build(), because readArguments_
     * only sees what went into the arguments.
     */
    public static WallFragmentBuilder builder() {
        return new WallFragmentBuilder();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // A view from the superclass is used if there is one; only when it returns null is
        // fragment_wall inflated, without attaching it to container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_wall, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this the view fields are null, so code running later must check them, as the catch
        // in handleWallResponse does with swipeRefresh.
        contentView_ = null;
        feedList = null;
        swipeRefresh = null;
        followersCount = null;
        followingCount = null;
        errorText = null;
        userWallHeader = null;
        buttonHolder = null;
        unfollowButton = null;
        followButton = null;
        profileImage = null;
        presenceIndicator = null;
        nameText = null;
        statusMessage = null;
        presenceText = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super so the view is in place; this triggers onViewChanged, which binds the
        // fields and loads the wall.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so the caller's expected type must match the view with that id or
        // a ClassCastException surfaces at the assignment.
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with whichever notifier is current, so this must run inside onCreate's swap
        // for the registration to land on onViewChangedNotifier_.
        org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments_();
        // Turns the menu on here; onActivityCreated in the base later sets it again from
        // showCreatePost.
        setHasOptionsMenu(true);
    }

    private void readArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            // Each key is checked before reading, so an absent argument keeps the field default:
            // physicianId 0 and showCreatePost false; with physicianId 0, followUser2 and
            // unfollowUser3 return at once.
            if (args_.containsKey("physicianId")) {
                physicianId = args_.getInt("physicianId");
            }
            if (args_.containsKey("showCreatePost")) {
                showCreatePost = args_.getBoolean("showCreatePost");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order is swap in this notifier, init, super.onCreate, then restore, so registrations
        // made in between go to onViewChangedNotifier_ and the earlier notifier comes back
        // afterward.
        org.androidannotations.api.view.OnViewChangedNotifier previousNotifier =
                org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // create_post comes from R.menu.fragment_wall; every other item is passed to the
        // superclass, whose result is returned.
        if (item.getItemId() == R.id.create_post) {
            openCreatePost();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu_, MenuInflater inflater_) {
        // Inflated before super, so the menu already holds the wall items when the superclass sees
        // it.
        inflater_.inflate(R.menu.fragment_wall, menu_);
        super.onCreateOptionsMenu(menu_, inflater_);
    }

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews finder) {
        // A lookup gives null if the layout lacks that id; populateProfile uses feedList,
        // swipeRefresh and the header views without checks, so the layout must provide them.
        feedList = ((RecyclerView) finder.internalFindViewById(R.id.feed_list));
        swipeRefresh = ((SwipeRefreshLayout) finder.internalFindViewById(R.id.swipe_refresh_layout));
        followersCount = ((TextView) finder.internalFindViewById(R.id.followers_count));
        followingCount = ((TextView) finder.internalFindViewById(R.id.following_count));
        errorText = ((TextView) finder.internalFindViewById(R.id.error_text));
        userWallHeader = ((ViewGroup) finder.internalFindViewById(R.id.user_wall_header));
        buttonHolder = ((ViewGroup) finder.internalFindViewById(R.id.button_holder));
        unfollowButton = ((TextView) finder.internalFindViewById(R.id.unfollow_button));
        followButton = ((TextView) finder.internalFindViewById(R.id.follow_button));
        profileImage = ((ImageView) finder.internalFindViewById(R.id.profile_image));
        presenceIndicator = ((ImageView) finder.internalFindViewById(R.id.physician_presence_indicator));
        nameText = ((TextView) finder.internalFindViewById(R.id.name_text_view));
        statusMessage = ((TextView) finder.internalFindViewById(R.id.status_message));
        presenceText = ((TextView) finder.internalFindViewById(R.id.presence_text));
        // These null checks let a layout without the follow buttons bind without a crash.
        if (followButton != null) {
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WallFragment.this.followUser2();
                }
            });
        }
        if (unfollowButton != null) {
            unfollowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WallFragment.this.unfollowUser3();
                }
            });
        }
        // Called last so every field is bound before the profile and wall load.
        populateProfile();
    }

    /**
     * Creates WallFragment instances but returns them as WallFragmentBase; args is the Bundle held
     * by FragmentBuilder.
     */
    public static class WallFragmentBuilder extends org.androidannotations.api.builder.FragmentBuilder<WallFragmentBuilder, WallFragmentBase> {


        public WallFragmentBase build() {
            WallFragment fragment_ = new WallFragment();
            // The builder's arguments become the fragment's arguments, which readArguments_ reads
            // during onCreate.
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Stored under "physicianId", the same key readArguments_ looks for, so the two must stay
         * in step.
         */
        public WallFragmentBuilder physicianId(int physicianId) {
            args.putInt("physicianId", physicianId);
            return this;
        }

        public WallFragmentBuilder showCreatePost(boolean showCreatePost) {
            args.putBoolean("showCreatePost", showCreatePost);
            return this;
        }
    }
}
