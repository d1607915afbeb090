/*
 * Hosts bottom tabs for recent messages, contacts, group chats and patient chats, swapping
 * fragments in one container as tabs are selected. setupBottomTabs builds the fragments in
 * TAB_TAGS order and picks a tab layout based on the database and a preference. It also installs
 * the listener that hides the previous fragment and adds or shows the chosen one. A view intent is
 * treated as a link that opens a physician's message log, or that sends a logged-out user to
 * login. The database helper is acquired lazily and released in onDestroy, and the search dialog
 * is dismissed on resume and on back.
 */
package com.rennotia.practiceunite;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.rennotia.practiceunite.fragments.GroupsFragment;
import com.rennotia.practiceunite.fragments.PhysiciansListFragment;
import com.rennotia.practiceunite.fragments.RecentMessagesFragment;
import com.rennotia.practiceunite.fragments.RecentMessagesFragment2;
import com.rennotia.practiceunite.fragments.SecureTextFragment;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.orm.DatabaseHelper;
import com.rennotia.practiceunite.views.PhysicianSearchDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RecentContactsActivity extends PracticeUniteActivity {

    PhysicianSearchDialog dialog;

    boolean isClinicianView;

    /**
     * Obtained from OpenHelperManager on first use and released in onDestroy, so the acquire is
     * paired with one release.
     */
    private volatile DatabaseHelper databaseHelper = null;

    /**
     * Filled once in setupBottomTabs; its indexes must line up with TAB_TAGS and with the tab
     * positions in the tab XML, because selectedTabIndex indexes all of them.
     */
    private List<Fragment> fragments = new ArrayList<>();
    // Fragment manager tags in the same order as the fragments list.
    private static final String[] TAB_TAGS = {"recent_fragment","contacts_fragment","groups_fragment","patient_fragment"};
    /**
     * Stays -1 until the first tab is selected, so the first selection hides nothing.
     */
    private int selectedTabIndex = -1;

    BottomBar bottomBar;

    ViewGroup tabContainer;

    /**
     * Reads the physician id from the third path segment, e.g. segments [a, b, 42] give 42.
     * Missing data, fewer than three segments or a non-numeric segment throw, and onCreate only
     * prints the exception; an id of 0 does nothing.
     */
    private void openPhysicianFromLink() throws Exception {

        List<String> segments = getIntent().getData().getPathSegments();

        if(App.getBooleanPref("isLoggedIn",false,this)){

            int physicianId = Integer.parseInt(segments.get(2));

            if(physicianId != 0){
                Physician p = getDatabaseHelper().getPhysicianDao().queryForId(physicianId);
                // An unknown id shows a toast instead of opening the message log.
                if(null != p){
                    MessageLogActivity_.intent(this).physicianId(p.id).start();
                } else
                    Toast.makeText(this,"Sorry. Couldn't find the physician",Toast.LENGTH_SHORT).show();
            }

        }else{

            Intent i = new Intent(this,LoginActivity.class);
            // Clearing the task and finishing means back cannot return to this screen before the
            // user logs in.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        }
    }


    /**
     * Lazy: later calls return the same helper until onDestroy clears the field.
     */
    @Override
    public DatabaseHelper getDatabaseHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search dialog, and only leaves the screen when no dialog is
        // showing.
        if( null != dialog && dialog.isShowing()){
            dialog.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if(isClinicianView){
            setTitle("CEO Connect");
        }

        //This activity can be launched from deep links. Check for app links here

        if(Intent.ACTION_VIEW.equals(getIntent().getAction()))
            try{
                // If the link fails, the error is printed and the activity goes on loading.
                openPhysicianFromLink();
            }catch(Exception e){
                e.printStackTrace();
            }

        App.saveBreadcrumb(getResources().getString(R.string.secure_text),this);

    }


    public void onInfoButtonClick(View v){
        ((Physician)v.getTag()).openProfile(this,isClinicianView);
    }//end of onInfoButtonClick


    @Override
    protected void onResume() {
        super.onResume();

        // Notifications are cleared every time the screen returns to the foreground.
        App.clearNotifications();
        if(null != dialog && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }//end of onStart

    @Override
    public void onStop() {
        super.onStop();
    }



    void openMdContacts(){
        MDContactActivity_.intent(this).start();
    }



    protected void loadHistory(){

        Log.v("RecentContactsActivity","Load history");

    }

    /**
     * Fragments are only created here; each one is added to the fragment manager the first time
     * its tab is selected.
     */
    void setupBottomTabs(){



        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Fragment secureFragment = SecureTextFragment.newBuilder()
                .guestMode(isClinicianView)
                .build();


        RecentMessagesFragment recentsFragment = RecentMessagesFragment2.builder()
                .guestMode(isClinicianView)
                .build();

        GroupsFragment groupsFragment = new GroupsFragment();

        fragments.add(recentsFragment);
        fragments.add(secureFragment);


        // The clinician view stops at two fragments, recents and contacts. Otherwise, groups at 2
        // and patient chats at 3 complete the TAB_TAGS order.
        if(!isClinicianView) {
            fragments.add(groupsFragment);
            RecentMessagesFragment consultFragment = RecentMessagesFragment2.builder()
                    .guestMode(isClinicianView)
                    .patientMode(true).build();
            fragments.add(consultFragment);
        }



        // The layout with a patients tab is used only when a Patients component exists and the
        // preference allows patient chat. A query failure is reported and falls back to the layout
        // without patients.
        try{
            //if there are patient components configured for the hospital, show the patients tab
            if(getDatabaseHelper().getHospitalComponentDao().queryBuilder().where().eq("type","Patients").query().size() > 0
                    && App.getBooleanPref("allow_patient_centric_chat",false,this)){
                bottomBar.setItems(R.xml.bottom_tabs_default);
            }else{
                bottomBar.setItems(R.xml.bottom_tabs_no_pats);
            }
        }catch(SQLException e){
            App.reportError("RecentContactsActivity",e,"Error determining patient component config");
            bottomBar.setItems(R.xml.bottom_tabs_no_pats);
        }

        // In the clinician view only the recents and contacts fragments exist, so the tabs past them are hidden.
        for (int i = fragments.size(); i < bottomBar.getTabCount(); i++)
            bottomBar.getTabAtPosition(i).setVisibility(View.GONE);

        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(int tabId) {

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();

                // The previous fragment is looked up by its tag first, so an instance already held
                // by the manager is the one hidden; the list instance is the fallback.
                if(selectedTabIndex >= 0) {
                    Fragment previous = fragmentManager.findFragmentByTag(TAB_TAGS[selectedTabIndex]);
                    ft.hide(previous != null ? previous : fragments.get(selectedTabIndex));
                }
                // The position, not the id, is stored, because it indexes TAB_TAGS and fragments
                // on the next selection.
                selectedTabIndex = bottomBar.findPositionForTabWithId(tabId);

                switch(tabId){


                    // Each case shows the fragment if the manager already holds one under its tag,
                    // and otherwise adds the list instance with that tag. Hidden fragments
                    // therefore keep their state between tab switches.
                    case R.id.tab_groups:
                        setTitle("Group Chats");
                        if(null != fragmentManager.findFragmentByTag("groups_fragment"))
                            ft.show(fragmentManager.findFragmentByTag("groups_fragment"));
                        else
                            ft.add(R.id.fragment_container,fragments.get(2),"groups_fragment");
                        break;
                    case R.id.tab_patients:
                        setTitle("Patients");
                        if(null != fragmentManager.findFragmentByTag("patient_fragment"))
                            ft.show(fragmentManager.findFragmentByTag("patient_fragment"));
                        else
                            ft.add(R.id.fragment_container,fragments.get(3),"patient_fragment");
                        break;
                    case R.id.tab_recents:
                        setTitle("Recents");
                        if(null != fragmentManager.findFragmentByTag("recent_fragment"))
                            ft.show(fragmentManager.findFragmentByTag("recent_fragment"));
                        else
                            ft.add(R.id.fragment_container,fragments.get(0),"recent_fragment");


                        break;
                    case R.id.tab_contacts:
                        setTitle("Contacts");
                        if(null != fragmentManager.findFragmentByTag("contacts_fragment"))
                            ft.show(fragmentManager.findFragmentByTag("contacts_fragment"));
                        else
                            ft.add(R.id.fragment_container,fragments.get(1),"contacts_fragment");
                        break;
                }
                // One commit applies the hide and the show or add together.
                ft.commit();
            }
        });

    }



}
