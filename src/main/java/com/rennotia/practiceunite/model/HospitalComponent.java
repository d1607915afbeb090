/*
 * Persists a hospital component, a typed and positioned module with icon, config and badge,
 * through ORMLite, and builds and saves the rows of its notification settings screen.
 * getSettingItems reads sound configs from NotificationSounds and lays out a header and a sound
 * row, plus reminder rows for the Secure Text and Consult types. saveSetting writes a chosen value
 * back into the JSON preference stored for the matching key. Whether the component counts as a
 * physician component is looked up from its menu items in the database on each call.
 */
package com.rennotia.practiceunite.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.rennotia.practiceunite.NotificationSettingsActivity;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.NotificationSounds;
import com.rennotia.practiceunite.misc.NotificationSounds.ConditionType;
import com.rennotia.practiceunite.orm.DatabaseHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class HospitalComponent extends JsonModelBinder implements Serializable {
	
	@DatabaseField(columnName = "_id", id = true)
	public int id;

	@DatabaseField
	public String name;
		
	@DatabaseField(foreign=true)
	public Hospital hospital;

	@DatabaseField
	public int position;
	
	@DatabaseField
	public String type;
	
	@DatabaseField
	public String icon;

	@DatabaseField
	public String config;
	
	@DatabaseField
	protected String badge;

	/**
	 * Filled once when the class loads with ten exact type strings, Consult and Consult2 among
	 * them.
	 */
	public static Set<String> knownTypes;
	static {
		knownTypes = new HashSet<String>();
		knownTypes.add("Secure Text");
		knownTypes.add("Consult");
		knownTypes.add("Consult2");
		knownTypes.add("Referral");
		knownTypes.add("News");
		knownTypes.add("Alerts");
		knownTypes.add("Feedback");
		knownTypes.add("CEO Connect");
		knownTypes.add("Events");
		knownTypes.add("Patients");
	}
	
	public HospitalComponent() {
		
	}

	public HospitalComponent(JSONObject json) {
		super();
		populateFrom(json);
	}

	public String getIconPath() {
		return "/uploads/components/" + this.icon; 
	}
	
	/**
	 * Always starts with a header named after the component, then a row for the new-item sound.
	 * Physician components look up that sound under the "Lab Results" type instead of their own;
	 * isPhysicianComponent opens the database on each call and can run twice here.
	 */
	public ArrayList<NotificationSettingsActivity.SettingListItem> getSettingItems() throws JSONException {
		ArrayList<NotificationSettingsActivity.SettingListItem> settingItems = new ArrayList();
		settingItems.add(new NotificationSettingsActivity.HeaderRow(name));

		JSONObject config = (JSONObject) NotificationSounds.getSoundConfig(isPhysicianComponent()? "Lab Results" : type, name, ConditionType.ConditionNew);
		
		// Only these two types get reminder rows; every other type ends after the single sound
		// row.
		if(((this.type.equals("Secure Text")) || (this.type.equals("Consult")))) {
			
			settingItems.add(new NotificationSettingsActivity.SettingRow(ConditionType.ConditionNew, config.getString("sound"), this));
			JSONArray reminders = null;
			
			// Reminders come from the stored config when it has them; otherwise the default config
			// for Consult or Secure Text supplies them, chosen by the component name rather than
			// its type.
			if(config.has("reminders") && config.optString("reminders")!= null) {
				reminders = new JSONArray(config.optString("reminders"));
			} else {
				Bundle defaultSounds = NotificationSounds.getDefaultSoundConfigs();
				String DefName = "";
				ConditionType ConstName = ConditionType.ConditionNew;
				if(this.name.equalsIgnoreCase("Consult")) {
					DefName = "Consult";
				} else {
					DefName = "Secure Text";
				}
				String key = NotificationSounds.soundKey(DefName, ConstName);
				JSONObject tempConfig = new JSONObject(defaultSounds.getString(key));
				reminders = new JSONArray(tempConfig.getString("reminders"));
			}
			
			// Reminder values are taken as seconds and only the first two set the interval: [120,
			// 420] gives "2 Notification(s) | 5 Minute(s) Interval", [300] gives "1
			// Notification(s) after 5min(s)", and an empty array gives "0 Notification".
			String reminderLabel = reminders.length() + " Notification(s)";
			
			if (reminders.length() == 0) {
				reminderLabel = "0 Notification";
			} else if (reminders.length() > 1) {
				double delay = ((double) reminders.getInt(1) - reminders.getInt(0)) / 60d;
				
				// Keeps the interval positive when the first two entries are in descending order.
				if (delay < 0)
					delay = Math.abs(delay);
				
				reminderLabel += " | " + new DecimalFormat("###.#").format(delay) + " Minute(s) Interval";
			} else {
				reminderLabel += " after " + reminders.getInt(0) / 60 + "min(s)";
			}
			
			
			// The interval row is left out only for a Consult type when Consult.hasDefaultOptions
			// returns true; Secure Text always gets it.
			if (!(this.type.equals("Consult") && Consult.hasDefaultOptions()) || (this.type.equals("Secure Text"))) 
			settingItems.add(new NotificationSettingsActivity.SettingRow(ConditionType.ConditionReminderIntervals, reminderLabel, this));
			
			// Non-physician components also get reminder and receipt sound rows, each read from
			// its own config.
			if (!isPhysicianComponent()) {
				settingItems.add(new NotificationSettingsActivity.SettingRow(ConditionType.ConditionReminder, ((JSONObject)NotificationSounds.getSoundConfig(type, name, ConditionType.ConditionReminder)).getString("sound"), this));
				settingItems.add(new NotificationSettingsActivity.SettingRow(ConditionType.ConditionReciept, ((JSONObject)NotificationSounds.getSoundConfig(this.type, name, ConditionType.ConditionReciept)).getString("sound"), this));
			}

			
		} else {
			settingItems.add(new NotificationSettingsActivity.SettingRow(ConditionType.ConditionNew, config.getString("sound"), this));
		}
		
		return settingItems;
	}
	
	/**
	 * Parses the stored preference for key, or the default config bundle's value when the stored
	 * text is empty and a default exists; text that is not a JSON object makes JSONObject throw
	 * JSONException.
	 */
	public JSONObject getConfigJson(String key) throws JSONException {			
		String config = App.getStringPrefOrEmpty(key);
		if (TextUtils.isEmpty(config) && (NotificationSounds.getDefaultSoundConfigs().getString(key) != null))
			return new JSONObject(NotificationSounds.getDefaultSoundConfigs().getString(key));
		else
			return new JSONObject(config);
	}
	
	/**
	 * Opens its own DatabaseHelper and always closes it in finally. Returns true when at least one
	 * menu item of this component is named "physician", and false on any query error after
	 * printing the stack trace.
	 */
	public boolean isPhysicianComponent() {
	DatabaseHelper databaseHelper = null;
	try {
		databaseHelper = new DatabaseHelper(App.getAppContext());
		List<HospitalComponentMenuItem> list = databaseHelper.getHospitalComponentMenuItemDao()
				.queryBuilder().where().eq("hospital_component_id", this.id)
				.and().eq("name", "physician").query();
		return list.size() > 0;
		
	} catch (Exception e) {
		e.printStackTrace();
	} finally {
		if (databaseHelper != null)
			databaseHelper.close();
	}
		return false;
	}
	
	/**
	 * Clears the badge on this object only; nothing is saved here.
	 */
	public void clearBadge() {
		this.badge = null;
	}
	
	/**
	 * An interval change rewrites the "reminders" entry inside the same JSON that holds the
	 * new-item sound. Dropdown text such as "Chime (Default)" is reduced to "Chime" before it is
	 * stored.
	 */
	public void saveSetting(ConditionType conditionType, Object value, Context context) throws JSONException
	{
		JSONObject config;
				
		// Reminder intervals are stored in the "new" notification config
		String key = NotificationSounds.soundKey(name, (conditionType == ConditionType.ConditionReminderIntervals)? ConditionType.ConditionNew : conditionType);
		config = getConfigJson(key); 

		// HACK: The drop down value comes with some text that needs to be removed
		if (value instanceof String)
			value  =((String) value).replace("(Default)", "").trim();
		
		switch (conditionType) {
		case ConditionNew:
			config.put("sound", value);
			
		    // Choosing one of the silent options for new items also copies it into the reminder
		    // config under the reminder key, so reminders follow the same choice.
		    if((Arrays.asList(soundOptions).contains(value)) ) {
		    	
		    	String reminderKey = NotificationSounds.soundKey(name, ConditionType.ConditionReminder);
		    	JSONObject reminderConfig = (JSONObject) NotificationSounds.getSoundConfig(type, name, ConditionType.ConditionReminder);
		    	reminderConfig.put("sound", value);
				App.setStringPref(reminderKey,	reminderConfig.toString(), context);
		    }
			
			break;
		case ConditionReminderIntervals:
			config.put("reminders", value);
			break;

		default:
			config.put("sound", value);
			break;
		}

		// Stores the updated config under the same key it was read from.
		App.setPref(key, config, context);
	}
	
	/**
	 * Instance array set at construction; values are matched by exact text after the "(Default)"
	 * suffix has been removed.
	 */
	private String[] soundOptions =  {"Silence (Vibrate Only)", "No Messages", "No Sounds & No Vibrate" };
	
	

}
