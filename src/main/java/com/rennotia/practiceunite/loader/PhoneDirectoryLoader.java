/*
 * Writes a phone directory fetched from the server into the local database and never returns a
 * cursor. loadInBackground parses the stored JSON response, syncs its array into the contact table
 * inside one transaction and records the response's completedAt as the last sync time.
 */
package com.rennotia.practiceunite.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.model.PhoneDirectoryContact;
import com.rennotia.practiceunite.orm.DatabaseHelper;
import com.rennotia.practiceunite.util.ModelSync;
import com.j256.ormlite.dao.Dao;

import org.json.JSONArray;
import androidx.loader.content.CursorLoader;

public class PhoneDirectoryLoader extends CursorLoader {
	
	String json;
	
    public PhoneDirectoryLoader(Context context, String json) {
        super(context);
        this.json = json;
    }
	
	/**
	 * Dropping the JSON on reset makes any later load return null without writing again.
	 */
	@Override
	public void reset() {
		super.reset();
		if(json != null)
			json = null;
	}

	@Override
	public Cursor loadInBackground() {
		
		if(json == null)
			return null;
		
		// A helper is created for each load, so the finally below closes it on every path.
		DatabaseHelper helper = new DatabaseHelper(getContext());
        try {
        	
        	SQLiteDatabase db = helper.getWritableDatabase();
        	// endTransaction in the inner finally rolls back unless setTransactionSuccessful was
        	// reached; a failing sync also skips saving the sync time.
        	db.beginTransaction();
        	try {
        	
        	ServerResponse resp = new ServerResponse(json);

            Dao<PhoneDirectoryContact,Integer> pdContactsDao = helper.getPhoneDirectoryContactDao();
            ModelSync.syncPhoneDirectory((JSONArray)resp.response, pdContactsDao);
            App.setStringPref("phone_directory_synced_at", resp.completedAt, getContext());
            db.setTransactionSuccessful();
        	} finally {
	        db.endTransaction();
        	}
        } catch (Exception e) {
            App.reportError("PhoneDirectoryLoader", e, "Error saving phone directory");
        } finally {
            helper.close();
        }
        return null;
	}
}
