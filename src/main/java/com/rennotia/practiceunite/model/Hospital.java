/*
 * Persists a hospital row through ORMLite, keyed by _id, with foreign collections of directory
 * contacts, survey questions and news items that reference it, and builds itself from JSON through
 * populateFrom. Static helpers read app-wide preferences and the stored deletion time to answer
 * feature toggles and to build a localized label for how far back data can be retrieved.
 */
package com.rennotia.practiceunite.model;

import android.text.TextUtils;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.misc.App;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

@DatabaseTable
public class Hospital extends JsonModelBinder implements Serializable {

	@DatabaseField(columnName = "_id", id = true)
	public int id;

	@DatabaseField
	public String name;
	
	@DatabaseField
	public Date updated_at;

	@DatabaseField
	public Date created_at;

	@DatabaseField
	public String logo;

	@DatabaseField
	public String city;

	@DatabaseField
	public String state;

	@DatabaseField
	public String api_url;

	@DatabaseField
	public String scheduling_url;

	@DatabaseField
	public String emr_phone;

	@DatabaseField
	public boolean it_connect_enabled;

	@DatabaseField
	public boolean phone_directory_enabled;
	
	@DatabaseField
	public boolean ceo_connect_enabled;
	
	@DatabaseField
	public int password_timeout;
	
	@DatabaseField
	public String it_phone;
	
	@DatabaseField
	public String it_email;
	
	@DatabaseField
	public int ceo_id;
	
	@DatabaseField
	public int ceo_connect_administrator_id;

	@DatabaseField
	public int deletion_time;
	
	/**
	 * ORMLite fills this from the rows whose foreign hospital column points at this hospital's id.
	 */
	@ForeignCollectionField
	ForeignCollection<PhoneDirectoryContact> contacts;
	
	@ForeignCollectionField
	ForeignCollection<SurveyQuestion> questions;
	
	@ForeignCollectionField
	ForeignCollection<NewsItem> news;
	
	public Hospital() {}

	public Hospital(JSONObject json) {
		super();
		populateFrom(json);
	}

	/**
	 * True only when the "patient-information" string preference is non-empty; a missing
	 * preference yields null, which TextUtils.isEmpty treats as empty.
	 */
	public static boolean isPatientInformationEnabled() {
		return (TextUtils.isEmpty(App.getStringPref("patient-information", null, App.getAppContext())))? false : true;
	}
	
	public static boolean isWebviewEnabled () {
		return App.getBooleanPref("webview_enabled", false, App.getAppContext());
	}
	
	/**
	 * Returns an empty label when the deletion time is zero or less. Otherwise the value is
	 * divided by 60 with integer division, e.g. 3000 becomes 50; results up to 48 use the hours
	 * string, and larger ones are split into whole days and leftover hours, so 50 gives 2 and 2.
	 */
	public static String getRetrieveWindowLabel() {
		long retrieveHours = App.getDeletionTime(App.getDatabaseHelper());
		if (retrieveHours <= 0)
			return "";

		// integer division, then widened to float
		float days = (retrieveHours / 60L);
		if (days <= 48.0f) {
			return String.format(App.getAppContext().getString(R.string.retrieve_past_hours), Math.round(days));
		} else {
			int dayCount = (int)days / 24;
			int hourCount = (int)days % 24;
			return String.format(App.getAppContext().getString(R.string.retrieve_past_days), dayCount, hourCount);
		}
	}
	
	/**
	 * Appends the stored logo name to a fixed relative folder; a null logo ends the path with the
	 * text "null".
	 */
	public String getLogoPath() {
		return "/uploads/hospitals/" + this.logo; 
	}
}
