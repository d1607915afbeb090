/*
 * Shows consult or referral lists for one subject, either as a single full-screen list or as a
 * bottom-tab layout chosen from the contactsOnly and recentOnly flags and the Consult permission
 * checks. setupContent builds the fragments and fills the tab bar. It also wires tab selection,
 * which adds each fragment to the container on its first visit and only shows or hides it after
 * that. A loader keyed by consultId fetches a count that becomes the badge on the first tab; it
 * restarts on every resume and, while the activity is resumed, after each local "syncCompleted"
 * broadcast. A VIEW intent whose path carries a physician id opens that physician's consult
 * screen, or the login screen when no user is logged in.
 */
package com.rennotia.practiceunite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennotia.practiceunite.fragments.ConsultsListFragment;
import com.rennotia.practiceunite.fragments.PhysiciansListFragment2;
import com.rennotia.practiceunite.fragments.RecentConsultsFragment;
import com.rennotia.practiceunite.fragments.SecureTextFragment;
import com.rennotia.practiceunite.loader.ComponentBadgeLoader;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.model.Consult;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.model.PhysicianOptions;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;
import com.roughike.bottombar.OnTabSelectListener;

import java.util.ArrayList;
import java.util.List;

public class ConsultListActivity extends PracticeUniteActivity implements LoaderManager.LoaderCallbacks<String> {

    Toolbar toolbar;
    TextView titleText;
    BottomBar bottomBar;
    ViewGroup contentContainer;

    /**
     * subject is the toolbar title and every list fragment's title, and it is formatted into the
     * group and my-consults tab titles.
     */
    String subject;
    /**
     * contactsOnly and recentOnly each collapse the screen to one list without tabs; recentOnly is
     * checked first in setupContent, so it wins when both are set.
     */
    boolean contactsOnly = false;
    boolean recentOnly = false;

    /**
     * isReferral selects fragment type 3 and the referral permission checks instead of type 2 and
     * the consult ones, and "Referral" instead of "Consult" as the badge loader's kind.
     */
    boolean isReferral = false;
    /**
     * consultId is both the loader id and the id handed to ComponentBadgeLoader, so every
     * restartLoader call here replaces the same loader.
     */
    int consultId = 0;

    /**
     * Position of the tab whose fragment is currently shown; it stays -1 until the first
     * selection, so that first selection has nothing to hide.
     */
    private int selectedPosition = -1;
    /**
     * Fragments in the order of the tab positions: the selection listener hides
     * fragments.get(selectedPosition) and adds fragments by fixed index, so this order and the tab
     * XML order must agree.
     */
    private List<Fragment> fragments = new ArrayList<>();

    PhysicianOptions filter = new PhysicianOptions();

    boolean resumed = false;

