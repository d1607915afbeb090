/*
 * Persists a hospital news article through ORMLite, keyed by _id and linked to its Hospital
 * through a foreign column, which is how Hospital's news collection finds it. Article, read,
 * created, updated and deleted times are kept as Dates, and the JSON constructor fills fields
 * through populateFrom.
 */
package com.rennotia.practiceunite.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

@DatabaseTable
public class NewsItem extends JsonModelBinder implements Serializable {
	
	@DatabaseField(columnName="_id", id=true)
	public int id;

	@DatabaseField
	public String text;

	@DatabaseField
	public String title;

	@DatabaseField(foreign=true)
	public Hospital hospital;

	@DatabaseField
	public Date article_date;
	
	@DatabaseField
	public Date read_at;
	
	@DatabaseField
	public Date created_at;

	@DatabaseField
	public Date updated_at;

	@DatabaseField
	public Date deleted_at;

	public NewsItem() {
    
	}
	
	public NewsItem(JSONObject json) {
		super();
		populateFrom(json);
	}
}
