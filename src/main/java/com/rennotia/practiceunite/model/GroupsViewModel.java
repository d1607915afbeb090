/*
 * Holds one group row as strings handed to the FieldInitializerBase constructor as parallel field
 * and value arrays, and turns the privileges text into an int on demand.
 */
package com.rennotia.practiceunite.model;

public class GroupsViewModel extends FieldInitializerBase {

	public String id;
	public String name;
	public String count;
	public String created_at;
	public String members;
	public String muted;
	public String privs;
	

	protected String saved;
	
	public GroupsViewModel(String[] fields, String[] values) {
		super(fields, values);
	}

	/**
	 * Falls back to 0 whenever privs cannot be parsed, including null; "5" yields 5 and "abc"
	 * yields 0.
	 */
	public int getPrivs() {
		int privileges = 0;
		try {
			privileges = Integer.parseInt(this.privs);
		} catch (NumberFormatException e) {
		}
		return privileges;
	}
	
	public String toString() {
		return this.id + " " + this.name + " " + this.count;
	}
}
