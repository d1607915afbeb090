/*
 * Persists an event row through ORMLite, keyed by the _id column and linked to one Hospital
 * through a foreign column, and fills its fields from a JSON object through the inherited
 * populateFrom.
 */
package com.rennotia.practiceunite.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

@DatabaseTable
public class Event extends JsonModelBinder implements Serializable {

	@DatabaseField(columnName="_id", id=true)
	public int id;
	
	@DatabaseField
	public String title;

	@DatabaseField
	public String location;
		
	@DatabaseField(foreign=true)
	public Hospital hospital;	

	@DatabaseField
	public Date updated_at;

	@DatabaseField
	public Date deleted_at;

	@DatabaseField
	public String short_description;

	@DatabaseField
	public long calendar_id;

	@DatabaseField
	public Date start_date;
	
	@DatabaseField
	public Date end_date;

	@DatabaseField
	public boolean allow_rsvp;
	
	/**
	 * Starts at -1 rather than 0; field initializers run before the constructor body, so
	 * populateFrom in the JSON constructor can still overwrite it.
	 */
	@DatabaseField
	public int rsvp_status = -1;
	
	@DatabaseField
	public boolean updated;
	
	@DatabaseField
	public Date viewed_at;
	
	public Event() {
	}
	
	public Event(JSONObject json) {
		super();
		populateFrom(json);
	}
}
