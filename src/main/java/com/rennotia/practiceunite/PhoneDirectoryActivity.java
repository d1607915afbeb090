/*
 * Lists phone directory contacts read through the database helper's DAO, filtered by a search box,
 * and lets the user call or email the chosen contact. loadContacts shows the progress bar and
 * starts loader 0 with no arguments, so onCreateLoader builds a ContactLoader with an empty query
 * that returns every contact. Each change to the search text restarts the same loader with the
 * text in a bundle. ContactLoader runs the ORMLite query in the background and returns the raw
 * Android cursor, which onLoadFinished gives to a ContactAdapter that draws the rows and supplies
 * letter sections for fast scrolling. A click loads the full contact into selectedContact, which
 * callPhone and emailContact read later from dialog callbacks.
 */
package com.rennotia.practiceunite;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.model.PhoneDirectoryContact;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

public class PhoneDirectoryActivity extends PUListActivity
	implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener
{
	/**
	 * Created on the first finished load and reused afterwards. onLoaderReset and onContactClicked
	 * assume it already exists.
	 */
	ContactAdapter adapter;
	
	/**
	 * Contact chosen by the last click. The dialog callbacks, callPhone and emailContact all read
	 * this field, so it must be set before any of them run.
	 */
	PhoneDirectoryContact selectedContact;

	View emptyView;

