/*
 * Applies server JSON records to the local ORMLite database, one entity type per method. Each
 * method builds a model from the JSON and deletes it when the record is marked deleted. Otherwise
 * it creates or updates the model, and rebuilds link tables by deleting every row for the owner
 * and inserting fresh ones. Physicians that are referenced but not stored locally are replaced by
 * placeholder Physician objects that hold only an id. Their ids are returned so the caller can
 * fetch them. syncPhysician calls syncPhysicianGroup for each embedded group.
 */
package com.rennotia.practiceunite.util;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.model.Consult;
import com.rennotia.practiceunite.model.InsurancePlan;
import com.rennotia.practiceunite.model.InsurancePlanPhysician;
import com.rennotia.practiceunite.model.Patient;
import com.rennotia.practiceunite.model.PatientPhysician;
import com.rennotia.practiceunite.model.PhoneDirectoryContact;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.model.PhysicianGroup;
import com.rennotia.practiceunite.model.PhysicianPhysicianGroup;
import com.rennotia.practiceunite.model.PrivateMessage;
import com.rennotia.practiceunite.model.SpecialInterest;
import com.rennotia.practiceunite.model.User;
import com.rennotia.practiceunite.orm.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom logic for sync'ing models
 */

public class ModelSync {
    /**
     * Returns the id of the other physician when that physician is not stored locally, otherwise
     * 0. Example: with ref.id 42, sender_id 42 and receiver_id 7 absent from the database, the
     * consult is saved with a placeholder receiver and 7 is returned.
     */
    public static int syncConsult(JSONObject jso, DatabaseHelper helper, Physician ref) throws Exception {
        Consult consult = new Consult(jso);
        Dao<Physician, Integer> pdao = helper.getPhysicianDao();
        Dao<Consult, Integer> cdao = helper.getConsultDao();

        // For deleted records...
        if (consult.deleted_at != null) {
            // A deleted consult returns 0 because no physician needs fetching for a removed row.
            cdao.delete(consult);
            return 0;
        }

        // Bind the other physician and note its id if it isn't stored locally
        int secondary = 0;
        // Whichever side matches ref is bound to ref; the other side is looked up and may need a
        // placeholder.
        if ((jso.getInt("sender_id")) == ref.id) {
            consult.sender = ref;
            consult.receiver = pdao.queryForId(jso.getInt("receiver_id"));
            if (consult.receiver == null) {
                secondary = jso.getInt("receiver_id");
                // The placeholder carries only the id, which is what the foreign column stores.
                Physician sp = new Physician();
                sp.id = jso.getInt("receiver_id");
                consult.receiver = sp;
            }
        } else {
            consult.receiver = ref;
            consult.sender = pdao.queryForId(jso.getInt("sender_id"));
            if (consult.sender == null) {
                secondary = jso.getInt("sender_id");
                Physician pp = new Physician();
                pp.id = jso.getInt("sender_id");
                consult.sender = pp;
            }
        }

        // Bind the insurance plan
        if (jso.isNull("insurance_plan_id")) {
            consult.insurance_plan = null;
        } else {
            // queryForId yields null when the plan is not stored locally, which leaves the consult
            // without a plan.
            consult.insurance_plan = helper.getInsurancePlanDao()
                    .queryForId(jso.getInt("insurance_plan_id"));
        }

        // If a Consult with the same ID exists, prefer certain local
        // properties over the API-provided value
        Consult local = cdao.queryForId(consult.id);
        // A consult with hidden true in the local row stays hidden, whatever the server sends. A
        // server value of true can still hide it.
        if (local != null) {
            // Preserve the hidden status
            if (local.hidden) {
                consult.hidden = true;
            }

            // stored_at records the first local save and is carried over on updates; only a new
            // row gets the current time.
            consult.stored_at = local.stored_at;
            cdao.update(consult);
        } else {
            consult.stored_at = new Date();
            cdao.create(consult);
        }

        return secondary;
    }

