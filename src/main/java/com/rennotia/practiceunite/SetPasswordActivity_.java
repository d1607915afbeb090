/*
 * Adds view binding, extra loading and menu handling to the PIN screen through the
 * AndroidAnnotations notifier API. Before the parent's onCreate, onCreate copies "accessCode" into
 * accessCode, "loginResponseJsonString" into userJson and "isResetPinEnable" into resetMode. It
 * then sets the set-password layout, which fires onViewChanged to bind three PIN fields and call
 * setupView. Menu taps route to confirmLogout, submitPin or navigateBack, and the nested Builder,
 * obtained from intentBuilder, writes the reset flag and user JSON before starting the activity.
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

import androidx.core.app.ActivityCompat;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

public final class SetPasswordActivity_ extends SetPinActivity implements
		HasViews, OnViewChangedListener {

	private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

	private final Map<Class<?>, Object> classInstances = new HashMap<Class<?>, Object>();

	private void injectDependencies(final Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		loadExtras();
	}

	/**
	 * Keys are read independently: a present key overwrites its field (with null too, for the
	 * string keys), and an absent key keeps the field's current value.
	 */
	private void loadExtras() {
		Intent intent = getIntent();
		Bundle extras;
		if ((extras = intent.getExtras()) != null) {
			if (extras.containsKey("accessCode")) {
				SetPasswordActivity_.this.accessCode = extras
						.getString("accessCode");
			}
			if (extras.containsKey("loginResponseJsonString")) {
				SetPasswordActivity_.this.userJson = extras
						.getString("loginResponseJsonString");
			}
			if (extras.containsKey("isResetPinEnable")) {
				SetPasswordActivity_.this.resetMode = extras
						.getBoolean("isResetPinEnable");
			}
		}
	}

	public static SetPasswordActivity_.Builder intentBuilder(Context context) {
		return new SetPasswordActivity_.Builder(context);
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
		// Runs before super.onCreate so the three fields are set first.
		injectDependencies(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousInjector);
		// Fires onViewChanged through the setContentView override.
		setContentView(R.layout.activity_set_password);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Three ids are consumed here; with no default branch, any other id drops through to the
		// parent.
		switch (item.getItemId()) {
		case R.id.menu_logout:
			confirmLogout();
			return true;
		case R.id.menu_done:
			// Tapping the done item runs submitPin and returns true.
			submitPin();
			return true;
		case android.R.id.home:
			navigateBack();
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
		// Refreshes the three fields from the new intent without calling setupView again.
		loadExtras();
	}

	@Override
	public void onViewChanged(final HasViews finder) {
		// Not null-checked, so a layout lacking one of these ids leaves that field null for
		// setupView.
		SetPasswordActivity_.this.oldPinField = ((EditText) finder
				.internalFindViewById(R.id.oldPasswordEditText));
		SetPasswordActivity_.this.newPinField = ((EditText) finder
				.internalFindViewById(R.id.passwordEditText));
		SetPasswordActivity_.this.confirmPinField = ((EditText) finder
				.internalFindViewById(R.id.confirmPasswordEditText));
		setupView();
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
			ActivityIntentBuilder<SetPasswordActivity_.Builder> {

		private Fragment fragment;

		private androidx.fragment.app.Fragment supportFragment;

		public Builder(Context context) {
			super(context, com.rennotia.practiceunite.SetPasswordActivity_.class);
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
		 * Writes "isResetPinEnable", which loadExtras reads back into resetMode.
		 */
		public SetPasswordActivity_.Builder fromSettings(
				boolean value) {
			return ((SetPasswordActivity_.Builder) super.extra(
					"isResetPinEnable", value));
		}

		/**
		 * Writes "loginResponseJsonString", which loadExtras reads back into userJson.
		 */
		public SetPasswordActivity_.Builder userJson(
				String value) {
			return ((SetPasswordActivity_.Builder) super.extra(
					"loginResponseJsonString", value));
		}
	}
}
