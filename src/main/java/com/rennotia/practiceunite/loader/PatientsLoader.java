/*
 * Loads patients for display, each with a count of unconfirmed private messages addressed to the
 * signed-in user. The rows come from one raw SQL query, are mapped into PatientDisplayModel and
 * are then sorted by location and name in the requested direction.
 */
package com.rennotia.practiceunite.loader;

import android.content.Context;

import com.rennotia.practiceunite.loader2.ResultLoader;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.model.PatientDisplayModel;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PatientsLoader extends ResultLoader<List<PatientDisplayModel>> {

	private boolean ascending = false;
	/**
	 * 10 limits the list to the user's own patients through patientphysician; 11, the default,
	 * adds no such join.
	 */
	private int listType = 11;
	
	public PatientsLoader(Context context, int listType, boolean ascending) {
		super(context);

		// Values other than 10 or 11 are ignored, leaving the default 11.
		if(listType == 11 || listType == 10)
			this.listType = listType;
		
		this.ascending = ascending;
	}
	
	@Override
	public List<PatientDisplayModel> loadInBackground() {

		try {
			int userId = App.getUserId(getContext());
            // The LEFT JOIN keeps patients with no matching messages, for whom count(pm._id) is 0;
            // the unread conditions sit in the ON clause so they don't drop those patients.
            String sql = "SELECT " +
                            "p._id as pid,first_name,last_name,location,last_seen_date as last_seen_time,p.updated, " +
                            "count(pm._id) AS unread " +
                        "FROM patient p LEFT JOIN privatemessage pm ON  pm.patient_id = p._id and pm.receipt_confirmed_at is null and pm.receiver_id = " + userId;

            if (listType == 10) {
                // My Patients
                sql += " JOIN patientphysician pp on pp.patient_id = p._id WHERE pp.physician_id = " + userId;
            }

            // Grouping by patient collapses the joined message rows into one row per patient
            // carrying its count.
            sql += " GROUP BY p._id";

            GenericRawResults<PatientDisplayModel> searchResults = App.getDatabaseHelper().getPatientDao().queryRaw(sql,
                    new RawRowMapper<PatientDisplayModel>() {
                        @Override
                        public PatientDisplayModel mapRow(String[] strings, String[] strings2) throws SQLException {
                            // ORMLite passes the column names first and the values second.
                            return new PatientDisplayModel(strings, strings2);
                        }
                    }
            );

            result = new ArrayList<>();
            result.addAll(searchResults.getResults());
            Collections.sort(result, new PatientDisplayModel.LocationNameComparator(ascending));

		} catch (Exception e) {
			App.reportError("PatientsLoader", e, "Error loading patients");
		}
		return result;
	}

}