    /**
     * Shorthand that always rebuilds the patient's physician links.
     */
    public static List<Integer> syncPatient(JSONObject jso,
            DatabaseHelper helper) throws SQLException {
        return syncPatientAndPhysicians(jso, helper, true);
    }

    public static List<Integer> syncPatientAndPhysicians(JSONObject jso,
            DatabaseHelper helper,
            boolean setphys) throws SQLException {
        Dao<Patient, Integer> dao = helper.getPatientDao();
        Dao<PatientPhysician, Integer> ppdao = helper.getPatientPhysicianDao();
        Dao<Physician, Integer> pdao = helper.getPhysicianDao();

        // List of physicians referenced in the API but not in local DB
        List<Integer> missing = new ArrayList<>();

        // Parse the Patient from JSON
        Patient patient = new Patient(jso);

        // For deleted records, remove Patient and PatientPhysician
        if (patient.deleted_at != null) {
            // Link rows are removed as well, since the patient they point at is gone.
            dao.delete(patient);

            // Remove PatientPhysician reference records
            DeleteBuilder<PatientPhysician, Integer> db = ppdao.deleteBuilder();
            db.where().eq("patient_id", patient.id);
            db.delete();

            // The list is empty here: nothing needs fetching for a removed patient.
            return missing;
        }

        // Look for an existing object
        Patient local = dao.queryForId(patient.id);
        // The stored object is refreshed from the JSON and saved, rather than the freshly parsed
        // one.
        if (local != null) {
            // Check the updated_at timestamp
            boolean changed = !local.updated_at.equals(patient.updated_at);

            local.updateFromJson(jso);

            // updated is only set here, never cleared, so a change the user has not yet seen stays
            // flagged across later syncs.
            if (changed) {
                local.updated = true;
            }
        } else {
            // First created, so updated dialog should show
            patient.updated = true;
        }

        Physician last_updated_by = null;
        // optInt gives 0 when the key is absent or not numeric, so only positive ids are looked
        // up.
        if (jso.optInt("last_updated_by") > 0) {
            int npi = jso.optInt("last_updated_by");
            last_updated_by = pdao.queryForId(npi);

            if (last_updated_by == null) {
                last_updated_by = new Physician();
                last_updated_by.id = npi;
                // The same id can be added again below if it also appears in the physicians array,
                // so the returned list may contain duplicates.
                missing.add(npi);
            }
        }

        if (local != null) {
            local.last_updated_by = last_updated_by;
            dao.update(local);
        } else {
            patient.last_updated_by = last_updated_by;
            dao.create(patient);
        }

        // Bind PatientPhysicians
        if (setphys) {
            // Link rows must point at the object that was saved, so the local instance is used
            // when one exists.
            if (local != null) {
                patient = local;
            }

            // Remove all PatientPhysician entities for current patient
            DeleteBuilder<PatientPhysician, Integer> db = ppdao.deleteBuilder();
            // Existing links are dropped first, so the physicians array alone defines the links;
            // an absent array leaves the patient with none.
            db.where().eq("patient_id", patient.id);
            db.delete();

            // Create PatientPhysician entities
            JSONArray physicians = jso.optJSONArray("physicians");
            if (physicians != null) {

                for (int p = 0; p < physicians.length(); p++) {
                    int npi = physicians.optInt(p);
                    Physician phys = helper.getPhysicianDao().queryForId(npi);

                    // An unknown physician still gets a link row through a placeholder, and its id
                    // is reported as missing.
                    if (phys == null) {
                        phys = new Physician();
                        phys.id = physicians.optInt(p);
                        missing.add(phys.id);
                    }

                    // Create PatientPhysician
                    PatientPhysician pp = new PatientPhysician();
                    pp.patient = patient;
                    pp.physician = phys;
                    ppdao.create(pp);
                }
            }
        }

        // Return a list of NPIs for physicians that need sync'd
        return missing;
    }

