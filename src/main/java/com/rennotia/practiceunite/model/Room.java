/*
 * Room entity holding a name, bed status and comments with nullable timestamps; its key is taken
 * as given, and the JSON constructor delegates to the inherited populateFrom.
 */
package com.rennotia.practiceunite.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class Room extends JsonModelBinder implements Serializable {
	
	@DatabaseField(columnName="_id", id=true)
	public int id;
	
	@DatabaseField(canBeNull=true)
	public Date created_at;
	
	@DatabaseField(canBeNull=true)
	public Date deleted_at;
	
	@DatabaseField(canBeNull=true)
	public String name;
	
	@DatabaseField(canBeNull=true)
	public Date updated_at;
	
	@DatabaseField(canBeNull=true)
	public String bed_status;
	
	@DatabaseField(canBeNull=true)
	public String comments;	
	

	public Room() {
		// Default constructor used by ORMLite
	}

	public Room(JSONObject json) {
		populateFrom(json);
	}
	
	
}
