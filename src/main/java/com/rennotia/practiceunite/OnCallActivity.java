/*
 * Shows the on-call screen, where a bottom bar switches between a categories list and a schedules
 * fragment in one container. setupTabs creates both fragments up front. Each is added under a
 * fixed tag the first time its tab is chosen, and afterwards it is only shown or hidden, so its
 * state survives tab switches. selectedTab remembers the visible position so the next selection
 * can hide it.
 */
package com.rennotia.practiceunite;

import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.rennotia.practiceunite.fragments.OnCallCategoriesFragment;
import com.rennotia.practiceunite.fragments.OnCallCategoryListFragment;
import com.rennotia.practiceunite.fragments.OnCallSchedulesInjectedFragment;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;

import java.util.ArrayList;
import java.util.List;

public class OnCallActivity extends PracticeUniteActivity {

	Toolbar toolbar;
	TextView pageTitleText;
	BottomBar bottomBar;

	private List<Fragment> fragments = new ArrayList<>();
	/**
	 * Stays -1 until the first tab selection, so that selection has nothing to hide.
	 */
	private int selectedTab = -1;

	@Override public boolean onOptionsItemSelected(MenuItem i) {
		if (i.getItemId() == android.R.id.home) {
			// Home acts as Back, and the item is still passed on to the superclass.
			onBackPressed();
		}
		;
		return (super.onOptionsItemSelected(i));
	}

	@Override public void onStart() {
		super.onStart();
	}

	void setupTabs() {
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		pageTitleText.setText("On Call");
		OnCallCategoriesFragment currentOnCall = OnCallCategoryListFragment.newBuilder().build();
		fragments.add(currentOnCall);
		fragments.add(OnCallSchedulesInjectedFragment.builder().build());

		bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
			@Override public void onTabSelected(int tabId) {
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();

				// The previously selected tab's fragment is hidden
				if (selectedTab >= 0) {
					// Position 0 maps to the current on-call tag and any other position to the my
					// on-call tag. The fragment found by tag is preferred, and the list entry is
					// the fallback when none is found.
					Fragment previous = fm.findFragmentByTag(selectedTab == 0 ? "current_oncall_fragment" : "my_oncall_fragment");
					transaction.hide(previous != null ? previous : fragments.get(selectedTab));
				}

				// Stored as the bar position so it can index fragments, whose order is categories
				// first, then schedules.
				selectedTab = bottomBar.findPositionForTabWithId(tabId);

				if (tabId == R.id.tab_current_oncall) {

					if (fm.findFragmentByTag("current_oncall_fragment") != null) {
						transaction.show(fm.findFragmentByTag("current_oncall_fragment"));
					} else {
						transaction.add(R.id.fragment_container, fragments.get(0),
								"current_oncall_fragment");
					}
				} else if (tabId == R.id.tab_my_oncall) {

					if (fm.findFragmentByTag("my_oncall_fragment") != null) {
						transaction.show(fm.findFragmentByTag("my_oncall_fragment"));
					} else {
						transaction.add(R.id.fragment_container, fragments.get(1),
								"my_oncall_fragment");
					}
				}

				transaction.commit();
			}
		});
	}
}
