/*
 * Hosts four bottom-bar tabs, each backed by one fragment that setupTabs builds up front and
 * stores in fragments keyed by tab id. Selecting a tab either shows the fragment already
 * registered under that tab's tag or adds it to the container on first use, sets the title, then
 * hides every other stored fragment that is visible. Fragments are added on first selection and
 * afterwards only hidden and shown, so none are removed when switching tabs.
 */
package com.rennotia.practiceunite;

import android.content.Intent;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.rennotia.practiceunite.adapter.UserListAdapter;
import com.rennotia.practiceunite.fragments.FeedFragment2;
import com.rennotia.practiceunite.fragments.BoardFeedFragment;
import com.rennotia.practiceunite.fragments.WallFragment;
import com.rennotia.practiceunite.misc.App;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;
import androidx.fragment.app.Fragment;

public class TabbedHomeActivity extends PracticeUniteActivity {
    ViewGroup container;
    BottomBar bottomBar;
    /**
     * Keyed by tab menu id; setupTabs must fill it before any tab is selected, since selection
     * takes the fragment to add from here.
     */
    SparseArray<Fragment> fragments = new SparseArray<>();

    protected void closeScreen() {
        finish();
    }

    void setupTabs() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The wall is built for the current user id with the create-post option turned on.
        fragments.put(R.id.tab_wall, WallFragment.builder().physicianId(App.getUserId(this)).showCreatePost(true).build());
        fragments.put(R.id.tab_feed, BoardFeedFragment.newInstance().build());
        fragments.put(R.id.tab_followers, FeedFragment2.builder().withMode(UserListAdapter.ListMode.FOLLOWERS).build());
        fragments.put(R.id.tab_following, FeedFragment2.builder().withMode(UserListAdapter.ListMode.FOLLOWING).build());

        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(int idx) {
                switch (idx) {
                    case R.id.tab_wall:
                        // Looking up by tag first keeps the same fragment from being added twice;
                        // the tag is only set by the add in the else branch.
                        if (getSupportFragmentManager().findFragmentByTag("wall_fragment") != null) {
                            getSupportFragmentManager().beginTransaction().show(getSupportFragmentManager().findFragmentByTag("wall_fragment")).commit();
                        } else {
                            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragments.get(idx), "wall_fragment").commit();
                        }
                        setTitle("My Wall");
                        break;
                    case R.id.tab_feed:
                        if (getSupportFragmentManager().findFragmentByTag("feed_fragment") != null) {
                            getSupportFragmentManager().beginTransaction().show(getSupportFragmentManager().findFragmentByTag("feed_fragment")).commit();
                        } else {
                            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragments.get(idx), "feed_fragment").commit();
                        }
                        setTitle("Feed");
                        break;
                    case R.id.tab_followers:
                        if (getSupportFragmentManager().findFragmentByTag("followers_fragment") != null) {
                            getSupportFragmentManager().beginTransaction().show(getSupportFragmentManager().findFragmentByTag("followers_fragment")).commit();
                        } else {
                            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragments.get(idx), "followers_fragment").commit();
                        }

                        setTitle("Followers");
                        break;
                    case R.id.tab_following:

                        if (getSupportFragmentManager().findFragmentByTag("following_fragment") != null) {
                            getSupportFragmentManager().beginTransaction().show(getSupportFragmentManager().findFragmentByTag("following_fragment")).commit();
                        } else {
                            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragments.get(idx), "following_fragment").commit();
                        }
                        setTitle("Following");
                        break;
                }

                // hide every fragment except the one of the selected tab
                for (int i = 0; i < fragments.size(); i++) {
                    // indexOfKey turns the selected tab id into the array position to skip, and
                    // isVisible is false for fragments not yet added or already hidden, so only
                    // fragments currently on screen get a hide transaction.
                    if (i != fragments.indexOfKey(idx) && fragments.valueAt(i).isVisible()) {
                        getSupportFragmentManager().beginTransaction().hide(fragments.valueAt(i)).commit();
                    }
                }
            }
        });


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }
}
