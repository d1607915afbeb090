/*
 * Persists an on-call category row through ORMLite, keyed by _id, holding names, an agency and a
 * plain integer location_id rather than a foreign reference, and fills itself from JSON through
 * populateFrom.
 */
package com.rennotia.practiceunite.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

@DatabaseTable
public class OnCallCategory extends JsonModelBinder implements Serializable {

	@DatabaseField(columnName="_id", id=true)
	public int id;
	
	@DatabaseField
	public String name;
	
	@DatabaseField
	public String labbrev;

	@DatabaseField
	public String lname;
	
	@DatabaseField
	public String agency_name;
	
	@DatabaseField
	public int location_id;
	
	@DatabaseField
	public Date deleted_at;
	
	public OnCallCategory() {
		
	}
	
	public OnCallCategory(JSONObject json) {
		super();
		populateFrom(json);
	}
}
