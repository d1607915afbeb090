/*
 * Links one Patient to one Physician as an ORMLite row with a generated id;
 * Patient.getPhysicianIds reads these rows by their patient_id column.
 */
package com.rennotia.practiceunite.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class PatientPhysician extends JsonModelBinder {

	@DatabaseField(generatedId=true)
	int id;

	@DatabaseField(foreign = true)
	public Patient patient;

	@DatabaseField(foreign = true)
	public Physician physician;
	
}
