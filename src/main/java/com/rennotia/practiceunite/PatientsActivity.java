/*
 * Shows patient lists in bottom-bar tabs. setupTabs chooses the tab layout by
 * Hospital.isPatientInformationEnabled, then builds one fragment per tab in a map keyed by tag.
 * The tab listener swaps fragments in fragment_container: it detaches the one named by currentTag,
 * then reattaches or adds the selected one. The patient tasks tab and its web fragment exist only
 * when patient information is enabled. setupTabs must run before any tab selection, since the
 * listener relies on the map it fills.
 */
package com.rennotia.practiceunite;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.rennotia.practiceunite.fragments.PatientsListFragment;
import com.rennotia.practiceunite.fragments.WebViewFragment;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.model.Hospital;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;

import org.androidannotations.annotations.ViewById;

import java.util.HashMap;
import java.util.Map;

public class PatientsActivity extends PracticeUniteActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @ViewById(R.id.bottomBar)
    BottomBar bottomBar;

    /**
     * Filled once in setupTabs. A fragment here is added under its tag on first selection, and
     * later selections find it by that tag and reattach it.
     */
    private Map<String, Fragment> fragments = new HashMap<>();
    /**
     * An empty value means no tab has been shown yet, so the first selection detaches nothing.
     */
    private String currentTag = "";

    public void setupTabs() {
        if (Hospital.isPatientInformationEnabled()) {
            bottomBar.setItems(R.xml.patients_bottom_tabs_handoff);
        } else {
            bottomBar.setItems(R.xml.patients_bottom_tabs_default);
        }
        fragments.put("all_patients_frag",
                PatientsListFragment.newBuilder()
                    .listMode(11).build());
        fragments.put("my_patients_frag",
                PatientsListFragment.newBuilder()
                    .listMode(10).build());
        if (Hospital.isPatientInformationEnabled()) {
            // The tasks tab is a web page at a server path resolved by ServerApi.buildUrl.
            fragments.put("patient_tasks_frag", WebViewFragment
                    .builder()
                    .url(ServerApi.buildUrl("/view-to-do-patient-task-mobile"))
                    .build());
        }

        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(int tabId) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Detaching removes the fragment's view but keeps the fragment and its state in
                // the manager, so switching back does not rebuild it.
                if (!TextUtils.isEmpty(currentTag)) {
                    ft.detach(fragments.get(currentTag));
                }

                switch (tabId) {
                    case R.id.tab_all_patients:
                        // If a fragment with this tag is already in the manager it is reattached;
                        // otherwise it is added with the tag so the next selection finds it. The
                        // same pattern repeats for each tab.
                        if (fm.findFragmentByTag("all_patients_frag") != null) {
                            ft.attach(fm.findFragmentByTag("all_patients_frag"));
                        } else {
                            ft.add(
                                R.id.fragment_container,
                                fragments.get("all_patients_frag"),
                                "all_patients_frag"
                            );
                        }
                        currentTag = "all_patients_frag";
                        break;
                    case R.id.tab_my_patients:
                        if (fm.findFragmentByTag("my_patients_frag") != null) {
                            ft.attach(fm.findFragmentByTag("my_patients_frag"));
                        } else {
                            ft.add(
                                R.id.fragment_container,
                                fragments.get("my_patients_frag"),
                                "my_patients_frag"
                            );
                        }
                        currentTag = "my_patients_frag";
                        break;
                    case R.id.tab_patient_tasks:
                        if (fm.findFragmentByTag("patient_tasks_frag") != null) {
                            ft.attach(fm.findFragmentByTag("patient_tasks_frag"));
                        } else {
                            ft.add(
                                R.id.fragment_container,
                                fragments.get("patient_tasks_frag"),
                                "patient_tasks_frag"
                            );
                        }
                        currentTag = "patient_tasks_frag";
                        break;
                }
                // Rebuilds the options menu so it matches the newly shown tab.
                invalidateOptionsMenu();
                // One commit applies both the detach of the old tab and the attach or add of the
                // new one.
                ft.commit();
            }
        });
    }
}
