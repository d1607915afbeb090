/*
 * Persists a patient through ORMLite, keyed by _id. updateFromJson copies JSON keys onto
 * same-named declared fields by reflection and encrypts every string with AesCrypto on the way in,
 * so the text fields hold ciphertext until decryptFields replaces them in place with plaintext.
 * Physician links are read from the PatientPhysician table, privileges form a bit mask, and a
 * fixed sentinel date stands in for a patient never seen.
 */
package com.rennotia.practiceunite.model;

import android.util.Log;

import com.rennotia.practiceunite.orm.DatabaseHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

@DatabaseTable
public class Patient extends JsonModelBinder implements Serializable  {

	@DatabaseField(columnName="_id", id=true)
	public int id;
	
	@DatabaseField
	public String last_name;

	@DatabaseField
	public String first_name;
	
	@DatabaseField
	public String group;

	@DatabaseField
	public String tag;
	
	@DatabaseField
	public Date birthdate;
	
	@DatabaseField
	public String issues;
	
	@DatabaseField
	public String hpi;
	
	@DatabaseField
	public String lab;
	
	@DatabaseField
	public String meds;
	
	@DatabaseField
	public String notes;
	
	@DatabaseField
	public String location;
	
	@DatabaseField
	public boolean updated = false;

	@DatabaseField
	public boolean muted;

	@DatabaseField
	public Date last_seen_date;

	/**
	 * Starts at the sentinel from defaultLastSeenTime instead of null;
	 * PatientDisplayModel.getLastSeen shows nothing for a time text that begins with that
	 * sentinel.
	 */
	@DatabaseField
	public Date last_seen_time = defaultLastSeenTime();
	
	@DatabaseField 
	public int care_physician;
	
	/**
	 * Bit mask of privileges, read through getPrivs and hasPrivilege.
	 */
	@DatabaseField
	private int privs;

	@DatabaseField
	public Date updated_at;
	
	@DatabaseField
	public Date deleted_at;

	@DatabaseField(columnName="last_updated_by", foreign=true)
	public Physician last_updated_by;

	public Patient() {
	}
		
