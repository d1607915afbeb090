/*
 * Builds the list of lab-result groups, one per patient, from encrypted private messages sent by
 * the physicians set up for one hospital component. loadInBackground first reads the component's
 * "physician" menu items to get sender ids. It then fetches those senders' messages in ascending
 * _id order, decrypts each one and parses it as JSON in one of two layouts. Each message becomes a
 * flat row added to a PatientLabResult kept in rowMap by patient id, and messages that fail to
 * parse go to a shared "Unspecified" group. The groups are sorted newest resultDate first, and the
 * two shared date formats assume one thread at a time.
 */
package com.rennotia.practiceunite.loader;

import android.content.Context;
import android.text.TextUtils;

import com.rennotia.practiceunite.loader2.ResultLoader;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.model.AesCrypto;
import com.rennotia.practiceunite.model.HospitalComponentMenuItem;
import com.rennotia.practiceunite.model.PrivateMessage;
import com.rennotia.practiceunite.results.PatientLabResult;
import com.j256.ormlite.stmt.QueryBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class PatientResultsLoader extends ResultLoader<List<PatientLabResult>> {

    /**
     * Hospital component whose "physician" menu items decide which senders' messages are loaded.
     */
    private int componentId;

	public PatientResultsLoader(Context context, int componentId) {
		super(context);
        this.componentId = componentId;
	}

    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    /**
     * Parses a date of birth: exactly 8 characters is read as yyyyMMdd, any other length as
     * yyyyMMddHHmm; a null string, an unparseable value or any other failure yields null instead
     * of throwing.
     */
    private Date parseDate(String dateStr){

        try {
            if(dateStr.length() == 8)
                return dateFormat.parse(dateStr);
            else
                return dateTimeFormat.parse(dateStr);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Converts a result timestamp to epoch milliseconds as a decimal string. Only the first 12
     * characters are parsed, so for a 14-character value the last 2 are ignored. Empty, null or
     * unparseable input returns null.
     */
    private String parseResultTime(String value){

        try {
            if(TextUtils.isEmpty(value))
                return null;

            String trimmed = value;
            if(value.length() > 12)
                trimmed = value.substring(0, 12);

            return String.valueOf(dateTimeFormat.parse(trimmed).getTime());
        } catch (Exception e) {
            return null;
        }
    }

	@Override
	public List<PatientLabResult> loadInBackground() {
		try {

            List<Integer> physicianIds = new ArrayList<>();
            QueryBuilder<HospitalComponentMenuItem, Integer> labQuery = App.getDatabaseHelper().getHospitalComponentMenuItemDao().queryBuilder();
            labQuery.where().eq("hospital_component_id", componentId).and().eq("name", "physician").query();
            // Each item's value must be an integer sender id; a non-numeric value throws
            // NumberFormatException, which aborts the whole load through the outer catch.
            for(HospitalComponentMenuItem menuItem: labQuery.query()){
                physicianIds.add(Integer.parseInt(menuItem.value));
            }

			// Ascending _id order matters: later messages overwrite a group's resultDate, dob and
			// location, so each group ends with the values from its highest-_id message.
			List<PrivateMessage> labs = App.getDatabaseHelper().getPrivateMessageDao().queryBuilder().orderBy("_id", true).where().in("sender_id", physicianIds).query();

			// Groups keyed by patient id, with "Unspecified" as the bucket for messages that could
			// not be read.
			Map<String, PatientLabResult> rowMap = new HashMap<String, PatientLabResult>();

            // Display format for the created and confirmed times: month/day with a 12-hour clock
            // and AM/PM marker.
            SimpleDateFormat df = new SimpleDateFormat("M/d h:mma", Locale.US);

			for(PrivateMessage lab: labs){

                // One row per message; the map becomes a JSONObject appended to its patient's
                // group, so every key put here is a field of that row.
                Map<String, String> data = new HashMap<>();
                data.put("id", lab.id + "");

                if(lab.created_at != null)
                    data.put("created_at", df.format(lab.created_at));

                if(lab.receipt_confirmed_at != null)
                    data.put("receipt_confirmed_at", df.format(lab.receipt_confirmed_at));

                try {
                    // The message text is Base64 ciphertext of a JSON object; a parse failure
                    // falls to the catch below, which files the message under Unspecified.
                    JSONObject json = new JSONObject(AesCrypto.decryptBase64(lab.text));

                    // A "result" key marks the nested layout, where patient details sit in a
                    // "patient" object; otherwise the patient fields are read from the top level.
                    if(json.has("result")) {

                        JSONObject patientData;
                        PatientLabResult plr;
                        // A missing mrn, last, first, dob or resultTime, or a null created_at,
                        // throws here and sends the message to the Unspecified group; keys already
                        // put into data before the failure, such as location or patDOB, stay in
                        // that row.
                        try {
                            patientData = json.getJSONObject("patient");

                            String pid = patientData.get("mrn").toString();
                            // Display name is "last, first".
                            String aName = patientData.get("last").toString() + ", " + patientData.get("first").toString();
                            String dob = patientData.get("dob").toString();
                            String location = patientData.optString("location");

                            // Reuse the existing group for this patient id so all of that
                            // patient's messages collect in one PatientLabResult.
                            if(rowMap.get(pid) != null)
                                plr = rowMap.get(pid);
                            else
                                plr = new PatientLabResult(aName, pid);

                            data.put("patName", aName);
                            data.put("location", location);
                            data.put("patDOB", dob);
                            // ttime may be null when resultTime is empty or unparseable; the row
                            // is still added.
                            data.put("ttime", parseResultTime(patientData.get("resultTime").toString()));
                            data.put("pid", pid);

                            data.put("body", json.get("result").toString());
                            data.put("pmTime", String.valueOf(lab.created_at.getTime()));
                            data.put("annotation", json.optString("annotation", ""));
                            data.put("title", json.optString("title", "Unspecified"));
                            // "true" while the receipt is unconfirmed; the same test drives
                            // unreadCount below.
                            data.put("unread", String.valueOf(lab.receipt_confirmed_at == null));
                            data.put("pmId", String.valueOf(lab.id));
                            plr.addRow(new JSONObject(data));
                            plr.dob = parseDate(dob);
                            plr.location = location;
                        }
                        catch (Exception e){
                            plr = rowMap.get("Unspecified");
                            if(plr == null)
                                plr = new PatientLabResult("Unspecified", "Unspecified");

                            data.put("pid", "Unspecified");
                            data.put("patName", "Unspecified");
                            data.put("title", "Unspecified");
                            data.put("body", AesCrypto.decryptBase64(lab.text));

                            data.put("unread", String.valueOf(lab.receipt_confirmed_at == null));
                            data.put("pmId", String.valueOf(lab.id));
                            plr.addRow(new JSONObject(data));
                        }

                        // Common tail for both outcomes of the nested layout: each message
                        // overwrites resultDate, so the group keeps its latest message's
                        // created_at, and each unread message raises unreadCount by one.
                        plr.resultDate = lab.created_at;
                        if(lab.receipt_confirmed_at == null)
                            plr.unreadCount += 1;

                        plr.addRowId(lab.id);


                        // Keyed by plr.patientId because pid is declared inside the try and is out
                        // of scope here.
                        rowMap.put(plr.patientId, plr);
                    }
                    else {
                        // Flat layout: pid, patName and patDOB are required, and a missing one
                        // sends the message to the catch below; location is optional.
                        String pid = json.get("pid").toString();
                        String aName = json.get("patName").toString();
                        String dob = json.get("patDOB").toString();
                        String location = json.optString("location");
                        PatientLabResult plr;
                        if(rowMap.get(pid) != null)
                            plr = rowMap.get(pid);
                        else
                            plr = new PatientLabResult(aName, pid);

                        data.put("patName", aName);
                        data.put("location", location);
                        data.put("patDOB", dob);
                        data.put("ttime", parseResultTime(json.get("ttime").toString()));
                        data.put("body", json.get("body").toString());
                        data.put("pid", pid);
                        data.put("pmTime", String.valueOf(lab.created_at.getTime()));
                        // Unlike the nested layout, this one has no annotation and always gets the
                        // title "Unspecified".
                        data.put("title", "Unspecified");

                        data.put("unread", String.valueOf(lab.receipt_confirmed_at == null));
                        data.put("pmId", String.valueOf(lab.id));
                        plr.addRow(new JSONObject(data));

                        plr.resultDate = lab.created_at;
                        if(lab.receipt_confirmed_at == null)
                            plr.unreadCount += 1;

                        plr.dob = parseDate(dob);
                        plr.location = location;

                        plr.addRowId(lab.id);

                        rowMap.put(pid, plr);
                    }
                }
                catch (Exception e){
                    // Messages that cannot be parsed are grouped under "Unspecified"
                    PatientLabResult plr = rowMap.get("Unspecified");
                    if(plr == null)
                        plr = new PatientLabResult("Unspecified", "Unspecified");

                    data.put("pid", "Unspecified");
                    data.put("patName", "Unspecified");
                    data.put("title", "Unspecified");
                    data.put("body", AesCrypto.decryptBase64(lab.text));

                    data.put("unread", String.valueOf(lab.receipt_confirmed_at == null));
                    data.put("pmId", String.valueOf(lab.id));
                    plr.addRow(new JSONObject(data));

                    plr.resultDate = lab.created_at;
                    if(lab.receipt_confirmed_at == null)
                        plr.unreadCount += 1;

                    plr.addRowId(lab.id);
                    rowMap.put("Unspecified", plr);
                }
			}

			// Each load builds a new list instance.
			result = new ArrayList<PatientLabResult>();

			// Sorted only after every message is grouped, so each resultDate already holds its
			// final value.
			result.addAll(rowMap.values());
            Collections.sort(result, new ReceivedDescComparator());
		}
		catch (Exception e) {
			App.reportError("PatientResultsLoader", e, "Error loading results");
		}
		// On failure the error is reported and result is returned as it stood, since it is only
		// reassigned after grouping succeeds.
		return result;
	}

    private class ReceivedDescComparator implements Comparator<PatientLabResult>{
        @Override
        public int compare(PatientLabResult lhs, PatientLabResult rhs) {
            // Newest resultDate first; a null resultDate makes compare throw, and the catch in
            // loadInBackground reports it.
            return rhs.resultDate.compareTo(lhs.resultDate);
        }
    }
}