    /**
     * Kept in a field so onResume and onPause pass the same receiver object. On "syncCompleted" it
     * repeats onResume's call only while the response-action check for the current mode holds,
     * Consult.hasReferralResponseActions() in referral mode and Consult.hasConsultResponseActions()
     * otherwise.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(isReferral ? Consult.hasReferralResponseActions() : Consult.hasConsultResponseActions()) {
                LoaderManager.getInstance(ConsultListActivity.this).restartLoader(consultId, null, ConsultListActivity.this);
            }
        }
    };

    // MARK: - URL Handler
    private void handleViewIntent() throws Exception {

        // Only a URI-carrying intent is handled; without data the method returns at once.
        Uri data = getIntent().getData();
        if (data == null) {
            return;
        }

        // The physician id is the third path segment.
        List<String> pathSegments = data.getPathSegments();
        if (App.getBooleanPref("isLoggedIn", false, this)) {

            // Example: a path /x/y/42 yields 42. Fewer than three segments or a non-numeric
            // segment throws, and onCreate catches and prints that.
            int contactId = Integer.parseInt(pathSegments.get(2));

            // An id of 0 is skipped, and an id with no stored Physician row starts nothing.
            if (contactId != 0) {
                Physician contact = getDatabaseHelper().getPhysicianDao().queryForId(contactId);
                if (contact != null) {
                    MDConsultActivity_.intent(this).physicianId(contact.id).start();
                }
            }
        } else {

            // Not logged in: the login screen opens and the physician id from the path is not
            // passed along.
            startActivity(new Intent(ConsultListActivity.this, LoginActivity.class));
        }
    }

    /**
     * Runs after setItems so the tabs of whichever XML was loaded get their titles; ids that are
     * not in the loaded XML are never reached by this loop.
     */
    private void updateTabTitles() {

        for (int i = 0; i < bottomBar.getTabCount(); i++) {

            BottomBarTab tab = bottomBar.getTabAtPosition(i);
            switch (tab.getId()) {

                case R.id.tab_pending:
                    tab.setTitle(getString(R.string.consults_tab_pending));
                    break;

                case R.id.tab_group_consults:
                    tab.setTitle(getString(R.string.consults_tab_group_consults, subject));
                    break;

                case R.id.tab_my_consults:
                    tab.setTitle(getString(R.string.consults_tab_my_consults, subject));
                    break;

                case R.id.tab_consult_contacts:
                case R.id.tab_contacts:
                    tab.setTitle(getString(R.string.consults_tab_contacts));
                    break;

                case R.id.tab_recent_consults:
                    tab.setTitle(subject);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes with RESULT_CANCELED and an empty intent; the toolbar home button routes here
        // as well.
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);

        finish();
    }

    //region Life Cycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only VIEW intents are parsed as links; any exception from parsing or lookup is printed
        // and the activity keeps running.
        if(Intent.ACTION_VIEW.equals(getIntent().getAction())) {

            try {
                this.handleViewIntent();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	// Loads the badge count shown on the first tab
    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
		// The id argument is not used; the loader is built from the consultId field, with its kind
		// taken from isReferral.
		return new ComponentBadgeLoader(this, this.consultId, isReferral ? "Referral" : "Consult");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // Home/up behaves like back, and the superclass handler still runs afterwards.
        if (itemId == android.R.id.home) {

            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();

        this.resumed = false;
        // Pairs with the registration in onResume, so sync broadcasts are not received while
        // paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.syncReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(this.syncReceiver, new IntentFilter("syncCompleted"));
        // The badge count is reloaded on every resume, not only after a sync.
        LoaderManager.getInstance(this).restartLoader(this.consultId, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    //endregion

    //region Loadable
    @Override
    public void onLoadFinished(Loader<String> loader, final String summary) {
		((ComponentBadgeLoader)loader).summary = summary;
		// A null or empty summary clears the badge; otherwise it is parsed as an int, e.g. "0"
		// removes the badge and "3" shows 3 on tab position 0.
		if (summary == null || summary.isEmpty()) {
			bottomBar.getTabAtPosition(0).removeBadge();
		} else {
			int unreadCount = Integer.valueOf(summary);
			if (unreadCount == 0) {
				bottomBar.getTabAtPosition(0).removeBadge();
			} else {
				bottomBar.getTabAtPosition(0).setBadgeCount(unreadCount);
			}
		}
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {

    }
    //endregion

    void setupContent() {

        //region Action Bar
        setSupportActionBar(toolbar);
        // The title is drawn in titleText, so the action bar keeps only the up arrow.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (subject != null) {
            titleText.setText(subject);
        }
        //endregion

        PhysiciansListFragment2 contactsFragment = SecureTextFragment.newBuilder().mode(isReferral ? 3: 2).contactsOnly(this.contactsOnly).build();
        ConsultsListFragment recentFragment = RecentConsultsFragment.builder().listType(12).type(isReferral ? 3: 2).title(this.subject).recentOnly(this.recentOnly).contactsOnly(this.contactsOnly).build();

        // In the single-list modes the padding kept for the tab bar is removed, the bar is hidden,
        // and one fragment is added with the tag the tab listener would use.
        if (this.recentOnly) {
            contentContainer.setPadding(0, 0, 0, 0);
            bottomBar.setVisibility(View.GONE);

            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, recentFragment, "recent_consults_fragment");
            transaction.commit();
        } else if (this.contactsOnly) {
            contentContainer.setPadding(0, 0, 0, 0);
            bottomBar.setVisibility(View.GONE);

            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, contactsFragment, "contacts_fragment");
            transaction.commit();
        } else {
            // In the tab layout the branch taken decides both the fragments list and the tab XML,
            // which must stay in step.
            if (isReferral) {

                // With response actions, pending (11), mine (12) and group (13) lists are added in
                // that order at positions 0 to 2, and the badge count lands on position 0.
                if (Consult.hasReferralResponseActions()) {

                    ConsultsListFragment pendingConsultsFragment = RecentConsultsFragment.builder().listType(11).type(3).title(this.subject).build();
                    ConsultsListFragment myConsultsFragment = RecentConsultsFragment.builder().listType(12).type(3).title(this.subject).build();
                    ConsultsListFragment groupConsultsFragment = RecentConsultsFragment.builder().listType(13).type(3).title(this.subject).build();

                    fragments.add(pendingConsultsFragment);
                    fragments.add(myConsultsFragment);
                    fragments.add(groupConsultsFragment);

                    if (Consult.canWriteConsult()) {
                        // Users who can write consults also get the contacts tab.
                        fragments.add(contactsFragment);
                        bottomBar.setItems(R.xml.bottom_tabs_consult_workflow);
                    } else {
                        bottomBar.setItems(R.xml.bottom_tabs_consult_workflow_no_contacts);
                    }

                    // Restarted here as well as in onResume so the badge is loaded once the
                    // workflow tabs exist.
                    LoaderManager.getInstance(this).restartLoader(this.consultId, null, this);
                } else if (Consult.canWriteReferral()) {
                    fragments.add(recentFragment);
                    fragments.add(contactsFragment);
                    bottomBar.setItems(R.xml.bottom_tabs_referral);
                } else {
                    // No tabs: only the recent list is shown.
                    contentContainer.setPadding(0, 0, 0, 0);
                    bottomBar.setVisibility(View.GONE);

                    FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.fragment_container, recentFragment, "recent_consults_fragment");
                    transaction.commit();
                }
            } else {

                // Same layout choice as the referral branch, using the consult permission checks
                // and type 2.
                if (Consult.hasConsultResponseActions()) {

					ConsultsListFragment pendingConsultsFragment = RecentConsultsFragment.builder().listType(11).type(2).title(this.subject).build();
					ConsultsListFragment myConsultsFragment = RecentConsultsFragment.builder().listType(12).type(2).title(this.subject).build();
					ConsultsListFragment groupConsultsFragment = RecentConsultsFragment.builder().listType(13).type(2).title(this.subject).build();

                    fragments.add(pendingConsultsFragment);
                    fragments.add(myConsultsFragment);
                    fragments.add(groupConsultsFragment);

                    if (Consult.canWriteConsult()) {
                        fragments.add(contactsFragment);
                        bottomBar.setItems(R.xml.bottom_tabs_consult_workflow);
                    } else {
                        bottomBar.setItems(R.xml.bottom_tabs_consult_workflow_no_contacts);
                    }

                    LoaderManager.getInstance(this).restartLoader(this.consultId, null, this);
                } else if (Consult.canWriteConsult()) {

                    fragments.add(recentFragment);
					fragments.add(contactsFragment);
                    bottomBar.setItems(R.xml.bottom_tabs_consult);
                } else {
                    // No tabs: only the recent list is shown.
                    contentContainer.setPadding(0, 0, 0, 0);
                    bottomBar.setVisibility(View.GONE);

                    FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.fragment_container, recentFragment, "recent_consults_fragment");
                    transaction.commit();
                }
            }

            // Titles are set even when the bar is hidden; the listener is wired only for a visible
            // bar, because the hidden layouts have already added their single fragment.
            updateTabTitles();
            if (this.bottomBar.getVisibility() != View.VISIBLE) {
                return;
            }

            this.bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
                @Override
                public void onTabSelected(int tabId) {

                    FragmentManager manager = ConsultListActivity.this.getSupportFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();

                    // On the first selection the position is -1 and nothing is hidden.
                    if (ConsultListActivity.this.selectedPosition >= 0) {
                        transaction.hide(fragments.get(ConsultListActivity.this.selectedPosition));
                    }

                    // The position comes from the tab bar, so it indexes fragments correctly only
                    // while the two orders agree.
                    selectedPosition = bottomBar.findPositionForTabWithId(tabId);
                    titleText.setText(bottomBar.getTabWithId(tabId).getTitle());

                    Fragment currentFragment;
                    // Each case reuses the fragment already attached under its tag and otherwise
                    // adds the list entry at that tab's fixed index, so later switches only show
                    // and hide.
                    switch (tabId) {
                        case R.id.tab_consult_contacts: {
                            currentFragment = manager.findFragmentByTag("contacts_fragment");
                            if (currentFragment != null) {
                                transaction.show(currentFragment);
                            } else {
                                // Index 3 is the contacts fragment in the four-list workflow
                                // layout.
                                transaction.add(R.id.fragment_container, fragments.get(3), "contacts_fragment");
                            }
                        }
                        break;

                        case R.id.tab_contacts: {
                            currentFragment = manager.findFragmentByTag("contacts_fragment");
                            if (currentFragment != null) {
                                transaction.show(currentFragment);
                            } else {
                                // Index 1 is contacts in the two-list recent-plus-contacts layout;
                                // both contacts cases share the "contacts_fragment" tag.
                                transaction.add(R.id.fragment_container, fragments.get(1), "contacts_fragment");
                            }
                        }
                        break;

                        case R.id.tab_group_consults: {
                            currentFragment = manager.findFragmentByTag("group_consults_fragment");
                            if (currentFragment != null) {
                                transaction.show(currentFragment);
                            } else {
                                transaction.add(R.id.fragment_container, fragments.get(2), "group_consults_fragment");
                            }
                        }
                        break;

                        case R.id.tab_my_consults: {
                            currentFragment = manager.findFragmentByTag("my_consults_fragment");
                            if (currentFragment != null) {
                                transaction.show(currentFragment);
                            } else {
                                transaction.add(R.id.fragment_container, fragments.get(1), "my_consults_fragment");
                            }
                        }
                        break;

                        case R.id.tab_pending: {
                            currentFragment = manager.findFragmentByTag("pending_consults_fragment");
                            if (currentFragment != null) {
                                transaction.show(currentFragment);
                            } else {
                                transaction.add(R.id.fragment_container, fragments.get(0), "pending_consults_fragment");
                            }
                        }
                        break;

                        case R.id.tab_recent_consults: {
                            currentFragment = manager.findFragmentByTag("recent_consults_fragment");
                            if (currentFragment != null) {
                                transaction.show(currentFragment);
                            } else {
                                transaction.add(R.id.fragment_container, fragments.get(0), "recent_consults_fragment");
                            }
                        }
                        break;
                    }

                    transaction.commit();
                }
            });
        }
    }


}