	/**
	 * Handles one key at a time: a key with no matching declared field, a field of another type,
	 * or a parse failure is skipped silently without stopping the remaining keys. A JSON null
	 * leaves int, boolean, float and Date fields unchanged.
	 */
	public void updateFromJson(JSONObject json)
	{
		Iterator<String> keys = json.keys();
	
		while (keys.hasNext()) {
	
			String key = (String) keys.next();
	
			try {
				// Only fields declared on Patient itself are matched, by the exact JSON key.
				Field modelField = Patient.class.getDeclaredField(key);
	
				if (modelField.getType().isAssignableFrom(int.class)) {
					if (!json.isNull(key)) {
						modelField.setInt(this, json.getInt(key));
					}
				} else if (modelField.getType().isAssignableFrom(boolean.class)) {
					if (!json.isNull(key)) {
						modelField.setBoolean(this, json.getBoolean(key));
					}
				} else if (modelField.getType().isAssignableFrom(String.class)) {
					// A JSON null clears the string field; any other value is stored as
					// AesCrypto's Base64 ciphertext, never as plaintext.
					String value = null;
					if (!json.isNull(key)) {
						value = AesCrypto.encryptBase64(json.getString(key));
					}
					modelField.set(this, value);
				} else if (modelField.getType().isAssignableFrom(float.class)) {
					if (!json.isNull(key)) {
						modelField.setFloat(this, (float) json.getDouble(key));
					}
				} else if (modelField.getType().isAssignableFrom(Date.class)) {
					if (!json.isNull(key)) {
						Date date;
						// birthdate is a date without a time, parsed in the device's default time
						// zone; every other date carries a time of day read as UTC, with kk taking
						// hours 1 to 24.
						if (key.equals("birthdate")) {
							SimpleDateFormat dateFormat = new SimpleDateFormat(
									"yyyy-MM-dd", Locale.US);
							date = dateFormat.parse(json.getString(key));
						} else {
							SimpleDateFormat dateFormat = new SimpleDateFormat(
									"yyyy-MM-dd kk:mm:ss", Locale.US);
							dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
							date = dateFormat.parse(json.getString(key));
						}
						modelField.set(this, date);
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Collects the physician id of each PatientPhysician row whose patient_id equals this id, in
	 * query order; rows without a physician are skipped, a physician linked twice appears twice,
	 * and no links give an empty list.
	 */
	public List<Integer> getPhysicianIds(DatabaseHelper helper) throws SQLException {
		List<Integer> ids = new ArrayList<Integer>();
		
		for (PatientPhysician pp : helper.getPatientPhysicianDao().queryBuilder()
				.where().eq("patient_id", this.id).query()) {
			if (pp.physician != null)
				ids.add(pp.physician.id);
		}
		
		return ids;
	}
	
	/**
	 * Returns what super.clone produces, cast to Patient; no field is copied or changed here.
	 */
	public Object clone() throws CloneNotSupportedException {
		Patient patient;

		
		patient = (Patient) super.clone();
		
		return patient;
	}
	
	/**
	 * Fills fields through updateFromJson instead of populateFrom, so string fields arrive
	 * encrypted.
	 */
	public Patient(JSONObject json) {
		super();
		updateFromJson(json);
	}
	
	/**
	 * Decrypts all ten string fields in place and returns this for chaining; it assumes they still
	 * hold ciphertext, so run it once per instance.
	 */
	public Patient decryptFields(){
		
		this.last_name = AesCrypto.decryptBase64(this.last_name);
		this.first_name = AesCrypto.decryptBase64(this.first_name);
		this.group = AesCrypto.decryptBase64(this.group);
		this.tag = AesCrypto.decryptBase64(this.tag);
		this.issues = AesCrypto.decryptBase64(this.issues);
		this.hpi = AesCrypto.decryptBase64(this.hpi);
		this.lab = AesCrypto.decryptBase64(this.lab);
		this.meds = AesCrypto.decryptBase64(this.meds);
		this.notes = AesCrypto.decryptBase64(this.notes);
		this.location = AesCrypto.decryptBase64(this.location);

	return this;	
	}
	
	/**
	 * Parses the sentinel in the device's default time zone and returns null only if that parse
	 * fails.
	 */
	public Date defaultLastSeenTime() {
	    try {
	        SimpleDateFormat df = new SimpleDateFormat("yyyy-M-d HH:mm:ss", Locale.US);
	        return df.parse("2000-01-01 00:00:00");
	    } catch (Exception e) {
	    	Log.i("Patient","Error in parsing default date");
	        e.printStackTrace();
	        return null;
	    }
	}


	public int getPrivs() {
		return privs;
	}
	
	/**
	 * True only for a positive mask that contains every bit of flag: privs 6 passes flag 2 and
	 * flag 6 but not flag 1, and a zero or negative mask grants nothing.
	 */
	public boolean hasPrivilege(int flag) {
		return privs > 0 && (privs & flag) == flag;
	}

	/**
	 * False when last_seen_date is null, exactly equals the sentinel to the millisecond, or the
	 * sentinel cannot be parsed.
	 */
	public boolean hasLastSeen() {
		if(this.last_seen_date != null ){
			try {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-M-d HH:mm:ss", Locale.US);
				Date default_date = df.parse("2000-01-01 00:00:00");
				if(this.last_seen_date.compareTo(default_date)!=0)
					return true;
				else
					return false;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		else
			return false;
	}
	
	public void clearLastSeen() {
		this.last_seen_date = null; 
	}
	
	/**
	 * Decrypts the stored name fields on each call to build "Last, First".
	 */
	public String toString() {
		return AesCrypto.decryptBase64(last_name) + ", " + AesCrypto.decryptBase64(first_name);
	}
}
