/*
 * Adds view binding and extra loading to the home tabs screen through the AndroidAnnotations
 * notifier API. onCreate reads the boolean "isCeoConnect" extra into guestMode before the parent's
 * onCreate. It then sets the secure text layout, which fires onViewChanged to bind the toolbar,
 * its title and the bottom bar before setupTabs runs. The nested Builder, obtained from intent(),
 * writes that same key through ceoConnect and starts the activity.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.roughike.bottombar.BottomBar;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

public final class SecureTextActivity_ extends HomeTabsActivity implements
		HasViews, OnViewChangedListener {

	private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

	private final Map<Class<?>, Object> classInstances = new HashMap<Class<?>, Object>();

	private void injectDependencies(final Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		loadExtras();
	}

	/**
	 * guestMode changes only when the key exists; a key present with a non-boolean value yields
	 * false from getBoolean.
	 */
	private void loadExtras() {
		Intent intent = getIntent();
		Bundle extras;
		if ((extras = intent.getExtras()) != null) {
			if (extras.containsKey("isCeoConnect")) {
				SecureTextActivity_.this.guestMode = extras
						.getBoolean("isCeoConnect");
			}
		}
	}

	public static SecureTextActivity_.Builder intent(Context context) {
		return new SecureTextActivity_.Builder(context);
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
		// Runs before super.onCreate so guestMode is already set from the extras.
		injectDependencies(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousInjector);
		// Fires onViewChanged through the setContentView override.
		setContentView(R.layout.activity_layout_secure_text);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		injector.notifyViewChanged(this);
	}

	@Override
	public void setIntent(Intent newIntent) {
		super.setIntent(newIntent);
		// Updates guestMode from the new intent, but the tabs are not set up again here.
		loadExtras();
	}

	@Override
	public void onViewChanged(final HasViews finder) {
		// None of the three lookups is null-checked, so a layout missing an id leaves that field
		// null when setupTabs runs.
		SecureTextActivity_.this.toolbar = ((Toolbar) finder
				.internalFindViewById(R.id.toolbar));
		SecureTextActivity_.this.titleView = ((TextView) finder
				.internalFindViewById(R.id.toolbar_title));
		SecureTextActivity_.this.bottomBar = ((BottomBar) finder
				.internalFindViewById(R.id.bottomBar));
		// Runs only after all three fields are assigned, and again on every later setContentView
		// call.
		setupTabs();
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
			ActivityIntentBuilder<SecureTextActivity_.Builder> {

		private Fragment fragment;

		private androidx.fragment.app.Fragment supportFragment;

		public Builder(Context context) {
			super(context, com.rennotia.practiceunite.SecureTextActivity_.class);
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
		 * Passing true stores it under "isCeoConnect", which loadExtras turns into guestMode ==
		 * true.
		 */
		public Builder ceoConnect(boolean value) {
			return ((SecureTextActivity_.Builder) super.extra("isCeoConnect",
					value));
		}
	}
}
