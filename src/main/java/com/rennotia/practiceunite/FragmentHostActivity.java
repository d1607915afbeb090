/*
 * Hosts the lab-results fragments in one container and moves between them with slide animations
 * and a back stack. When views are bound, openBoard sets the title and adds the list fragment for
 * the itemId extra, unless the container already holds a fragment. openConversation and
 * openConversationDetail replace the current fragment with a details or patient-results fragment
 * and push that change on the back stack. onBackPressed pops that stack before letting the
 * activity close, and the window is marked secure when screenshot security is on.
 */
package com.rennotia.practiceunite;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.rennotia.practiceunite.results.BaseResultsFragment;
import com.rennotia.practiceunite.results.LabResultDetailsFragment;
import com.rennotia.practiceunite.results.LabResultFragment;
import com.rennotia.practiceunite.results.LabResultsFragment;
import com.rennotia.practiceunite.results.LabResultsListFragment;
import com.rennotia.practiceunite.results.PatientLabResult;
import com.rennotia.practiceunite.results.PatientResultsFragment;
import com.rennotia.practiceunite.misc.App;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@SuppressLint("Registered")
public class FragmentHostActivity extends PracticeUniteActivity {

	/**
	 * Replaces the visible fragment with the details for one result; resultType is handed to the
	 * builder's setResultJson.
	 */
	public void openConversation(PatientLabResult pr,
			String resultType) {

        LabResultFragment details = LabResultDetailsFragment.
                newBuilder().setResultItem(pr).setResultJson(resultType).build();

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

        // The first two animations play when moving forward and the last two when this entry is
        // popped off the back stack.
        ft.setCustomAnimations(R.animator.fragment_slide_left_enter,
                R.animator.fragment_slide_left_exit,
                R.animator.fragment_slide_right_enter,
                R.animator.fragment_slide_right_exit
        );

		// Without the back stack entry, back would close the activity instead of returning to the
		// previous fragment.
		ft.addToBackStack(null);

		ft.replace(R.id.fragment_container, details);

		ft.commit();

	}

	public void openConversationDetail(PatientLabResult result) {

		BaseResultsFragment newFragment =
				PatientResultsFragment.newBuilder().setResults(result).build();

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

        ft.setCustomAnimations(R.animator.fragment_slide_left_enter,
                R.animator.fragment_slide_left_exit,
                R.animator.fragment_slide_right_enter,
                R.animator.fragment_slide_right_exit
        );

		ft.addToBackStack(null);

		ft.replace(R.id.fragment_container, newFragment);

		ft.commit();

	}

	@Override
	public void onBackPressed() {

		// Each back press pops one fragment until only the root list remains, and then the
		// activity handles back normally.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		} else
			super.onBackPressed();

	}

    @Extra int itemId;
    @Extra String title;
    @ViewById FrameLayout contentFrame;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// FLAG_SECURE blocks screenshots and hides the content in the recent-apps preview.
		if (App.isScreenshotSecurityEnabled())
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);

	}

	@Override
	public void onResume() {

		super.onResume();

		App.updateLastUsedDate(this);

	}

	@Override
	public void onStart() {

		super.onStart();
		// The Labs label is saved as the breadcrumb each time the activity becomes visible.
		App.saveBreadcrumb(getResources().getString(R.string.labs),
				this);

	}

	@AfterViews
	void openBoard() {
		if (title != null && getSupportActionBar() != null)
			getSupportActionBar().setTitle(title);

		LabResultsFragment resultsFragment =
                LabResultsListFragment.newBuilder().setComponentId(itemId).build();

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		// A fragment restored after recreation is kept, so a second list is not stacked on it; the
		// empty transaction is still committed.
		if (fm.findFragmentById(R.id.fragment_container) == null)
			ft.add(R.id.fragment_container, resultsFragment);

		ft.commit();

	}

}