    public static void syncPhoneDirectory(JSONArray contacts,
            Dao<PhoneDirectoryContact, Integer> dao) throws SQLException, JSONException {
        // A null array does nothing.
        if (contacts == null) {
            return;
        }

        for (int i = 0; i < contacts.length(); i++) {
            JSONObject jso = contacts.getJSONObject(i);
            PhoneDirectoryContact contact = new PhoneDirectoryContact(jso);

            if (contact.deleted_at != null) {
                dao.delete(contact);
            } else {
                // createOrUpdate inserts new contacts and overwrites existing ones with the same
                // id.
                dao.createOrUpdate(contact);
            }
        }
    }

    public static void syncPhysician(JSONObject jso,
            DatabaseHelper helper) throws JSONException, SQLException {
        Dao<Physician, Integer> pdao = helper.getPhysicianDao();
        Dao<InsurancePlanPhysician, Integer> ppdao = helper.getInsurancePlanPhysicianDao();
        Dao<InsurancePlan, Integer> pldao = helper.getInsurancePlanDao();
        Dao<SpecialInterest, Integer> sidao = helper.getSpecialInterestDao();

        Physician ref = new Physician(jso);

        // Delete any InsurancePlanPhysician records for physician
        DeleteBuilder<InsurancePlanPhysician, Integer> planLinksDelete = ppdao.deleteBuilder();
        // Plan links and special interests are cleared before the deleted check. A deleted
        // physician loses them, and a live one has them rebuilt only from this JSON.
        planLinksDelete.where().eq("physician_id", ref.id);
        ppdao.delete(planLinksDelete.prepare());

        // Delete SpecialInterest records for physician
        DeleteBuilder<SpecialInterest, Integer> interestsDelete = sidao.deleteBuilder();
        interestsDelete.where().eq("physician_id", ref.id);
        sidao.delete(interestsDelete.prepare());

        // For deleted records...
        if (ref.deleted_at != null) {
            pdao.delete(ref);
            return;
        }

        // Save insurance plan records
        JSONArray plans = jso.optJSONArray("insurance_plans");

        if (plans != null) {
            for (int p = 0; p < plans.length(); p++) {
                int pid = plans.getInt(p);
                InsurancePlan plan = pldao.queryForId(pid);

                InsurancePlanPhysician ipp = new InsurancePlanPhysician(ref, plan);
                ppdao.create(ipp);
            }
        }

        // Save special interest records
        JSONArray interests = jso.optJSONArray("special_interests");

        if (interests != null) {
            for (int i = 0; i < interests.length(); i++) {
                JSONObject interestJson = interests.getJSONObject(i);
                SpecialInterest obj = new SpecialInterest(interestJson);

                obj.physician = ref;
                sidao.create(obj);
            }
        }

        // Update the PIN when the record belongs to the current user
        if (jso.has("pin") && App.getUserId(App.getAppContext()) == jso.getInt("id")) {
            // Runs only when the JSON has a pin and its id equals the signed-in user's id. Any
            // failure is printed and ignored, so the physician and its groups are still saved.
            try {
                User au = AuthUtil.getCurrentUser(helper);
                String pin = jso.getString("pin");
                AuthUtil.updatePin(au, pin, helper);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Saved before the groups, so syncPhysicianGroup finds this physician in the database
        // instead of making a placeholder for it.
        pdao.createOrUpdate(ref);

        // Save groups
        JSONArray groups = jso.optJSONArray("groups");
        if (groups != null) {
            for (int i = 0; i < groups.length(); i++) {
                JSONObject jsonObject = groups.getJSONObject(i);
                // The missing ids that each group sync returns are discarded, because this method
                // returns nothing.
                syncPhysicianGroup(jsonObject, helper);
            }
        }
    }

    /**
     * Returns the ids in the group's member list that have no local Physician row.
     */
    public static List<Integer> syncPhysicianGroup(JSONObject jso, DatabaseHelper helper) throws JSONException, SQLException {
        // create object and add to database
        PhysicianGroup physicianGroup = new PhysicianGroup(jso);
        // The group row is written first, so it exists before any link rows refer to it.
        helper.getPhysicianGroupDao().createOrUpdate(physicianGroup);

        // list of NPIs not in app
        List<Integer> missing = new ArrayList<>();

        // We need to remove old entries in the relationship table
        DeleteBuilder<PhysicianPhysicianGroup, Integer> dbRelationship =
                helper.getPhysicianPhysicianGroupDao().deleteBuilder();
        // All old member links are removed, so the ids array defines membership completely; an
        // absent array leaves the group with no members.
        dbRelationship.where().eq("physicianGroup_id", physicianGroup.id);
        helper.getPhysicianPhysicianGroupDao().delete(dbRelationship.prepare());

        // Create entries relating Physicians to PhysicianGroup
        boolean setSaved = false;
        if (jso.has("ids")) {
            JSONArray ids = jso.getJSONArray("ids");
            int localId = App.getUserId(App.getAppContext());

            for (int i = 0; i < ids.length(); i++) {
                // Ids are read as strings and parsed, so each entry must be a number or numeric
                // text; anything else throws NumberFormatException.
                int npi = Integer.parseInt(ids.getString(i));

                Physician phys = helper.getPhysicianDao().queryForId(npi);
                if (phys == null) {
                    phys = new Physician();
                    phys.id = npi;
                    missing.add(phys.id);
                }
                PhysicianPhysicianGroup ppg = new PhysicianPhysicianGroup(phys, physicianGroup);
                helper.getPhysicianPhysicianGroupDao().create(ppg);

                // Records whether the signed-in user's id is among the members.
                if (npi == localId) {
                    // The current user belongs to this PhysicianGroup
                    setSaved = true;
                }
            }
        }

        // A group the current user doesn't belong to is no longer saved
        if (physicianGroup.saved && !setSaved) {
            // Example: a group parsed as saved whose ids leave out the current user is written
            // again with saved false. A group that lists the user keeps its parsed value.
            physicianGroup.saved = false;
            helper.getPhysicianGroupDao().createOrUpdate(physicianGroup);
        }

        return missing;
    }

    /**
     * Same binding rules as syncConsult: returns the other physician's id when that physician is
     * not stored, otherwise 0.
     */
    public static int syncPrivateMessage(JSONObject jso,
                                         DatabaseHelper helper,
                                         Physician ref) throws SQLException, JSONException {
        Dao<PrivateMessage, Integer> msgdao = helper.getPrivateMessageDao();
        Dao<Physician, Integer> pdao = helper.getPhysicianDao();
        PrivateMessage msg = new PrivateMessage(jso);

        // optBoolean treats a missing flag as false; deletion by either side removes the local
        // copy.
        if (jso.optBoolean("deleted_by_sender") || jso.optBoolean("deleted_by_receiver")) {
            // Remove
            msgdao.delete(msg);
            return 0;
        }

        // Find NPI of missing physician
        int missing = 0;

        // Bind the remote physician
        if (jso.getInt("sender_id") == ref.id) {
            msg.sender = ref;

            msg.receiver = pdao.queryForId(jso.getInt("receiver_id"));
            if (msg.receiver == null) {
                msg.receiver = new Physician();
                msg.receiver.id = jso.getInt("receiver_id");
                missing = msg.receiver.id;
            }
        } else {
            msg.receiver = ref;

            msg.sender = pdao.queryForId(jso.getInt("sender_id"));
            if (msg.sender == null) {
                msg.sender = new Physician();
                msg.sender.id = jso.getInt("sender_id");
                missing = msg.sender.id;
            }
        }

        PrivateMessage localMsg = msgdao.queryForId(msg.id);
        // As with consults, a message with hidden true in the local row stays hidden, and it keeps
        // its first stored_at.
        if (localMsg != null) {
            // Preserve the hidden status
            if (localMsg.hidden) {
                msg.hidden = true;
            }

            msg.stored_at = localMsg.stored_at;
            msgdao.update(msg);
        } else {
            msg.stored_at = new Date();
            msgdao.create(msg);
        }

        return missing;
    }
}
