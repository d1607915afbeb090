/*
 * Adds view binding, extra loading and a menu to the secure files screen through the
 * AndroidAnnotations notifier API. onCreate copies the "url" extra into pendingPath before the
 * parent's onCreate, then sets the photo album layout. Setting that layout fires onViewChanged,
 * which binds gridView, attaches a tap handler and calls setupGrid. The options menu adds a
 * load-all entry that triggers reloadAllFiles, and the nested Builder starts the activity,
 * optionally for a result.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.core.app.ActivityCompat;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

public final class SecurePhotoAlbumActivity_ extends SecureFilesActivity
		implements HasViews, OnViewChangedListener {

	private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

	private final Map<Class<?>, Object> classInstances = new HashMap<Class<?>, Object>();

	private void injectDependencies(final Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		loadExtras();
	}

	/**
	 * Overwrites pendingPath only when "url" is present; an intent without extras or without the
	 * key keeps the earlier value.
	 */
	private void loadExtras() {
		Intent intent = getIntent();
		Bundle extras;
		if ((extras = intent.getExtras()) != null) {
			if (extras.containsKey("url")) {
				SecurePhotoAlbumActivity_.this.pendingPath = extras
						.getString("url");
			}
		}
	}

	public static Builder builder(Context context) {
		return new Builder(context);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends View> T internalFindViewById(int id) {
		return (T) findViewById(id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Listeners registered during injection go to this activity's notifier
		final OnViewChangedNotifier previousInjector = OnViewChangedNotifier
				.replaceNotifier(injector);
		// Called while this activity's notifier is installed, so the registration inside lands on
		// injector rather than on whatever notifier was current.
		injectDependencies(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousInjector);
		// Triggers onViewChanged through the setContentView override below.
		setContentView(R.layout.activity_secure_photo_album);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The load-all item is added before the parent's menu code runs, and the parent's return
		// value decides whether the menu shows.
		getMenuInflater().inflate(R.menu.simple_load_all, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_load_all:
			// Returns true so the parent never sees the load-all item.
			reloadAllFiles();
			return true;
		default:
			break;
		}

		// Any other item, including up/home, falls through to the parent.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		injector.notifyViewChanged(this);
	}

	@Override
	public void setIntent(Intent newIntent) {
		super.setIntent(newIntent);
		// Refreshes pendingPath from the new intent without running setupGrid again.
		loadExtras();
	}

	@Override
	public void onViewChanged(final HasViews finder) {
		// Assigned even when the layout lacks gridView1, which leaves the field null.
		SecurePhotoAlbumActivity_.this.gridView = ((GridView) finder
				.internalFindViewById(R.id.gridView1));
		if (SecurePhotoAlbumActivity_.this.gridView != null) {
			SecurePhotoAlbumActivity_.this.gridView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(final AdapterView arg0,
								final View arg1, final int arg2, final long arg3) {
							// Passes the tapped cell position, so the first cell gives
							// onFileSelected(0).
							SecurePhotoAlbumActivity_.this.onFileSelected(arg2);
						}

					});
		}
		// Called whether or not the grid was found, so in that case it sees a null gridView.
		setupGrid();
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

	public static class Builder extends ActivityIntentBuilder<Builder> {

		private Fragment fragment;

		private androidx.fragment.app.Fragment supportFragment;

		public Builder(Context context) {
			super(context, SecurePhotoAlbumActivity_.class);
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
	}
}
