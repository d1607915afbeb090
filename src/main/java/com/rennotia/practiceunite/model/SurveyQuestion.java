/*
 * Survey question entity with a visibility window, read and answered timestamps, a type, integer
 * scale bounds and options kept as one string; ORMLite builds it empty, or populateFrom fills it
 * from JSON.
 */
package com.rennotia.practiceunite.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

@DatabaseTable
public class SurveyQuestion extends JsonModelBinder implements Serializable {
	
	@DatabaseField(columnName="_id", id=true) 
	public int id;
	
	@DatabaseField
	public Date answered_at;
	
	@DatabaseField
	public Date created_at;
	
	@DatabaseField
	public Date deleted_at;
	
	@DatabaseField
	public Date read_at;	
	
	@DatabaseField
	public Date updated_at;	
	
	@DatabaseField
	public Date visible_from;	
	
	@DatabaseField
	protected Date visible_until;	
	
	@DatabaseField
	public String type;
	
	@DatabaseField
	public int scale_min;	
	
	@DatabaseField
	public int scale_max;		
	
	@DatabaseField
	public String text;	
	
	@DatabaseField
	public String options;		
	
	/**
	 * Hospital is nullable and not auto-refreshed, so a loaded question carries at most the
	 * hospital id.
	 */
	@DatabaseField(foreign=true, canBeNull=true)
	public Hospital hospital;	

	public SurveyQuestion() {
		// zero-argument constructor used by ORMLite
	}

	public SurveyQuestion(JSONObject json) {
		populateFrom(json);
	}	
	
}
