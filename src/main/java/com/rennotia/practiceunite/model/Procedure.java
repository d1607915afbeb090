/*
 * Procedure entity with a server-assigned key and nullable contact, type and department text;
 * ORMLite builds it empty, and the JSON constructor hands it to the inherited populateFrom.
 */
package com.rennotia.practiceunite.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

@DatabaseTable
public class Procedure extends JsonModelBinder implements Serializable {
	
	@DatabaseField(columnName="_id", id=true)
	public int id;
	
	@DatabaseField(canBeNull=true)
	public Date created_at;
	
	@DatabaseField(canBeNull=true)
	public Date deleted_at;
	
	@DatabaseField(canBeNull=true)
	public String contact;
	
	@DatabaseField(canBeNull=true)
	public String type;
	
	@DatabaseField(canBeNull=true)
	public String department;
	
	@DatabaseField(canBeNull=true)
	public Date updated_at;
	
	/**
	 * Without foreignAutoRefresh, the Hospital on a loaded row has only its id set.
	 */
	@DatabaseField(foreign=true, canBeNull=true)
	public Hospital hospital;
	

	public Procedure() {
		// Default constructor used by ORMLite
	}

	public Procedure(JSONObject json) {
		populateFrom(json);
	}
	
	
}
