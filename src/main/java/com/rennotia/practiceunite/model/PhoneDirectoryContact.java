/*
 * Directory contact entity stored by ORMLite, whose primary key is taken as given rather than
 * generated, and whose other columns may all hold null. ORMLite builds it empty through the
 * no-argument constructor, and the JSON constructor hands it to the inherited populateFrom.
 */
package com.rennotia.practiceunite.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

@DatabaseTable
public class PhoneDirectoryContact extends JsonModelBinder implements Serializable {
	
	@DatabaseField(columnName="_id", id=true)
	public int id;
	
	@DatabaseField(canBeNull=true)
	public Date created_at;
	
	@DatabaseField(canBeNull=true)
	public Date deleted_at;
	
	@DatabaseField(canBeNull=true)
	public String email;
	
	@DatabaseField(canBeNull=true)
	public String first_name;
	
	@DatabaseField(canBeNull=true)
	public String last_name;
	
	@DatabaseField(canBeNull=true)
	public String job_title;
	
	@DatabaseField(canBeNull=true)
	public String phone;
	
	@DatabaseField(canBeNull=true)
	public String suffix;	
	
	@DatabaseField(canBeNull=true)
	public Date updated_at;
	
	/**
	 * Without foreignAutoRefresh, a contact read from the database carries a Hospital with only
	 * its id filled in.
	 */
	@DatabaseField(foreign=true, canBeNull=true)
	public Hospital hospital;
	

	public PhoneDirectoryContact() {
		// Default constructor used by ORMLite
	}

	public PhoneDirectoryContact(JSONObject json) {
		populateFrom(json);
	}
	
}
