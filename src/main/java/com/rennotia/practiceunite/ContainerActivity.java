/*
 * Shows a board feed fragment for contentId on this screen, with the given title and an up arrow,
 * or closes at once when no positive id was supplied.
 */
package com.rennotia.practiceunite;

import android.text.TextUtils;

import com.rennotia.practiceunite.fragments.BoardFeedFragment;

public class ContainerActivity extends PracticeUniteActivity {

  boolean addToStack = true;

  int contentId;
  String title;

  protected void closeScreen() {
    finish();
  }

  void showContentFragment() {
    // Zero or negative means there is no board, so contentId 0 finishes without adding a fragment.
    if (contentId <= 0) {
      finish();
      return;
    }
    if (!TextUtils.isEmpty(title)) {
      setTitle(title);
    }
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    // replace swaps out any feed already in the container instead of stacking a second one;
    // addToStack is passed on as the new-posts flag.
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.fragment_container, BoardFeedFragment.newInstance()
                                                           .setBoardId(contentId)
                                                           .setNewPostsAllowed(addToStack)
                                                           .build()).commit();
  }
  
}
