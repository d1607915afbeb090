/*
 * Adds view binding, extra loading and a send menu to the broadcast message screen through the
 * AndroidAnnotations notifier API. onCreate copies the "picked" integer list into recipientIds
 * before the parent's onCreate, then sets the send layout. Setting that layout fires
 * onViewChanged, which binds the recipient count text and the message input and calls
 * updateRecipientCount.
 */
package com.rennotia.practiceunite;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

public final class SendBroadcastActivity_ extends BroadcastMessageActivity
		implements HasViews, OnViewChangedListener {

	private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

	private final Map<Class<?>, Object> classInstances = new HashMap<Class<?>, Object>();

	private void injectDependencies(final Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		loadExtras();
	}

	/**
	 * recipientIds is replaced only when "picked" exists; getIntegerArrayList yields null if the
	 * stored value is not an integer list.
	 */
	private void loadExtras() {
		Intent intent = getIntent();
		Bundle extras;
		if ((extras = intent.getExtras()) != null) {
			if (extras.containsKey("picked")) {
				SendBroadcastActivity_.this.recipientIds = extras
						.getIntegerArrayList("picked");
			}
		}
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
		// Runs before super.onCreate so recipientIds is set first.
		injectDependencies(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousInjector);
		setContentView(R.layout.activity_send_broadcast);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.simple_send, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_send:
			// Calls the no-argument sendBroadcast of this class hierarchy, not
			// Context.sendBroadcast(Intent), and consumes the item.
			sendBroadcast();
			return true;
		default:
			break;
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
		// Replaces recipientIds from the new intent but does not refresh the count shown.
		loadExtras();
	}

	@Override
	public void onViewChanged(final HasViews finder) {
		SendBroadcastActivity_.this.recipientCountView = ((TextView) finder
				.internalFindViewById(R.id.toTextView));
		SendBroadcastActivity_.this.messageInput = ((EditText) finder
				.internalFindViewById(R.id.messageEditText));
		// Runs only after both view fields are assigned, so the count it shows reflects the
		// recipientIds loaded in onCreate.
		updateRecipientCount();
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
}
