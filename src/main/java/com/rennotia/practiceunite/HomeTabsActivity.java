/*
 * Shows the secure-text home screen as bottom-bar tabs, each backed by a fragment that is kept and
 * shown or hidden rather than replaced. setupTabs builds the fragment list in tab order (recents
 * and contacts, plus groups and patients outside guest mode). It picks the tab layout from whether
 * a Patients hospital component exists and a preference allows patient chat, then installs the tab
 * listener. Each selection hides every tagged tab fragment, then shows the chosen one or adds it
 * from tabFragments the first time, and updates the title.
 */
package com.rennotia.practiceunite;

import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.rennotia.practiceunite.fragments.GroupsFragment;
import com.rennotia.practiceunite.fragments.PhysiciansListFragment2;
import com.rennotia.practiceunite.fragments.RecentMessagesFragment;
import com.rennotia.practiceunite.fragments.RecentMessagesFragment2;
import com.rennotia.practiceunite.fragments.SecureTextFragment;
import com.rennotia.practiceunite.misc.App;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class HomeTabsActivity extends PracticeUniteActivity {

    @ViewById
    Toolbar toolbar;

    @ViewById
    TextView titleView;

    @ViewById
    BottomBar bottomBar;

    /**
     * Comes from the launching intent; guest mode builds only two tab fragments.
     */
    @Extra
    boolean guestMode = false;

    /**
     * -1 means no tab has been selected yet.
     */
    private int currentTabIndex = -1;
    /**
     * Positions 0 to 3 hold recents, contacts, groups and patients, and the tab listener reads
     * these fixed positions.
     */
    private List<Fragment> tabFragments = new ArrayList<Fragment>();

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The up arrow acts like back, and the call still falls through to the superclass.
		switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;

        }

		return super.onOptionsItemSelected(item);
	}

    @AfterViews
    void setupTabs() {

        // The toolbar's built-in title is turned off because titleView shows the title instead.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        titleView.setText("Secure Text");

        PhysiciansListFragment2 physiciansFragment =
                SecureTextFragment.newBuilder()
                        .guestMode(guestMode)
                        .mode(1)
                        .build();
        RecentMessagesFragment recentsFragment = RecentMessagesFragment2.builder()
                .guestMode(guestMode).build();
        GroupsFragment groupsFragment = new GroupsFragment();

        tabFragments.add(recentsFragment);
        tabFragments.add(physiciansFragment);

        if (!guestMode) {
            tabFragments.add(groupsFragment);

            RecentMessagesFragment patientsFragment = RecentMessagesFragment2.builder()
                    .guestMode(guestMode)
                    .patientMode(true)
                    .build();
            tabFragments.add(patientsFragment);
        }

        try {

            // The layout with a patients tab is used only when at least one Patients component is
            // stored and the allow_patient_centric_chat preference is true; a query error falls
            // back to the layout without patients.
            if (getDatabaseHelper().getHospitalComponentDao().queryBuilder().
                    where().eq("type", "Patients").query().size() > 0
                    && App.getBooleanPref("allow_patient_centric_chat", false, this))
                bottomBar.setItems(R.xml.bottom_tabs_default);
            else
                bottomBar.setItems(R.xml.bottom_tabs_no_pats);

        } catch (SQLException e) {

            App.reportError(getClass().getName(), e, "Error determining patient component config");
            bottomBar.setItems(R.xml.bottom_tabs_no_pats);
        }

        // In guest mode only the recents and contacts fragments exist, so the tabs past them are hidden.
        for (int i = tabFragments.size(); i < bottomBar.getTabCount(); i++)
            bottomBar.getTabAtPosition(i).setVisibility(View.GONE);

        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {

            @Override
            public void onTabSelected(@IdRes int tabId) {

                final FragmentManager fm = getSupportFragmentManager();
                final FragmentTransaction ft = fm.beginTransaction();

                // hide every tab fragment held by the manager, including restored ones
                for (String tag : new String[]{"recent_fragment", "contacts_fragment",
                        "groups_fragment", "patient_fragment"}) {
                    Fragment shown = fm.findFragmentByTag(tag);
                    if (shown != null)
                        ft.hide(shown);
                }

                // The position of the newly selected tab is stored.
                currentTabIndex = bottomBar.findPositionForTabWithId(tabId);

                // Each case looks up its fragment by tag: one the manager already holds, including
                // after recreation, is shown, otherwise the prebuilt one is added under that tag,
                // so a tab fragment is added only once per manager.
                switch (tabId) {

                    case R.id.tab_recents:

                        titleView.setText("Recents");

                        if (fm.findFragmentByTag("recent_fragment") != null)
                            ft.show(fm.findFragmentByTag("recent_fragment"));
                        else
                            ft.add(R.id.fragment_container, tabFragments.get(0),
                                    "recent_fragment");
                        break;
                    case R.id.tab_contacts:

                        titleView.setText("Contacts");

                        if (fm.findFragmentByTag("contacts_fragment") != null)
                            ft.show(fm.findFragmentByTag("contacts_fragment"));
                        else
                            ft.add(R.id.fragment_container, tabFragments.get(1),
                                    "contacts_fragment");
                        break;
                    case R.id.tab_groups:

                        titleView.setText("Group Chats");

                        if (fm.findFragmentByTag("groups_fragment") != null)
                            ft.show(fm.findFragmentByTag("groups_fragment"));
                        else
                            ft.add(R.id.fragment_container, tabFragments.get(2), "groups_fragment");
                        break;

                    case R.id.tab_patients:

                        titleView.setText("Patients");

                        if (fm.findFragmentByTag("patient_fragment") != null)
                            ft.show(fm.findFragmentByTag("patient_fragment"));
                        else
                            ft.add(R.id.fragment_container, tabFragments.get(3), "patient_fragment");


                        break;

                }

                // The hides and the show or add are applied together in a single commit.
                ft.commit();

            }

        });

    }

}
