/*
 * Shows the phone call history in a list, newest first, and lets the user dial a number or act on
 * a past call. loadCalls reads every Phonecall row through the database helper's DAO, adds sample
 * calls when the table is empty, and sorts them with RecentFirstComparator. refreshCalls stores
 * the result in the calls field and binds a fresh CallLogAdapter to listView. Each row stores its
 * position in the info button's tag, which onInfoButtonClick passes to showCallOptions to index
 * back into the same calls list. Dialing records the call and then calls refreshCalls, and
 * onRestart reloads the list when the activity returns from being stopped.
 */
package com.rennotia.practiceunite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.model.Phonecall;
import com.rennotia.practiceunite.model.Physician;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Displays the call log, most recent calls first
 */
public class CallLogActivity extends PracticeUniteActivity
{
	/**
	 * Calls currently shown, in display order. The adapter and showCallOptions index into this
	 * list by row position, so it should be replaced only together with the adapter, as
	 * refreshCalls does.
	 */
	List<Phonecall>  calls;
	
	CallLogAdapter adapter;
	
	/**
	 * Must be set before refreshCalls runs, because refreshCalls binds the adapter to it without a
	 * null check.
	 */
	ListView listView;
	
	/**
	 * Orders calls newest first by the time of their last update, using creation time when
	 * updated_at is null.
	 */
	public class RecentFirstComparator implements Comparator<Object>
	{
	
		/**
		 * Both arguments are cast to Phonecall, so the list being sorted must hold only Phonecall
		 * objects.
		 */
		public int compare(Object lhso, Object rhso)
		{	
			Phonecall lhs = (Phonecall) lhso;
			Phonecall rhs = (Phonecall) rhso;
			
			Date lhsDate;
			Date rhsDate;
			
			lhsDate = (lhs.updated_at != null) ? lhs.updated_at : lhs.created_at;
			rhsDate = (rhs.updated_at != null) ? rhs.updated_at : rhs.created_at;
			
		    Log.i("PhonecallsActivity", "inside sort LHS " + lhsDate + "RHS " + rhsDate);
			Log.i("PhonecallsActivity", "Date result: " + lhsDate.compareTo(rhsDate));
		
			// The arguments are reversed so that later dates come first: if lhs is newer,
			// rhsDate.compareTo(lhsDate) is negative and lhs sorts ahead.
			return (rhsDate.compareTo(lhsDate));

		}
	
	}
	
	/**
	 * Returns all stored calls sorted newest first and also assigns them to the calls field. DAO
	 * errors reach the caller as exceptions.
	 */
	private List<Phonecall> loadCalls() throws Exception
	{
		Dao<Phonecall, Integer> dao = getDatabaseHelper().getPhonecallDao();
		
		dao.queryBuilder().orderBy("created_at", false);
		calls = dao.queryForAll();
		
		// When the table has no rows, five in-memory sample calls are added to the returned list
		// for display. This method never writes them through the DAO, so the table stays empty.
		if (calls.isEmpty()) {
			
			Phonecall call = new Phonecall();
			call.answered = true;
			call.inbound = false;
			call.name = "Jenny";
			call.number = "867-5309";
			call.created_at = new Date(2014, 10, 19, 5, 15);
			calls.add(call);
			
			call = new Phonecall();
			call.answered = true;
			call.inbound = true;
			call.name = "Benny Goodman";
			call.number = "MU6-5000";
			call.created_at = new Date(2014, 10, 22, 11, 20);
			calls.add(call);
			
			call = new Phonecall();
			call.answered = false;
			call.inbound = false;
			call.name = "Gladys Horton";
			call.number = "BE4-5789";
			call.created_at = new Date(2014, 10, 22, 6, 22);
			calls.add(call);
			
			call = new Phonecall();
			call.answered = false;
			call.inbound = true;
			call.name = "Athens, GA";
			call.number = "606-0842";
			call.created_at = new Date(2014, 10, 21, 9, 20);
			calls.add(call);
			
			call = new Phonecall();
			call.answered = true;
			call.inbound = false;
			call.name = "Etta James";
			call.number = "842-3089";
			call.created_at = new Date(2014, 10, 19, 5, 55);
			calls.add(call);
		}
		
		
    		// The in-memory sort also orders the sample calls, which never go through a query.
    		Collections.sort(calls, new RecentFirstComparator());
    	
    	Log.i("PhonecallsActivity","phonecallsList"+ calls);
    	
		return calls;
	}

	private void showDialDialog()
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("Dial a number");
		ad.setMessage("Enter a number to dial");

		final EditText numberInput = new EditText(this);
		// The numeric input type brings up a number keyboard for the dial field.
		numberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		ad.setView(numberInput);

