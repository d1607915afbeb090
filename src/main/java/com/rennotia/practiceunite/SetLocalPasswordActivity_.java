/*
 * Adds view binding, extra loading and menu handling to the set-password screen through the
 * AndroidAnnotations notifier API. Before the parent's onCreate, three extras are copied: "oldPin"
 * into isResetPin, "loginResponseJsonString" into userJson and "allowNavigation" into
 * launchedFromHome. The local password layout is then set, which fires onViewChanged to bind the
 * title and three PIN inputs and call initViews. Menu taps route to logout, handleBack or
 * validatePin, and the nested Builder writes the two boolean keys and starts the activity.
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
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

public final class SetLocalPasswordActivity_ extends SetPasswordActivity
		implements HasViews, OnViewChangedListener {

	private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

	private final Map<Class<?>, Object> classInstances = new HashMap<Class<?>, Object>();

	private void injectDependencies(final Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		loadExtras();
	}

	/**
	 * Each key is checked on its own, so an intent carrying only "oldPin" updates isResetPin and
	 * leaves userJson and launchedFromHome as they were.
	 */
	private void loadExtras() {
		Intent intent = getIntent();
		Bundle extras;
		if ((extras = intent.getExtras()) != null) {
			if (extras.containsKey("oldPin")) {
				SetLocalPasswordActivity_.this.isResetPin = extras
						.getBoolean("oldPin");
			}
			if (extras.containsKey("loginResponseJsonString")) {
				SetLocalPasswordActivity_.this.userJson = extras
						.getString("loginResponseJsonString");
			}
			if (extras.containsKey("allowNavigation")) {
				SetLocalPasswordActivity_.this.launchedFromHome = extras
						.getBoolean("allowNavigation");
			}
		}
	}

	public static SetLocalPasswordActivity_.Builder intent(Context context) {
		return new SetLocalPasswordActivity_.Builder(context);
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
		// Runs before super.onCreate so all three fields are filled first.
		injectDependencies(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousInjector);
		setContentView(R.layout.activity_set_password_local);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// There is no default branch, so an unmatched id leaves the switch and reaches the
		// parent's handler below.
		switch (item.getItemId()) {
		case R.id.menu_logout:
			logout();
			return true;
		case android.R.id.home:
			// Up/home goes to handleBack and is consumed, so the parent never handles it.
			handleBack();
			return true;
		case R.id.menu_done:
			// Tapping the done item runs validatePin and returns true.
			validatePin();
			return true;
		}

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
		// Re-reads all three extras, but initViews is not called again, so the views keep their
		// earlier setup.
		loadExtras();
	}

	@Override
	public void onViewChanged(final HasViews finder) {
		// All four lookups are unchecked, so a missing id leaves a null field when initViews runs.
		SetLocalPasswordActivity_.this.titleView = ((TextView) finder
				.internalFindViewById(R.id.textView1));
		SetLocalPasswordActivity_.this.oldPinInput = ((EditText) finder
				.internalFindViewById(R.id.oldPasswordEditText));
		SetLocalPasswordActivity_.this.pinInput = ((EditText) finder
				.internalFindViewById(R.id.passwordEditText));
		SetLocalPasswordActivity_.this.confirmPinInput = ((EditText) finder
				.internalFindViewById(R.id.confirmPasswordEditText));
		initViews();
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
			ActivityIntentBuilder<SetLocalPasswordActivity_.Builder> {

		private Fragment fragment;

		private androidx.fragment.app.Fragment supportFragment;

		public Builder(Context context) {
			super(context,
					com.rennotia.practiceunite.SetLocalPasswordActivity_.class);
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
		 * Stores the value under "allowNavigation", which loadExtras puts into launchedFromHome.
		 */
		public SetLocalPasswordActivity_.Builder fromSettings(
				boolean value) {
			return ((SetLocalPasswordActivity_.Builder) super.extra(
					"allowNavigation", value));
		}

		/**
		 * Stores the value under "oldPin", which loadExtras puts into isResetPin.
		 */
		public SetLocalPasswordActivity_.Builder withOldPin(boolean value) {
			return ((SetLocalPasswordActivity_.Builder) super.extra("oldPin",
					value));
		}
	}
}
