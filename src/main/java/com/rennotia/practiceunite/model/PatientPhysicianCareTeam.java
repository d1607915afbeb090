/*
 * Pairs a Patient with a Physician through foreign fields with a generated id, set to
 * auto-refresh, so reading a row also loads the full referenced Patient and Physician rather than
 * only their ids.
 */
package com.rennotia.practiceunite.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class PatientPhysicianCareTeam extends JsonModelBinder implements Serializable {

	@DatabaseField(generatedId=true)
	int id;

	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	public Patient patient;

	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	public Physician physician;

}
