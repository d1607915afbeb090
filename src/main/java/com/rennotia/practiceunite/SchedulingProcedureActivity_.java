/*
 * Extends the procedure list screen with view binding and intent-extra loading through the
 * AndroidAnnotations notifier API. During onCreate the "department" extra is copied into a field
 * before the parent's onCreate runs. The simple_list layout is then set, which fires onViewChanged
 * to attach the row-click handler and call initList. Any later setContentView or setIntent call
 * repeats the matching step, and the nested Builder puts the same key into an Intent and starts
 * the activity.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.core.app.ActivityCompat;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

public final class SchedulingProcedureActivity_ extends ProcedureListActivity implements HasViews, OnViewChangedListener {

	private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

	private final Map<Class<?>, Object> classInstances = new HashMap<Class<?>, Object>();

	private void injectDependencies(final Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		loadExtras();
	}

	/**
	 * Overwrites department only when the key is present, so an intent with no extras or without
	 * the key keeps the current value; a key mapped to null still writes null.
	 */
	private void loadExtras() {
		Intent intent = getIntent();
		Bundle extras;
		if ((extras = intent.getExtras()) != null) {
			if (extras.containsKey("department")) {
				SchedulingProcedureActivity_.this.department = extras
						.getString("department");
			}
		}
	}

	public static SchedulingProcedureActivity_.Builder builder(Context context) {
		return new SchedulingProcedureActivity_.Builder(context);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends View> T internalFindViewById(int id) {
		// The cast is unchecked, so a view of the wrong type shows up as a ClassCastException
		// where the caller uses the result.
		return (T) findViewById(id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Listeners registered during injection go to this activity's notifier
		final OnViewChangedNotifier previousInjector = OnViewChangedNotifier
				.replaceNotifier(injector);
		// Runs before super.onCreate so department is already set for anything the parent's
		// onCreate does.
		injectDependencies(savedInstanceState);
		super.onCreate(savedInstanceState);
		// Restores the previous notifier so listeners registered by later code do not land on this
		// activity's notifier.
		OnViewChangedNotifier.replaceNotifier(previousInjector);
		// Setting the layout triggers notifyViewChanged, which is where views are bound and the
		// list is initialised.
		setContentView(R.layout.simple_list);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Consumes the up/home action with close() so the parent never handles it.
			close();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		injector.notifyViewChanged(this);
	}

	@Override
	public void setIntent(Intent newIntent) {
		super.setIntent(newIntent);
		// Re-reads extras so a new intent refreshes department; views are not rebound and initList
		// is not re-run here.
		loadExtras();
	}

	@Override
	public void onViewChanged(final HasViews finder) {
		AdapterView<?> listView = (AdapterView<?>) finder
				.internalFindViewById(android.R.id.list);
		// Without a list view no click handler is set, yet initList below still runs.
		if (listView != null) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				@SuppressWarnings("unchecked")
				public void onItemClick(final AdapterView arg0,
						final View arg1, final int arg2, final long arg3) {
					// Only the clicked position is forwarded and the row id in arg3 is ignored;
					// tapping the third row calls openProcedure(2).
					openProcedure(arg2);
				}
			});
		}
		// Runs on every notifyViewChanged, so a later setContentView call initialises the list
		// again.
		initList();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		injector.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		injector.notifyViewChanged(this);
	}

	public static class Builder extends
			ActivityIntentBuilder<SchedulingProcedureActivity_.Builder> {

		private Fragment fragment;

		private androidx.fragment.app.Fragment supportFragment;

		public Builder(Context context) {
			super(context, com.rennotia.practiceunite.SchedulingProcedureActivity_.class);
		}

		@Override
		public PostActivityStarter startForResult(int requestCode) {
			if (supportFragment != null) {
				supportFragment.startActivityForResult(intent, requestCode);
			} else if (fragment != null) {
				fragment.startActivityForResult(intent, requestCode, lastOptions);
			} else {
				if (context instanceof Activity) {
					ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
				} else {
					context.startActivity(intent, lastOptions);
				}
			}
			return new PostActivityStarter(context);
		}

		/**
		 * Writes the same "department" key that loadExtras reads.
		 */
		public SchedulingProcedureActivity_.Builder withDepartment(String value) {
			return ((SchedulingProcedureActivity_.Builder) super.extra(
					"department", value));
		}
	}
}