	/**
	 * Must be set before loadContacts or onLoadFinished run, since both use it without a null
	 * check.
	 */
	ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ActionBar ab = getActionBar(); 
		if (ab != null) ab.setDisplayHomeAsUpEnabled(true);
	}
	
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
	{
		// A null bundle, as passed by loadContacts, means an empty query, which loads all
		// contacts.
		String query = (bundle != null) ? bundle.getString("query") : "";
		return new ContactLoader(this, query);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.simple_search, menu);

		SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
		if (searchView != null)
		{
			searchView.setQueryHint("Search phone directory");
			searchView.setOnQueryTextListener(this);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	public void onLoaderReset(Loader<Cursor> cursors)
	{
		// Drops the adapter's cursor so the list stops reading it once the loader releases its
		// data.
		adapter.swapCursor(null);
	}

	public boolean onQueryTextChange(String query)
	{
		Bundle bundle = new Bundle();
		bundle.putString("query", query);
		
		// Restarting loader 0 discards the load in progress and starts a new ContactLoader with
		// this text. Returning false leaves the default search handling in place.
		getLoaderManager().restartLoader(0, bundle, this);
		return false;
	}
	@Override
	public boolean onQueryTextSubmit(String s)
	{
		return false;
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
	
    /**
     * Binds cursor rows to two-line list items and provides letter sections from the last_name
     * column for the fast-scroll thumb.
     */
    public class ContactAdapter extends CursorAdapter implements SectionIndexer
    {    	
    	AlphabetIndexer indexer;
    	
    	/** Constructor */
    	public ContactAdapter(Context context, Cursor cursor)
    	{
    		// Passing false turns off automatic requery. New data arrives from the loader instead.
    		super(context, cursor, false);
    		updateCursor(cursor);
    	}
	  
    	/**
    	 * Rebuilds the alphabet index over the new cursor. A null cursor keeps the previous
    	 * indexer.
    	 */
    	public void updateCursor(Cursor cursor)
    	{
    		if (cursor != null)
    		{
        		// The section string is a space followed by A to Z, so section 0 is the space. The
        		// last_name column must exist in the cursor.
        		indexer = new AlphabetIndexer(cursor, cursor.getColumnIndex("last_name"), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        		indexer.setCursor(cursor);    			
    		}
    	}
    	
		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{			
			TextView nameField = (TextView) view.findViewById(android.R.id.text1);
			TextView phoneField = (TextView) view.findViewById(android.R.id.text2);

			// The name is shown as last name, comma, first name, with a bracketed suffix when one
			// is present. For example, last_name Doe, first_name Ann and suffix MD give Doe, Ann
			// [MD].
			String name = cursor.getString(cursor.getColumnIndex("last_name")) +
					", " + cursor.getString(cursor.getColumnIndex("first_name"));
			
			if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("suffix"))))
				name += " [" + cursor.getString(cursor.getColumnIndex("suffix")) + "]";
					
			nameField.setText(name);

			// The second line shows the job title, or is cleared so that a reused view does not
			// keep an earlier row's text.
			if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("job_title"))))
				phoneField.setText(cursor.getString(cursor.getColumnIndex("job_title")));
			else
				phoneField.setText("");

		}

		/**
		 * The three SectionIndexer methods fall back to position 0, section 0 and an empty section
		 * array until an indexer exists.
		 */
		@Override
		public int getPositionForSection(int arg0)
		{
			return (indexer != null) ? indexer.getPositionForSection(arg0) : 0;
		}

		@Override
		public int getSectionForPosition(int arg0)
		{			
			return (indexer != null) ? indexer.getSectionForPosition(arg0) : 0;
		}

		@Override
		public Object[] getSections()
		{
			return (indexer != null) ? indexer.getSections() : new Object[0];
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
    }

	/**
	 * Loads contacts matching the query as a cursor in the background, and reloads when the
	 * returned cursor reports a content change.
	 */
	public static class ContactLoader extends CursorLoader
	{
		
		String query = "";
	
		/**
		 * Registered on each returned cursor so that a content change forces a new load.
		 */
		private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
	
		public ContactLoader(Context context, String query)
		{
			super(context);
			this.query = query;
		}
	
		/**
		 * Load the cursor of phone directory contacts in the background
		 */
		public Cursor loadInBackground()
		{
			
			// Stays null if the query fails, and null is then returned as the load result.
			Cursor cursor = null;
			
			try
			{
				Dao<PhoneDirectoryContact, Integer> dao = App.getDatabaseHelper().getPhoneDirectoryContactDao();
				
				QueryBuilder<PhoneDirectoryContact, Integer> queryBuilder = dao.queryBuilder();

				// A null or empty query adds no where clause, so every contact matches. Otherwise
				// the text must appear anywhere in last_name or first_name; for example, an
				// matches Grant. SelectArg binds the pattern as a parameter, though % or _ typed
				// by the user still act as LIKE wildcards.
				if (query != null && !query.isEmpty())
				{
					Where<PhoneDirectoryContact, Integer> where = queryBuilder.where();
					where.like("last_name", new SelectArg("%" + query + "%"));
					where.or().like("first_name", new SelectArg("%" + query + "%"));
				}
				
				queryBuilder.orderBy("last_name", true);				

				// The raw Android cursor is taken from the iterator's results so that CursorLoader
				// and CursorAdapter can use it directly.
				CloseableIterator<PhoneDirectoryContact> iterator = dao.iterator(queryBuilder.prepare());
				AndroidDatabaseResults results = (AndroidDatabaseResults) iterator.getRawResults();
				cursor = results.getRawCursor();
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	
			if (cursor != null)
			{
				// Calling getCount here makes the query run on the loader's background thread
				// before the cursor is delivered.
				cursor.getCount();
				Log.v("v", "Cursor count: "+cursor.getCount());
				cursor.registerContentObserver(observer);
			}
			return cursor;
		}
	}
	
	/**
	 * Requires selectedContact to be set, as the contact dialog ensures before calling this.
	 */
	public void callPhone()
	{
		CallHelper.dialNumber(this, selectedContact.phone, "Phone Directory");
	}
	
	/**
	 * Asks for confirmation first, warning that the message is unsecured. Only Yes builds and
	 * sends the intent.
	 */
	public void emailContact()
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("Email anyway?");
		ad.setMessage("Unsecured email - WARNING!!! Patient information not protected!");
		ad.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dlg, int sumthin)
			{
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				// The message/rfc822 type targets apps that handle email, and the chooser lets the
				// user pick one. If starting it throws ActivityNotFoundException, a toast says
				// that no email client is installed.
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { selectedContact.email });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Non-Secure Email");

				try
				{
					Log.v("dev", "Sending email to: " + selectedContact.email);
					startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				}
				catch (ActivityNotFoundException ex)
				{
					Toast.makeText(PhoneDirectoryActivity.this, "There are no email clients installed.",
							Toast.LENGTH_LONG).show();
				}
			}
		});

		ad.setNegativeButton("No", null);
		ad.create().show();
	}
	
	/**
	 * position is a list row index. A position the cursor cannot move to ends the method without
	 * any effect.
	 */
	public void onContactClicked(int position)
	{
		Cursor cursor = adapter.getCursor();
		
		if (!cursor.moveToPosition(position))
			return;

		try
		{
			// get the selected contact info
			Dao<PhoneDirectoryContact, Integer> dao = getDatabaseHelper().getPhoneDirectoryContactDao();

			// The cursor only supplies the _id. The full contact, including phone and email, is
			// read again through the DAO.
			selectedContact = dao.queryForId(
					cursor.getInt(cursor.getColumnIndex("_id")));
			
			// present options
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle(selectedContact.first_name + " " + selectedContact.last_name);
			ad.setNegativeButton("Cancel", null);
			
			CharSequence[] options;
			
			// With both phone and email there are two items, call then email. Otherwise there is
			// one item: call if a phone exists, else email.
			if (selectedContact.phone != null && !selectedContact.phone.isEmpty() &&
					selectedContact.email != null && !selectedContact.email.isEmpty())
			{
				options = new CharSequence[] {"Call: " + selectedContact.phone,
						"Email: " + selectedContact.email};
			}
			else
			{
				options = new CharSequence[1];
				if (selectedContact.phone != null && !selectedContact.phone.isEmpty())
					options[0] = "Call: " + selectedContact.phone;
				else
					options[0] = "Email: " + selectedContact.email;
			}
			
			// With neither phone nor email, the dialog shows only a message and Cancel, and the
			// options built above go unused.
			if ((selectedContact.phone == null || selectedContact.phone.isEmpty()) &&
					(selectedContact.email == null || selectedContact.email.isEmpty()))
			{					
				ad.setMessage("No phone or email information available");
				ad.show();
				return;
			}
			
			ad.setItems(options, new DialogInterface.OnClickListener()
			{				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The item mapping follows how the options were built. In the single-item case
					// it picks by which field is present, and with two items index 0 calls and
					// index 1 emails.
					if (selectedContact.phone == null || selectedContact.phone.isEmpty() ||
							selectedContact.email == null || selectedContact.email.isEmpty())
					{
						if (selectedContact.phone != null && !selectedContact.phone.isEmpty())
							callPhone();
						else
							emailContact();
					}
					else if (which == 0)
					{
						callPhone();
					}
					else
					{
						emailContact();
					}
				}
			});			
			ad.create().show();
		}
		catch (SQLException e)
		{
			// A lookup failure is reported through App, and no dialog appears.
			App.reportError("PhoneDirectoryActivity", e, "Error when clicked on phone directory item");
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		progressBar.setVisibility(View.GONE);
		
		// The first result creates and installs the adapter. Later results swap in the new cursor
		// and rebuild the section index so that fast scroll matches the new rows.
		if (adapter == null)
		{
			adapter = new ContactAdapter(this, cursor);
			setListAdapter(adapter);
		}
		else
		{
			adapter.swapCursor(cursor);
			adapter.updateCursor(cursor);
		}

		getListView().setFastScrollEnabled(true);
		getListView().setEmptyView(emptyView);
				
		// The always-visible fast-scroll thumb is turned on only on KitKat and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			getListView().setFastScrollAlwaysVisible(true);
	}
		
	/**
	 * Starts the first load. initLoader reuses loader 0 if it already exists instead of starting a
	 * new one.
	 */
	void loadContacts()
	{
		progressBar.setVisibility(View.VISIBLE);

		// initialize the loader to load the list of records
		getLoaderManager().initLoader(0, null, this);
	}	
}
