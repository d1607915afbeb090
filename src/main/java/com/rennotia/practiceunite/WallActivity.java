/*
 * Hosts a WallFragment for the physician id held in wallId and closes at once when that id is not
 * positive.
 */
package com.rennotia.practiceunite;

import android.view.ViewGroup;

import com.rennotia.practiceunite.fragments.WallFragment;

public class WallActivity extends PracticeUniteActivity {

    ViewGroup rootLayout;
    int wallId = 0;

	void showWallFragment() {
		if(wallId <= 0) {
			finish();
			return;
		}
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Adds the fragment only when the container is empty, so a recreated activity keeps its
        // restored fragment instead of stacking a second one.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null)
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, WallFragment.builder().physicianId(wallId).build(), "wall_fragment").commit();
	}

    void closeWall() {
        finish();
    }
}
