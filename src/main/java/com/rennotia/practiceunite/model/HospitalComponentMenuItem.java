/*
 * Persists one named value of a hospital component's menu through ORMLite, keyed by _id with a
 * foreign hospital_component column and a position, and builds itself from JSON through
 * populateFrom.
 */
package com.rennotia.practiceunite.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONObject;

@DatabaseTable
public class HospitalComponentMenuItem extends JsonModelBinder implements
		Serializable {

	@DatabaseField(columnName = "_id", id = true)
	public int id;

	@DatabaseField
	public String name;

	@DatabaseField
	public String value;

	/**
	 * Stored as the hospital_component_id column, which isPhysicianComponent filters on together
	 * with the name "physician".
	 */
	@DatabaseField(foreign = true)
	public HospitalComponent hospital_component;

	@DatabaseField
	public int position;

	public HospitalComponentMenuItem() {
	}

	public HospitalComponentMenuItem(JSONObject json) {
		super();
		populateFrom(json);
	}
}
