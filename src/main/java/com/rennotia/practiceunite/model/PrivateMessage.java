/*
 * Private message entity that can fill itself from server JSON by reflection, matching each key to
 * a declared field of the same name and converting the value by field type. String values are
 * encrypted with AesCrypto before they are stored, dates are parsed as UTC, and keys that have no
 * field or a bad value are skipped one at a time. Several fields that are not persisted hold
 * in-memory links set by callers, and loadSender falls back to a database lookup when sender is
 * empty.
 */
package com.rennotia.practiceunite.model;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerApi;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONObject;

@DatabaseTable
public class PrivateMessage extends JsonModelBinder implements Serializable {
	
	@DatabaseField(columnName="_id", id=true)
	public int id;
	
	@DatabaseField
	public Date created_at;
	
	@DatabaseField
	public Date updated_at;
	
	@DatabaseField
	public Date delivered_at;	
	
	@DatabaseField
	public String text;
	
	@DatabaseField
	public boolean is_broadcasted;
	
	@DatabaseField
	public Date receipt_confirmed_at;
	
	@DatabaseField
	public int receipt_confirmation_type;
	
	@DatabaseField(foreign=true, foreignAutoRefresh=true)
	public Physician receiver;
	
	@DatabaseField
	public int physician_group_id;	
	
	@DatabaseField
	public int patient_id;	
	
	@DatabaseField
	public boolean hidden;	
	
	@DatabaseField
	public boolean is_ceo_connect;
	
	@DatabaseField
	public int pm_group_id;	
	
	@DatabaseField
	public Date stored_at;
	
	@DatabaseField
	public int image_id;
	
	@DatabaseField(foreign=true, foreignAutoRefresh=true)
	public Physician sender;		
	
	/**
	 * This field and the four below have no DatabaseField annotation, so ORMLite never stores or
	 * loads them; they live only on this instance.
	 */
	private long syncStamp = 0; 
	
	private PhysicianGroup physicianGroup = null;
	
	private Patient patient = null;	
	
	private Physician physicianRecord = null;	
	
	private Physician assignedPhysician = null;		
	
	public PrivateMessage() {
		// zero-argument constructor used by ORMLite
	}
	
	public PrivateMessage(JSONObject json) {
		fillFromJson(json);
	} 
	
	public void fillFromJson (JSONObject json) {
		
		Iterator it = json.keys();
		
		while (it.hasNext()) {
			String key = (String) it.next();

			// A try for each key keeps an unknown key or a malformed value from stopping the rest;
			// getDeclaredField throws for keys that name no field here.
			try {
				Field field = PrivateMessage.class.getDeclaredField(key);	
				
				// For int, boolean and float fields, a JSON null keeps the existing value; fields
				// of other types, such as the Physician references and the long syncStamp, match
				// no branch and stay as they are.
				if (field.getType().isAssignableFrom(int.class)) {
					if ( !json.isNull(key) ) {
						field.setInt(this, json.getInt(key));
					}
					
				} else if (field.getType().isAssignableFrom(boolean.class)) {
					if ( !json.isNull(key) ) {
						field.setBoolean(this, json.getBoolean(key));
					}					
					
				} else if (field.getType().isAssignableFrom(String.class)) {
					
					String fieldString = null;
					// Unlike the other branches, a JSON null here overwrites the field with null,
					// and non-null text is kept only in its encrypted Base64 form.
					if ( !json.isNull(key) ) fieldString = AesCrypto.encryptBase64(json.getString(key));
					field.set(this, fieldString);	
					
				} else if (field.getType().isAssignableFrom(float.class)) {
					if ( !json.isNull(key) ) {
						field.setFloat(this, (float) json.getDouble(key));	
					}					
					
				} else if (field.getType().isAssignableFrom(Date.class)) {
					
					Date fieldDate = null;
					if ( !json.isNull(key) ) {
						// The pattern kk reads hours 1 to 24, and the UTC zone makes the parsed
						// text count as UTC time.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						fieldDate = (Date) sdf.parse(json.getString(key));
						field.set(this, fieldDate);					
					}						
				}
					
			} catch (Exception e) {}
			
		}
		
	}
	
	public String getThumbUrl() {	
		// Example: id 57 gives the path pm/57/thumb, which ServerApi.buildApiUrl turns into a full
		// URL.
		return ServerApi.buildApiUrl("pm/" + this.id + "/thumb");
	}
	
	public String getImageUrl() {	
		return ServerApi.buildApiUrl("pm/" + this.id + "/image");
	}	
	
	public Patient getPatient() {
		return this.patient;
	}

	public PhysicianGroup getPhysicianGroup() {
		return this.physicianGroup;
	}
	
	public Physician getAssignedPhysician() {
		return this.assignedPhysician;
	}		
	
	public Physician loadSender() {
		if (this.sender == null) {
			try {
				QueryBuilder<PrivateMessage, Integer> builder = 
						App.getDatabaseHelper().getPrivateMessageDao().queryBuilder();
				// Selecting _id first puts sender_id at index 1 of the raw row.
				builder.selectColumns("_id", "sender_id");
				builder.where().eq("_id", this.id);
				
				String[] result = builder.queryRawFirst();
				// The returned Physician carries only the id and is not stored in sender, so each
				// call made while sender is null queries again.
				Physician sender = new Physician();
				sender.id = Integer.parseInt(result[1]);
				return sender;
			} catch (Exception e) {
				App.reportError(PrivateMessage.class.getName(), e, "Error 104");
				return null;
			}
		} else {
			return this.sender;
		}		
	}
	
	public Physician getPhysicianRecord() {
		return physicianRecord;
	}	
	
	public long getSyncStamp() {
		return this.syncStamp;
	}	
	
	public void setPhysicianGroup(PhysicianGroup physicianGroup) {
		this.physicianGroup = physicianGroup;
	}

	public void setReceiptConfirmedAt(Date receipt_confirmed_at) {
		this.receipt_confirmed_at = receipt_confirmed_at;
	}	
	
	public void setAssignedPhysician(Physician physician) {
		this.assignedPhysician = physician;
	}		
	
	public void setPhysicianRecord(Physician physicianRecord) {
		this.physicianRecord = physicianRecord;
	}
	
	public void setSyncStamp(long syncStamp) {
		this.syncStamp = syncStamp;
	}	
	
}
