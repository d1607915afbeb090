package com.rennotia.practiceunite;

import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rennotia.practiceunite.fragments.OnCallCategoriesFragment;
import com.rennotia.practiceunite.fragments.OnCallCategoryListFragment;
import com.rennotia.practiceunite.fragments.OnCallSchedulesInjectedFragment;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;

import java.util.ArrayList;
import java.util.List;

public class OnCallActivity extends BaseActivity {

	Toolbar toolbar;
	TextView pageTitleText;
	BottomBar bottomBar;

	/**
	 * Index 0 is the current on-call list and index 1 is my on-call schedules. Tab positions index
	 * into this list, so both orders must match.
	 */
	private List<a.l.a.d_2> fragments = new ArrayList<>();
	/**
	 * Stays -1 until the first selection, so nothing is hidden then.
	 */
	private int selectedTab = -1;

	/**
	 * The home arrow goes back, and the event is still passed to super.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem i) {
		if (i.getItemId() == android.R.id.home) {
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
			getSupportActionBar().u(false);
			getSupportActionBar().t(true);
		}

		pageTitleText.setText("On Call");
		OnCallCategoriesFragment currentOnCall = OnCallCategoryListFragment.newBuilder().a();
		fragments.add(currentOnCall);
		fragments.add(OnCallSchedulesInjectedFragment.builder().a());

		bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
			@Override public void onTabSelected(int tabId) {
				a.l.a.i_2 fm = getSupportFragmentManager();
				a.l.a.o transaction = fm.a();

				// The previously selected tab's fragment is hidden
				if (selectedTab >= 0) {
					transaction.j(fragments.get(selectedTab));
				}

				// The bottom bar position is used as the index into fragments.
				selectedTab = bottomBar.findPositionForTabWithId(tabId);

				// Each tab's fragment is tied to its tag, "current_oncall_fragment" or
				// "my_oncall_fragment". The lookup by that tag decides between the two branches.
				if (tabId == R.id.tab_current_oncall) {

					if (fm.c("current_oncall_fragment") != null) {
						transaction.n(fm.c("current_oncall_fragment"));
					} else {
						transaction.c(R.id.fragment_container, fragments.get(0),
								"current_oncall_fragment");
					}
				} else if (tabId == R.id.tab_my_oncall) {

					if (fm.c("my_oncall_fragment") != null) {
						transaction.n(fm.c("my_oncall_fragment"));
					} else {
						transaction.c(R.id.fragment_container, fragments.get(1),
								"my_oncall_fragment");
					}
				}

				transaction.f();
			}
		});
	}
}
