package com.rennotia.practiceunite;

import android.view.ViewGroup;

import com.rennotia.practiceunite.fragments.WallFragment;

public class WallActivity extends PracticeUniteActivity {

    ViewGroup rootLayout;
    int wallId = 0;

	/**
	 * Only a positive wallId is shown; anything else closes the activity.
	 */
	void showWallFragment() {
		if(wallId <= 0) {
			finish();
			return;
		}
        if(d0() != null) {
            d0().t(true);
        }
        // This shows a WallFragment for wallId in fragment_container, tagged "wall_fragment".
        Q().a().c(R.id.fragment_container, WallFragment.builder().wallId(wallId).build(), "wall_fragment").f();
	}

    void closeWall() {
        finish();
    }
}
