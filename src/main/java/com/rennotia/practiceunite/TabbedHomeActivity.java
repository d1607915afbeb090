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

/**
 * Home screen with four bottom-bar tabs, each showing one fragment.
 */
public class TabbedHomeActivity extends PracticeUniteActivity {
    ViewGroup container;
    BottomBar bottomBar;
    SparseArray<a.l.a.d_2> fragments = new SparseArray<>();

    protected void closeScreen() {
        finish();
    }

    void setupTabs() {
        if (d0() != null) {
            d0().t(true);
        }

        // Fragments are keyed by tab id and built once. SparseArray keeps keys sorted, so index
        // order follows id values, not the order of these puts.
        fragments.put(R.id.tab_wall, WallFragment.builder().userId(App.getUserId(this)).myWall(true).build());
        fragments.put(R.id.tab_feed, BoardFeedFragment.newInstance().build());
        fragments.put(R.id.tab_followers, FeedFragment2.builder().listMode(UserListAdapter.ListMode.FOLLOWERS).build());
        fragments.put(R.id.tab_following, FeedFragment2.builder().listMode(UserListAdapter.ListMode.FOLLOWING).build());

        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(int idx) {
                // Each tab has its own tag, and that tag decides whether the prebuilt fragment is
                // placed in fragment_container or the one already registered under the tag is
                // used. Reusing a tag across tabs would mix their fragments.
                switch (idx) {
                    case R.id.tab_wall:
                        if (Q().c("wall_fragment") != null) {
                            Q().a().n(Q().c("wall_fragment")).f();
                        } else {
                            Q().a().c(R.id.fragment_container, fragments.get(idx), "wall_fragment").f();
                        }
                        setTitle("My Wall");
                        break;
                    case R.id.tab_feed:
                        if (Q().c("feed_fragment") != null) {
                            Q().a().n(Q().c("feed_fragment")).f();
                        } else {
                            Q().a().c(R.id.fragment_container, fragments.get(idx), "feed_fragment").f();
                        }
                        setTitle("Feed");
                        break;
                    case R.id.tab_followers:
                        if (Q().c("followers_fragment") != null) {
                            Q().a().n(Q().c("followers_fragment")).f();
                        } else {
                            Q().a().c(R.id.fragment_container, fragments.get(idx), "followers_fragment").f();
                        }

                        setTitle("Followers");
                        break;
                    case R.id.tab_following:

                        if (Q().c("following_fragment") != null) {
                            Q().a().n(Q().c("following_fragment")).f();
                        } else {
                            Q().a().c(R.id.fragment_container, fragments.get(idx), "following_fragment").f();
                        }
                        setTitle("Following");
                        break;
                }

                // hide every fragment except the one of the selected tab
                for (int i = 0; i < fragments.size(); i++) {
                    if (i != fragments.indexOfKey(idx) && fragments.valueAt(i).isVisible()) {
                        Q().a().j(fragments.valueAt(i)).f();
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