		ad.setPositiveButton("Dial", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				String number = numberInput.getText().toString();

				// Blank or whitespace-only input closes the dialog without dialing or recording
				// anything.
				if (number.trim().length() == 0)
					return;

				CallHelper.placeDirectCall(CallLogActivity.this, number);
				// The dialed number is passed as both the name and the number argument. The
				// refresh that follows reloads the list so the new entry appears.
				Phonecall.recordCall(number, number, 0, false);
				refreshCalls();
			}
		});

		ad.setNegativeButton("Cancel", null);
		ad.create().show();
	}
		
	/**
	 * If loading throws, the stack trace is printed and calls keeps its previous contents, which
	 * are then rebound to the list.
	 */
	public void refreshCalls()
	{
		try
		{
			calls = loadCalls();
		}
		catch (Exception e)
		{			
			e.printStackTrace();
		}
		
	    Log.i("PhonecallsActivity", "PhonecallsList" + calls);
		 
		
		// A new adapter over the current calls list replaces the old one on every refresh.
		adapter = new CallLogAdapter(this, calls);
		listView.setAdapter(adapter);			
	}

	/**
	 * Only sets the layout and up navigation. The call list is loaded by refreshCalls.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phonecalls);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_phonecall_action, menu);
		return super.onCreateOptionsMenu(menu);
	}


	private class CallLogAdapter extends ArrayAdapter<Phonecall>
	{
		public CallLogAdapter(Context context, List<Phonecall> calls)
		{
			super(context, R.layout.phonecall_row_layout, calls);
		}

		/**
		 * Picks the row icon by name and looks it up among the package's drawables. Tracing the
		 * expression: an outbound answered call gives phonecall_out. An outbound unanswered call
		 * fails the first test and also the second, because !(!inbound && !answered) is false, so
		 * it gives phonecall_out. Any inbound call passes the second test and gives phonecall_in.
		 */
		private int drawableFor(boolean inbound, boolean answered)
		{
			// @formatter:off
			String identifier = (!inbound && answered) ? "phonecall_out" :
					((inbound || !answered) && !(!inbound && !answered)) ? "phonecall_in" :
					"phonecall_out";
			// @formatter:on

			return getResources().getIdentifier(identifier, "drawable", getPackageName());
		}

		/**
		 * Inflates a new row for every position without reusing convertView. It fills the row from
		 * calls.get(position), which is the same list the adapter was built with.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View rowView = LayoutInflater.from(getContext()).inflate(R.layout.phonecall_row_layout,
					parent, false);

			TextView nameView = (TextView) rowView.findViewById(R.id.textView1);
			TextView numberView = (TextView) rowView.findViewById(R.id.textView2);
			TextView dateView = (TextView) rowView.findViewById(R.id.textView3);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView1);
			ImageButton infoButton = (ImageButton) rowView.findViewById(R.id.callInfoButton);

			Phonecall call = calls.get(position);

			SimpleDateFormat timeFormat = new SimpleDateFormat("M/d h:mma", Locale.US);
			SimpleDateFormat dayFormat = new SimpleDateFormat("M/d", Locale.US);

			// The displayed time follows the same rule as the sort: updated_at if present,
			// otherwise created_at.
			Date date = (call.updated_at != null) ? call.updated_at : call.created_at;

			imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					drawableFor(call.inbound, call.answered)));

			nameView.setText(PhoneNumberUtils.formatNumber(call.name));
			numberView.setText((call.number != null) ? PhoneNumberUtils.formatNumber(call.number)
					: "");

			String today = (String) DateFormat.format("dd", new Date());
			String thenDay = (String) DateFormat.format("dd", date);

			// Only the two-digit day of month is compared with today. A match selects the
			// date-and-time pattern, and any other day selects the date-only pattern.
			dateView.setText((today.equals(thenDay)) ? timeFormat.format(date) : dayFormat.format(date));
			
			// The position is stored as an Integer tag so that onInfoButtonClick can find the call
			// this row shows.
			infoButton.setTag(position);
			
			return rowView;
		}
	}

	
	/**
	 * Reads the row position that getView stored. The clicked view must carry an Integer tag, or
	 * the cast and unboxing fail.
	 */
	public void onInfoButtonClick(View v)
	{
		showCallOptions((Integer) v.getTag());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			// The up arrow simply finishes this activity.
			case android.R.id.home:
			{
				finish();
				return true;
			}
			
			case R.id.menu_dial:
				showDialDialog();
				return true;
				
			case R.id.menu_contacts:
				RecentContactsActivity_.intent(this).start();
				return true;
			
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Reloads the calls each time the activity comes back from being stopped, which picks up calls
	 * recorded while it was hidden.
	 */
	@Override
	public void onRestart()
	{
		super.onRestart();

		refreshCalls();
	}

	/**
	 * Either opens the physician whose id matches the call's pid, or offers a one-item dialog to
	 * call the number again.
	 */
	public void showCallOptions(int position)
	{
		final Phonecall call = calls.get(position);
		final List<String> options = new ArrayList<String>();  
		Physician physician = null;
		
		try
		{
			// A query failure is only printed and leaves physician null, so the call falls through
			// to the dialog branch.
			physician = getDatabaseHelper().getPhysicianDao().queryForId(call.pid);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		
		if (physician != null)
		{
			// this is a physician - go to contact details
			Physician.openPhysicianById(this, call.pid);	
		}
		else			
		{
			// add options
			options.add("Call " + call.number);
	
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(call.name);
			builder.setAdapter(
					new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, options),
					new DialogInterface.OnClickListener()
					{								
						@Override
						public void onClick(DialogInterface dlg, int sumthin)
						{	
							try
							{
								// Here the call is recorded before dialing, the reverse of the
								// order in showDialDialog, and then the list reloads. Any
								// exception from these steps is printed.
								Phonecall.recordCall(call.number, call.name, 0, false);
								CallHelper.placeDirectCall(CallLogActivity.this, call.number);
								refreshCalls();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}	
	
					});
			
			builder.create().show();
		}	
	}
}
