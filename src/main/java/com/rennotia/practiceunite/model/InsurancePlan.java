/*
 * Persists an insurance plan through ORMLite, keyed by _id, with a foreign collection of consults,
 * and defines equality by id alone so separately loaded copies of a plan compare equal.
 */
package com.rennotia.practiceunite.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

@DatabaseTable
public class InsurancePlan extends JsonModelBinder implements Serializable {

	@DatabaseField(columnName="_id", id=true)
	public int id;

	@DatabaseField
	public String name;
	
	@DatabaseField
	public Date created_at;
	
	@DatabaseField
	public Date updated_at;
	
	@DatabaseField
	public Date deleted_at;

	@ForeignCollectionField
	ForeignCollection<Consult> consults;
		
	public InsurancePlan() {}

	/**
	 * Two plans with the same id are equal even when their names or dates differ.
	 */
	public boolean equals(Object object) {
		if (object == null)
			return false;
		return ((InsurancePlan) object).id == this.id;
	}
	
	/**
	 * Equal plans always share this hash, so the equals contract holds, but every plan lands in
	 * one bucket and hash-based lookups scan all entries.
	 */
	public int hashCode() {
		// constant hash; equality is decided by id alone
		return 42;
	}
	
	public InsurancePlan(JSONObject json) {
		super();
		populateFrom(json);
	}
}
