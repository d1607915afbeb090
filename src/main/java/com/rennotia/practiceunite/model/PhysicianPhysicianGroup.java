/*
 * Join entity linking a Physician to a PhysicianGroup under a generated id, with both references
 * auto-refreshed so queried rows carry fully loaded objects. Its default table and column names
 * are what PhysicianGroup.getPhysicianIds queries by raw SQL.
 */
package com.rennotia.practiceunite.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class PhysicianPhysicianGroup extends JsonModelBinder implements Serializable {
    
	@DatabaseField(generatedId=true) 
	int id;
	
	@DatabaseField(foreign=true, foreignAutoRefresh=true)
	public Physician physician;
	
	@DatabaseField(foreign=true, foreignAutoRefresh=true)
	public PhysicianGroup physicianGroup;
	
	public PhysicianPhysicianGroup() {
		// zero-argument constructor used by ORMLite
	}	
	
	public PhysicianPhysicianGroup(Physician physician, PhysicianGroup physicianGroup) {
		this.physician = physician;
		this.physicianGroup = physicianGroup;
	}
	
}
