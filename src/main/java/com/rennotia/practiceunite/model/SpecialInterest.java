/*
 * Special interest entity tied to a Physician and, when set, a Hospital, filled from JSON through
 * populateFrom and compared by id alone.
 */
package com.rennotia.practiceunite.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

@DatabaseTable
public class SpecialInterest extends JsonModelBinder implements Serializable {
	
	@DatabaseField(columnName="_id", id=true) 
	public int id;
	
	@DatabaseField
	public Date created_at;
	
	@DatabaseField
	public Date updated_at;
	
	@DatabaseField
	public String name;	
	
	@DatabaseField
	public boolean is_approved;	
	
	@DatabaseField(foreign=true, canBeNull=true)
	public Hospital hospital;		
	
	@DatabaseField(foreign=true)
	public Physician physician;	

	public SpecialInterest() {
		// zero-argument constructor used by ORMLite
	}

	public SpecialInterest(JSONObject json) {
		populateFrom(json);
	}	
	
	@Override
	public boolean equals(Object o) {		
		SpecialInterest si;
		
		if (o == null) return false;		
		// Only the id is compared, so two interests with different names but the same id count as
		// equal.
		si = (SpecialInterest) o;
		
		if (si.id == this.id) {
			return true;
		} else {
			return false;
		}
	}
		
	  @Override
	  public int hashCode() {
	    // A constant keeps equal objects hashing alike, as equals requires, at the cost of placing
	    // every instance in one hash bucket.
	    return 42; // any arbitrary constant will do 
	  }	
	
}
