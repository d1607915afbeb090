/*
 * Returns a raw Android Cursor over all hospital components ordered by ascending position, for
 * cursor-based views. The ORMLite query builder only produces the SQL string; the rows come from a
 * raw query whose underlying cursor is unwrapped.
 */
package com.rennotia.practiceunite.loader;

import android.content.Context;
import android.database.Cursor;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.model.HospitalComponent;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import androidx.loader.content.CursorLoader;

public class HospitalComponentCursorLoader extends CursorLoader {

	public HospitalComponentCursorLoader(Context context) {
		super(context);
	}

	// Called on a worker thread to perform the actual load
	@Override
	public Cursor loadInBackground() {
		Cursor cursor = null;
		try {
			Dao dao = App.getDatabaseHelper().getHospitalComponentDao();
			QueryBuilder<HospitalComponent, Integer> builder = dao.queryBuilder();
			builder.orderBy("position", true);
			GenericRawResults<HospitalComponent> rawResults = dao.queryRaw(
					builder.prepareStatementString(),
					dao.getRawRowMapper());

			// The iterator is not closed here, so the cursor it wraps stays open after it is
			// returned; on any error, including a results type other than the Android one, the
			// loader returns null.
			AndroidDatabaseResults rr = (AndroidDatabaseResults)
					rawResults.closeableIterator().getRawResults();

			cursor = rr.getRawCursor();
		} catch (Exception e) {
			App.reportError(HospitalComponentCursorLoader.class.getName(), e, "Error getting hospital " +
					"components from db");
		}
		// Return the cursor
		return cursor;
	}
}
