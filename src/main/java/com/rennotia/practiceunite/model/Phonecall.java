/*
 * Call log entity with one static entry point that records a call keyed by caller name. A name
 * that already has rows only gets its update time refreshed, while a new name gets a fresh row
 * with a generated id.
 */
package com.rennotia.practiceunite.model;

import com.rennotia.practiceunite.misc.App;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class Phonecall extends JsonModelBinder implements Serializable {
	
	@DatabaseField(columnName="_id", generatedId=true)
	public int id;
	
	@DatabaseField
	public Date created_at;
	
	@DatabaseField
	public Date updated_at;

	@DatabaseField
	public boolean answered;	
	
	@DatabaseField
	public boolean inbound;	
	
    @DatabaseField
    public String name;		
    
	@DatabaseField
	public String number;
	
	@DatabaseField
	public int pid;		
	
	public Phonecall() {}
	
	public static void recordCall(String number, String name, int pid, boolean inbound) {
		
		Phonecall pCall = new Phonecall();
		pCall.answered  = false;
		pCall.inbound 	= inbound;
		pCall.name 		= name;
		pCall.number 	= number;	
		pCall.pid 		= pid;
		
		try {
			Dao<Phonecall, Integer>phoneCallDao = App.getDatabaseHelper().getPhonecallDao();
			
			// Matching is by name alone: when rows exist, every row with that name gets updated_at
			// set to now, and the number, pid and direction passed in are not written.
			List<Phonecall> dbRecords = phoneCallDao.queryForEq("name", name);
			if (dbRecords.size() != 0) {
				UpdateBuilder<Phonecall, Integer> updateBuilder = phoneCallDao.updateBuilder();
				updateBuilder.updateColumnValue("updated_at", new Date()).where().eq("name", name);
				updateBuilder.update();		
			} else {
				// Only new rows get created_at and are stored with answered false; updated_at
				// stays null until a later call with the same name.
				pCall.created_at = new Date();
				phoneCallDao.create(pCall);
			}			

		} catch (SQLException e) {
			e.printStackTrace();
		}		
		
	}
	
}
