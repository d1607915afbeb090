/*
 * Offers three support contacts in a list: email to the hospital IT address, a call to the
 * hospital IT phone, and email to the support address. populateOptions fills listView with the
 * labels, and onSupportOptionClicked maps a row index to its action after looking up the hospital.
 */
package com.rennotia.practiceunite;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.model.Hospital;
import com.rennotia.practiceunite.util.LinkActions;

public class SupportActivity extends PracticeUniteActivity
{
	ArrayAdapter<String> adapter;

	ListView listView;


	/**
	 * choice is the row index from populateOptions, so the order of values there must match these
	 * cases, and any other index does nothing. The hospital lookup runs first for every choice, so
	 * when no hospital is found even the support email option shows the error toast.
	 */
	public void onSupportOptionClicked(int choice)
	{
		Hospital hospital = App.getHospital(getDatabaseHelper());
				
		if (hospital == null)
		{
			App.showErrorToast("An Error occurred", SupportActivity.this);
			return;
		}
		
		switch (choice)
		{
			case 0: // email CIO
				LinkActions.sendEmail(hospital.it_email, this);
				break;
				
			case 1: // phone IT
				CallHelper.placeDirectCall(this, hospital.it_phone);
				break;
				
			case 2: // email practice unite
				// The support address comes from the supportEmail preference, with the string
				// resource as the fallback.
				LinkActions.sendEmail(App.getStringPref("supportEmail", getString(R.string.supportEmail), this), this);
				break;
			default:
				break;
		}		
	}
	
	/**
	 * listView must be set before this runs.
	 */
	void populateOptions()
	{
		String[] values = new String[] { "Connect With CIO (email)", "Phone IT support (call)", "Practice Unite support (email)"};

		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, android.R.id.text1, values);

		listView.setAdapter(adapter);					
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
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

}
