/*
 * Runs the app's background sync with the server and applies the result to the local ORMLite
 * database. onHandleWork builds the request parameters and calls the sync API. processSyncResponse
 * runs any server "pre" commands, then applySyncData writes each section of the response in one
 * SQLite transaction. deleteExpiredData then prunes old rows and cached files, and a local
 * broadcast reports success or failure. The sync methods share a lazily acquired DatabaseHelper,
 * released in onDestroy, and a pendingUserIds array that collects user ids seen in synced items so
 * those users can be fetched before the transaction commits.
 */
package com.rennotia.practiceunite.misc;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.rennotia.practiceunite.HomeActivity_;
import com.rennotia.practiceunite.LoginActivity;
import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.SetPasswordActivity_;
import com.rennotia.practiceunite.misc.NotificationSounds.ConditionType;
import com.rennotia.practiceunite.misc.image.SecureImageLoader;
import com.rennotia.practiceunite.model.AgencyLocation;
import com.rennotia.practiceunite.model.Alert;
import com.rennotia.practiceunite.model.Event;
import com.rennotia.practiceunite.model.Hospital;
import com.rennotia.practiceunite.model.HospitalComponent;
import com.rennotia.practiceunite.model.HospitalComponentMenuItem;
import com.rennotia.practiceunite.model.InsurancePlan;
import com.rennotia.practiceunite.model.InsurancePlanPhysician;
import com.rennotia.practiceunite.model.NewsItem;
import com.rennotia.practiceunite.model.OnCallCategory;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.model.PhysicianAgencyLocation;
import com.rennotia.practiceunite.model.Procedure;
import com.rennotia.practiceunite.model.Room;
import com.rennotia.practiceunite.model.SpecialInterest;
import com.rennotia.practiceunite.model.SurveyQuestion;
import com.rennotia.practiceunite.model.User;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.orm.DatabaseHelper;
import com.rennotia.practiceunite.util.AnalyticsUtil;
import com.rennotia.practiceunite.util.AuthUtil;
import com.rennotia.practiceunite.util.ModelSync;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * As a JobIntentService, onHandleWork runs on a background worker thread, one queued intent at a
 * time, and work arrives through enqueueSync.
 */
public class SyncerService extends JobIntentService {
    private static String logTag = "SyncerService";
    /**
     * Set on first use by getDatabaseHelper and cleared in onDestroy; syncPatients and the group
     * loop in syncPhysician read the field directly, so they rely on getDatabaseHelper having
     * already run, as it has by the time applySyncData calls them.
     */
    private volatile DatabaseHelper databaseHelper = null;
    /**
     * Wall-clock millis when the last real sync began; 0 means none yet. onHandleWork uses it to
     * skip a request that arrives within one second.
     */
    private long lastStartedAt = 0;
    /**
     * Ids of users referenced by synced consults, private messages, patients and physician groups;
     * applySyncData sends the whole array to getUsersWithIds and stores each returned user through
     * syncPhysician.
     */
    private JSONArray pendingUserIds = new JSONArray();

    /**
     * Removes physicians whose ids the server lists as leavers, e.g. [12, 40] deletes the
     * physician rows 12 and 40 in one deleteIds call; a null or empty array does nothing, and a
     * non-numeric entry throws JSONException, which aborts the surrounding transaction.
     */
    private void deleteLeavers(JSONArray leavers) throws SQLException, JSONException {

        if (leavers != null && leavers.length() != 0) {

            Dao phys = this.getDatabaseHelper().getPhysicianDao();
            List<Integer> deletablePhysicians = new ArrayList<Integer>();

            for(int i = 0; i < leavers.length(); ++i) {
                deletablePhysicians.add(leavers.getInt(i));
            }

            phys.deleteIds(deletablePhysicians);
        }

    }

    /**
     * Resets the app through AuthUtil; in test builds it also starts LoginActivity from this
     * service. Exceptions are only logged and reported, so callers in onHandleWork and
     * processSyncResponse carry on after a failed wipe.
     */
    private void wipeDataAndLogin() {
        try {
            AuthUtil.resetApp(this, this.getDatabaseHelper());
            if(App.isTestBuild){
                Intent reIntent = new Intent(this, LoginActivity.class);
                reIntent.setFlags(268468224);
                this.startActivity(reIntent);
            }
        } catch (Exception e) {
            Log.v(logTag, e.getLocalizedMessage());
            e.printStackTrace();
            App.reportError(logTag, e, "Error wiping data");
        }

    }

    /**
     * Uses the current time as the cutoff instead of the deletion-time preference that governs
     * messages, consults and alerts, so a question goes once its visible_until has passed.
     */
    private void deleteExpiredSurveyQuestions() {
        try {
            DeleteBuilder builder = this.getDatabaseHelper().getSurveyQuestionDao().deleteBuilder();
            builder.where().lt("visible_until", new Date());
            builder.delete();
        } catch (SQLException e) {
            App.reportError(logTag, e, "Error when deleting expired feedback");
        }

    }

    /**
     * Downloads icons named by the presenceTypes array: each entry should be a three-element array
     * whose third element is an icon name. Names that match a bundled drawable are skipped; the
     * others are fetched from the configured base path and written to the app's files directory.
     */
    private void downloadComponentIcons(JSONArray phConfig) {
        if (phConfig == null) {
            return;
        }

        // Keyed by icon name, so a name that appears in several entries is downloaded once.
        HashMap icons = new HashMap();
        String iconBasePath = this.getResources().getString(R.string.path_component_icon);
        int size = phConfig.length();

        for (int i = 0; i < size; ++i) {
            try {
                JSONArray entry = phConfig.getJSONArray(i);
                // Entries of any other length are ignored; a malformed entry is reported and the
                // loop moves on to the next one.
                if (entry.length() == 3) {
                    String iconName = (String) entry.get(2);
                    int identifier = this.getResources().getIdentifier(iconName, "drawable", this.getPackageName());
                    // Only icons that are not bundled as drawables need downloading
                    if (identifier == 0) {
                        icons.put(iconName, iconBasePath + iconName);
                    }
                }
            } catch (JSONException e) {
                App.reportError(logTag, e, "Exception getting file names");
            }
        }

        int failedCount = 0;

        for (Iterator iterator = icons.keySet().iterator(); iterator.hasNext(); ) {
            String fileName = (String) iterator.next();
            File downloadedTo = new File(App.filesDir, fileName);
            // A file that already exists is not fetched again, so a previously downloaded icon is
            // kept as it is.
            if (!downloadedTo.exists()) {
                try {
                    byte[] bytes = ServerApi.downloadBytes((String) icons.get(fileName));
                    FileOutputStream f = this.openFileOutput((new File(fileName)).getPath(), 0);
                    try {
                        f.write(bytes);
                    } finally {
                        f.close();
                    }
                } catch (Exception e) {
                    App.reportError(logTag, e, "Exception downloading file " + fileName);
                    e.printStackTrace();
                    failedCount++;
                }
            }
        }

        // Failures are only logged here; nothing is retried until a later sync calls this again.
        if (failedCount > 0) {
            Log.w(logTag, failedCount + " of " + icons.size() + "could not be downloaded");
        }

    }

    /**
     * All work for this service is queued under job id 100; JobIntentService expects the same id
     * for every enqueue of one service class.
     */
    public static void enqueueSync(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, SyncerService.class, 100, intent);
    }

    /**
     * Builds the "sounds" request parameter: for each Secure Text, Consult or Alerts component,
     * ordered by position, it maps the NotificationSounds key to that component's sound config. It
     * reads through App.getDatabaseHelper rather than this service's helper, and any error leaves
     * whatever was added so far.
     */
    private JSONObject buildSoundsJson() {
        JSONObject sounds = new JSONObject();

        try {
            QueryBuilder builder = App.getDatabaseHelper().getHospitalComponentDao().queryBuilder();
            builder.where().eq("type", "Secure Text").or().eq("type", "Consult").or().eq("type", "Alerts");
            builder.orderBy("position", true);

            for (Iterator iterator = builder.query().iterator(); iterator.hasNext(); ) {
                HospitalComponent component = (HospitalComponent) iterator.next();
                // A physician Secure Text component gets only the "new" key, filled from the "Lab
                // Results" config, and continue skips the receipt and reminder keys below.
                if (component.type.equals("Secure Text") && component.isPhysicianComponent()) {
                    sounds.put(NotificationSounds.soundKey(component.name, ConditionType.ConditionNew), NotificationSounds.getSoundConfig("Lab Results", component.name, ConditionType.ConditionNew));
                    continue;
                } else {
                    sounds.put(NotificationSounds.soundKey(component.name, ConditionType.ConditionNew), NotificationSounds.getSoundConfig(component.type, component.name, ConditionType.ConditionNew));
                }

                // Other Secure Text and Consult components also get receipt and reminder keys; an
                // Alerts component named "Ward" yields only its one "new" key, while a Consult
                // named "Cardio" yields three.
                if (component.type.equals("Secure Text") || component.type.equals("Consult")) {
                    sounds.put(NotificationSounds.soundKey(component.name, ConditionType.ConditionReciept), NotificationSounds.getSoundConfig(component.type, component.name, ConditionType.ConditionReciept));
                    sounds.put(NotificationSounds.soundKey(component.name, ConditionType.ConditionReminder), NotificationSounds.getSoundConfig(component.type, component.name, ConditionType.ConditionReminder));
                }
            }
        } catch (Exception e) {
            App.reportError(logTag, e, "Error getting sounds");
        }

        return sounds;
    }

    /**
     * Called when applying a sync throws SQLException. Test builds restart the home screen with
     * the resetting_data extra; otherwise the tables are rebuilt and a fresh full sync is queued.
     */
    private void resetDatabase() {
        if(App.isTestBuild) {
            HomeActivity_.newHomeBuilder(this.getBaseContext()).flags(268468224).extra("resetting_data", true).start();
        }else{
            try {
                // The current user has to be captured before dropTables wipes its row; the bundle
                // rides in the new sync intent, and onHandleWork saves it back once that sync has
                // been applied.
                User user = AuthUtil.getCurrentUser(App.getDatabaseHelper());
                Intent intent = new Intent();
                intent.putExtra("user", user.toBundle());

                App.getDatabaseHelper().dropTables();
                App.getDatabaseHelper().createTables();
                // Resetting both timestamps to the default and sync_tables to only the Physician
                // entry makes the next request ask the server for everything again.
                App.setStringPref("last_synced_at", "2000-01-01 00:00:00", this);
                App.setStringPref("phone_directory_synced_at", "2000-01-01 00:00:00", this);
                App.setStringPref("sync_tables", "{\"Physician\":\"\"}", this);
                App.startSyncServiceWithIntent(this, intent);


            } catch (Exception e) {
                // A failure here, including no current user, only reaches the UI as a sync-problem
                // broadcast.
                this.broadcastSyncProblem("Error occurred when setting up database\n" + e.getLocalizedMessage());
            }
        }

    }

    /**
     * Also used by the one-second skip in onHandleWork, so a skipped request still reports
     * completion to listeners.
     */
    private void broadcastSyncCompleted() {
        Log.v(logTag, "Sync completed!");
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        Intent i = new Intent("syncCompleted");
        bm.sendBroadcast(i);
        // The breadcrumbs were sent with this sync's request, so they are cleared; USER_SWITCHED
        // is reset so later requests send userListLogin as 0.
        App.setStringPref("breadcrumbs", "", this);
        App.setBooleanPref("USER_SWITCHED", false, this);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app process get the
     * "alert" text.
     */
    private void broadcastSyncProblem(String alertText) {
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        Intent i = new Intent("syncProblemOccurred");
        i.putExtra("alert", alertText);
        bm.sendBroadcast(i);
    }

    /**
     * Upserts live agency locations and removes those marked deleted; isNull is true for a missing
     * or JSON-null deleted_at. With [{id 5, deleted_at set}, {id 6, deleted_at null}], row 6 is
     * created or updated and row 5 is deleted.
     */
    private void syncAgencyLocations(JSONArray agencyLocations) throws SQLException {
        if (agencyLocations != null && agencyLocations.length() != 0) {
            Dao dao = this.getDatabaseHelper().getAgencyLocationDao();
            ArrayList deletedIds = new ArrayList();

            for (int i = 0; i < agencyLocations.length(); ++i) {
                try {
                    JSONObject location = agencyLocations.getJSONObject(i);
                    if (!location.isNull("deleted_at")) {
                        deletedIds.add(location.getInt("id"));
                    } else {
                        dao.createOrUpdate(new AgencyLocation(location));
                    }
                } catch (JSONException e) {
                    App.reportError(logTag, e, "Error syncing Als");
                }
            }

            // Deleted ids are gathered and removed in one IN query after the loop, not one delete
            // per entry.
            if (deletedIds.size() > 0) {
                DeleteBuilder builder = dao.deleteBuilder();
                builder.where().in("id", deletedIds);
                builder.delete();
            }

        }
    }

    /**
     * Loads the current user's Physician row once and hands it to ModelSync.syncConsult for every
     * consult; a positive return value is a user id that is not stored locally yet.
     */
    public void syncConsults(JSONArray consults) throws Exception {
        if (consults == null) {
            return;
        }

        Physician user = (Physician) this.getDatabaseHelper().getPhysicianDao().queryForId(Integer.valueOf(App.getUserId(this)));

        for (int i = 0; i < consults.length(); ++i) {
            JSONObject c = consults.getJSONObject(i);
            int unseenUserId = ModelSync.syncConsult(c, this.getDatabaseHelper(), user);
            if (unseenUserId > 0) {
                this.pendingUserIds.put(unseenUserId);
            }
        }

    }

    /**
     * Inserts new events and refreshes stored ones from the incoming JSON.
     */
    public void syncEvents(JSONArray events) throws JSONException, SQLException {
        Dao dao = this.getDatabaseHelper().getEventDao();

        if (events == null) {
            return;
        }

        for (int i = 0; i < events.length(); ++i) {
            JSONObject event = events.getJSONObject(i);
            Event existing = (Event) dao.queryForId(Integer.valueOf(event.getInt("id")));
            Event newEvent = new Event(event);
            if (existing != null) {
                // The updated flag is raised only when the incoming updated_at is later than the
                // stored one; this method never sets it back to false.
                if (newEvent.updated_at.after(existing.updated_at)) {
                    existing.updated = true;
                }

                existing.populateFrom(event);
                dao.update(existing);
            } else {
                dao.createOrUpdate(newEvent);
            }
        }

    }

    /**
     * Stores one hospital and replaces the component and menu-item tables with that hospital's
     * components.
     */
    public void syncHospital(JSONObject obj) throws JSONException, SQLException {
        if (obj == null) {
            return;
        }
        Dao hospitalDao = this.getDatabaseHelper().getHospitalDao();
        Dao componentDao = this.getDatabaseHelper().getHospitalComponentDao();
        Dao menuItemDao = this.getDatabaseHelper().getHospitalComponentMenuItemDao();
        Hospital hospital = new Hospital(obj);
        // Server URL, expiry time, password timeout and the locations flag are taken only from the
        // hospital whose id equals the stored hospital_id preference; with no preference stored
        // (0) only id 0 would match.
        if (App.getIntPref("hospital_id", 0, this) == hospital.id) {
            App.setIntPref("hospital_id", hospital.id, this);
            ServerApi.saveServerUrl(hospital.api_url, this);
            App.setIntPref("HOSPITAL_EXPIRY_TIME", hospital.deletion_time, this);
            App.setIntPref("HOSPITAL_PASSWORD_TIMEOUT", hospital.password_timeout, this);
            App.setBooleanPref("HOSPITAL_HAS_LOCATIONS", obj.optBoolean("hasLocations", false), this);
        }

        hospitalDao.createOrUpdate(hospital);
        // Neither delete has a where clause, so every stored menu item and component goes, not
        // just this hospital's. applySyncData syncs the single "hospital" object after the
        // "hospitals" list, so its components are the ones left. Menu items reference components,
        // so they are cleared first.
        PreparedDelete deleteStatement = menuItemDao.deleteBuilder().prepare();
        menuItemDao.delete(deleteStatement);
        deleteStatement = componentDao.deleteBuilder().prepare();
        componentDao.delete(deleteStatement);
        JSONArray comps = obj.optJSONArray("components");
        // Without a "components" array the two tables stay empty after the deletes above.
        if (comps == null) {
            return;
        }

        for (int i = 0; i < comps.length(); ++i) {
            JSONObject compObj = comps.getJSONObject(i);
            HospitalComponent comp = new HospitalComponent(compObj);
            // The component is created before its menu items, so each item's hospital_component
            // reference points at a row that has been stored.
            componentDao.create(comp);
            // Only these three component types carry menu items; "menu_items" on any other type is
            // ignored.
            if ((comp.type.equals("Link/Phone Menu") || comp.type.equals("Secure Text") || comp.type.equals("Feed")) && compObj.has("menu_items")) {
                JSONArray menuItems = compObj.getJSONArray("menu_items");

                for (int j = 0; j < menuItems.length(); ++j) {
                    JSONObject menuItem = menuItems.getJSONObject(j);
                    HospitalComponentMenuItem hospitalComponentMenuItem = new HospitalComponentMenuItem(menuItem);
                    hospitalComponentMenuItem.hospital_component = comp;
                    menuItemDao.create(hospitalComponentMenuItem);
                }
            }
        }

    }

    /**
     * Each hospital goes through syncHospital, so each call wipes the components written by the
     * previous one.
     */
    public void syncHospitals(JSONArray hospitalArray) throws JSONException, SQLException {
        if (hospitalArray == null) {
            return;
        }

        for (int i = 0; i < hospitalArray.length(); ++i) {
            JSONObject h = hospitalArray.getJSONObject(i);
            this.syncHospital(h);
        }

    }

    /**
     * Applies the server's soft deletes: a plan with deleted_at set is removed by its id, and any
     * other plan is created or updated.
     */
    public void syncInsurancePlans(JSONArray plans) throws JSONException, SQLException {
        Dao hDao = this.getDatabaseHelper().getInsurancePlanDao();
        if (plans == null) {
            return;
        }

        for (int i = 0; i < plans.length(); ++i) {
            JSONObject p = plans.getJSONObject(i);
            InsurancePlan ip = new InsurancePlan(p);
            if (ip.deleted_at != null) {
                hDao.delete(ip);
            } else {
                hDao.createOrUpdate(ip);
            }
        }

    }

    /**
     * Same soft-delete rule as insurance plans: a set deleted_at removes the news item, otherwise
     * it is upserted.
     */
    public void syncNews(JSONArray newsItemArray) throws JSONException, SQLException {
        if (newsItemArray == null) {
            return;
        }

        Dao newsItemDao = this.getDatabaseHelper().getNewsItemDao();

        for (int i = 0; i < newsItemArray.length(); ++i) {
            JSONObject n = newsItemArray.getJSONObject(i);
            NewsItem newsItem = new NewsItem(n);
            if (newsItem.deleted_at != null) {
                newsItemDao.delete(newsItem);
            } else {
                newsItemDao.createOrUpdate(newsItem);
            }
        }

    }

    /**
     * On-call categories follow the same rule: deleted_at set means delete, anything else is
     * upserted.
     */
    public void syncOnCallCategories(JSONArray onCallCategories) throws JSONException, SQLException {
        Dao onCallDao = this.getDatabaseHelper().getOnCallCategoryDao();
        if (onCallCategories == null) {
            return;
        }

        for (int i = 0; i < onCallCategories.length(); ++i) {
            JSONObject oc = onCallCategories.getJSONObject(i);
            OnCallCategory categories = new OnCallCategory(oc);
            if (categories.deleted_at != null) {
                onCallDao.delete(categories);
            } else {
                onCallDao.createOrUpdate(categories);
            }
        }

    }

    /**
     * Unlike the other sync methods, null is treated as an empty list, so a response without
     * patients removes every stored patient.
     */
    public void syncPatients(JSONArray patients) throws JSONException, SQLException {
        if (patients == null) {
            patients = new JSONArray();
        }

        Dao pDao = this.databaseHelper.getPatientDao();
        List unseenIds = new ArrayList();
        ArrayList patientIds = new ArrayList();

        for (int i = 0; i < patients.length(); ++i) {
            JSONObject p = patients.getJSONObject(i);
            unseenIds.addAll(ModelSync.syncPatient(p, this.getDatabaseHelper()));
            // optInt gives 0 for a missing id, and that 0 goes into the keep list.
            patientIds.add(p.optInt("id"));
        }

        // Keeps only patients present in this response: with stored ids 1, 2, 3 and a response of
        // [2, 3], row 1 is deleted.
        DeleteBuilder builder = pDao.deleteBuilder();
        builder.where().notIn("_id", patientIds);
        builder.delete();
        if (unseenIds.size() > 0) {
            Iterator iterator = unseenIds.iterator();

            while (iterator.hasNext()) {
                Integer userId = (Integer) iterator.next();
                this.pendingUserIds.put(userId);
            }
        }

    }

    /**
     * The whole array goes to ModelSync, which writes the phone directory contacts through the
     * given DAO.
     */
    public void syncContacts(JSONArray contacts) throws JSONException, SQLException {
        if (contacts == null) {
            return;
        }

        ModelSync.syncPhoneDirectory(contacts, this.getDatabaseHelper().getPhoneDirectoryContactDao());
    }

    /**
     * Replaces one physician's insurance-plan links, special interests and agency-location links
     * from the JSON, or deletes the physician when deleted_at is set. Applied to list entries, the
     * user object and users fetched for pendingUserIds.
     */
    public void syncPhysician(JSONObject phObj) throws JSONException, SQLException {
        Dao physicianDao = this.getDatabaseHelper().getPhysicianDao();
        Dao phInsPlanDao = this.getDatabaseHelper().getInsurancePlanPhysicianDao();
        Dao insPlanDao = this.getDatabaseHelper().getInsurancePlanDao();
        Dao siDao = this.getDatabaseHelper().getSpecialInterestDao();
        Dao plDao = this.getDatabaseHelper().getPhysicianAgencyLocationDao();
        Physician physician = new Physician(phObj);
        // Plan links and special interests are removed before the deleted check, so they are
        // cleared for a deleted physician as well.
        DeleteBuilder builder = phInsPlanDao.deleteBuilder();
        builder.where().eq("physician_id", physician.id);
        PreparedDelete deleteStatement = builder.prepare();
        phInsPlanDao.delete(deleteStatement);
        builder = siDao.deleteBuilder();
        builder.where().eq("physician_id", physician.id);
        deleteStatement = builder.prepare();
        siDao.delete(deleteStatement);
        if (physician.deleted_at != null) {
            physicianDao.delete(physician);
        } else {
            // optString gives an empty string for a missing key, which TextUtils.split turns into
            // no ids, and "null" for a JSON null, which the check below skips.
            String agencyLocations = phObj.optString("agency_locations");
            List oldLocations = plDao.queryForEq("physician_id", physician);
            if (oldLocations.size() > 0) {
                plDao.delete(oldLocations);
            }

            String[] locationIds;
            if (agencyLocations != null && !agencyLocations.equalsIgnoreCase("null")) {
                // Ids must be plain integers: "7,3" makes location 7 primary and 3 secondary,
                // while "7, 3" makes parseInt throw on " 3".
                locationIds = TextUtils.split(phObj.optString("agency_locations"), ",");

                for (int p = 0; p < locationIds.length; ++p) {
                    PhysicianAgencyLocation physicianLocation = new PhysicianAgencyLocation();
                    physicianLocation.setPhysician(physician);
                    AgencyLocation location = new AgencyLocation();
                    location.id = Integer.parseInt(locationIds[p]);
                    physicianLocation.setAgencyLocation(location);
                    // The first listed location is the primary one
                    if (p == 0) {
                        physicianLocation.setPrimaryLocation(true);
                    }

                    plDao.create(physicianLocation);
                }
            }

            JSONArray plans = phObj.optJSONArray("insurance_plans");
            if (plans != null) {
                for (int i = 0; i < plans.length(); ++i) {
                    // Plans are looked up by id, which is why applySyncData syncs insurance_plans
                    // before physicians: plans from the same response are already stored.
                    InsurancePlan plan = (InsurancePlan) insPlanDao.queryForId(plans.getInt(i));
                    InsurancePlanPhysician pip = new InsurancePlanPhysician(physician, plan);
                    phInsPlanDao.create(pip);
                }
            }

            JSONArray specInterests = phObj.optJSONArray("special_interests");
            if (specInterests != null) {
                for (int i = 0; i < specInterests.length(); ++i) {
                    JSONObject interest = specInterests.getJSONObject(i);
                    SpecialInterest specialInterest = new SpecialInterest(interest);
                    specialInterest.physician = physician;
                    siDao.create(specialInterest);
                }
            }

            // The PIN is applied only for the logged-in user's own record; a failure is just
            // printed, so the rest of the physician sync still runs.
            if (phObj.has("pin") && App.getUserId(this) == phObj.getInt("id")) {
                try {
                    User user = AuthUtil.getCurrentUser(this.getDatabaseHelper());
                    AuthUtil.updatePin(user, phObj.getString("pin"), this.getDatabaseHelper());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            physicianDao.createOrUpdate(physician);
            ArrayList groupIds = new ArrayList();
            JSONArray groups = phObj.optJSONArray("groups");
            if (groups != null) {
                for (int i = 0; i < groups.length(); ++i) {
                    // syncPhysicianGroup returns user ids from each group, and they join
                    // pendingUserIds below.
                    groupIds.addAll(ModelSync.syncPhysicianGroup(groups.getJSONObject(i), this.databaseHelper));
                }
            }

            Iterator iterator = groupIds.iterator();

            while (iterator.hasNext()) {
                int userCreatorId = (Integer) iterator.next();
                this.pendingUserIds.put(userCreatorId);
            }

        }
    }

    /**
     * Each element is passed to syncPhysician in order.
     */
    public void syncPhysicians(JSONArray phLogins) throws JSONException, SQLException {
        if (phLogins == null) {
            return;
        }

        for (int i = 0; i < phLogins.length(); ++i) {
            JSONObject ph = phLogins.getJSONObject(i);
            this.syncPhysician(ph);
        }

    }

    /**
     * Loads the current user's Physician row once and passes it to ModelSync for every message; a
     * positive return value is a user id to fetch.
     */
    public void syncPrivateMessages(JSONArray pms) throws JSONException, SQLException {
        if (pms == null) {
            return;
        }

        Physician user = (Physician) this.getDatabaseHelper().getPhysicianDao().queryForId(Integer.valueOf(App.getUserId(this)));

        for (int i = 0; i < pms.length(); ++i) {
            JSONObject pm = pms.getJSONObject(i);
            int unseenUserId = ModelSync.syncPrivateMessage(pm, this.getDatabaseHelper(), user);
            if (unseenUserId > 0) {
                this.pendingUserIds.put(unseenUserId);
            }
        }

    }

    /**
     * Procedures follow the soft-delete rule: deleted_at set means delete, otherwise create or
     * update.
     */
    public void syncProcedures(JSONArray procedures) throws JSONException, SQLException {
        if (procedures == null) {
            return;
        }

        Dao pDao = this.getDatabaseHelper().getProcedureDao();

        for (int i = 0; i < procedures.length(); ++i) {
            JSONObject p = procedures.getJSONObject(i);
            Procedure proc = new Procedure(p);
            if (proc.deleted_at != null) {
                pDao.delete(proc);
            } else {
                pDao.createOrUpdate(proc);
            }
        }

    }

    /**
     * Survey questions use the same rule; expired ones are also removed later by
     * deleteExpiredSurveyQuestions.
     */
    public void syncSurveyQuestions(JSONArray questions) throws JSONException, SQLException {
        Dao dao = this.getDatabaseHelper().getSurveyQuestionDao();
        if (questions == null) {
            return;
        }

        for (int i = 0; i < questions.length(); ++i) {
            JSONObject q = questions.getJSONObject(i);
            SurveyQuestion question = new SurveyQuestion(q);
            if (question.deleted_at != null) {
                dao.delete(question);
            } else {
                dao.createOrUpdate(question);
            }
        }

    }

    /**
     * Rooms come from the response's "beds" array and follow the same soft-delete rule.
     */
    public void syncRooms(JSONArray rooms) throws JSONException, SQLException {
        Dao rDao = this.getDatabaseHelper().getRoomDao();
        if (rooms == null) {
            return;
        }

        for (int i = 0; i < rooms.length(); ++i) {
            JSONObject r = rooms.getJSONObject(i);
            Room room = new Room(r);
            if (room.deleted_at != null) {
                rDao.delete(room);
            } else {
                rDao.createOrUpdate(room);
            }
        }

    }

    /**
     * These preferences are cleared first, so a value the server leaves out of this response does
     * not survive from an earlier sync; a null settings object leaves them all cleared.
     */
    public void saveSettings(JSONObject settings) {

        App.setStringPref("alert_prompt_message",null,this);
        App.setStringPref("alert_prompt_url",null,this);
        App.setStringPref("patient-information", null, this);
        App.setStringPref("consult_default_options", null, this);
        App.setStringPref("referral_default_options", null, this);
        App.setBooleanPref("Mobile_DisplayAdditionalContact", false, this);
        App.setStringPref("my_presence", null, this);

        if (settings == null) {
            return;
        }

        try {
            Iterator iterator = settings.keys();

            // Every key is written with its raw JSON value through App.setPref; an exception stops
            // the remaining keys but keeps those already written.
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                App.setPref(key, settings.get(key), this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(logTag, "Error saving settings");
        }

    }

    /**
     * Copies every sound key into preferences; unlike saveSettings, nothing is cleared first, so
     * keys the server omits keep their old values.
     */
    public void saveSounds(JSONObject sounds) throws JSONException {
        if (sounds == null) {
            return;
        }

        try {
            Iterator iterator = sounds.keys();

            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                App.setPref(key, sounds.get(key), this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(logTag, "Error saving settings");
        }

    }

    @Override
    protected void onHandleWork(Intent intent) {

        // A sync requested within a second of the previous one is treated as already done
        if (this.lastStartedAt > 0L && System.currentTimeMillis() - this.lastStartedAt < 1000L) {

            this.broadcastSyncCompleted();
        } else {
            this.lastStartedAt = System.currentTimeMillis();
            String phoneDirectorySyncedAt = App.getStringPref("phone_directory_synced_at", "2000-01-01 00:00:00", this);
            // Phone directory contacts are requested only when phone_directory_synced_at holds
            // something other than its default timestamp.
            int includePhoneDirectory = !phoneDirectorySyncedAt.equals("2000-01-01 00:00:00") ? 1 : 0;
            int rootedDevice = App.getBooleanPref("rootedDevice", false, this) ? 1 : 0;

            HashMap params = new HashMap();

            try {
                params.put("root", String.valueOf(rootedDevice));
                params.put("include_phone_directory", String.valueOf(includePhoneDirectory));
                params.put("last_synced_at", App.getStringPref("last_synced_at", "2000-01-01 00:00:00", this));
                params.put("phone_directory_synced_at", App.getStringPref("phone_directory_synced_at", "2000-01-01 00:00:00", this));
                params.put("sounds", this.buildSoundsJson().toString());
                params.put("breadcrumb", App.getStringPref("breadcrumbs", "", this));
                params.put("tables", App.getStringPref("sync_tables", "{\"Physician\":\"\"}", this));
                String versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
                params.put("versionName", versionName);
                params.put("versionCode", Integer.toString(this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode));
                params.put("handset", Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.PRODUCT);
                params.put("osVersion", Build.VERSION.RELEASE);
                params.put("userListLogin", App.getBooleanPref("USER_SWITCHED", false, this) ? "1" : "0");
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(logTag, "Error setting sync params " + e.getLocalizedMessage());
            }

            ResponseBody responseBody = null;
            String data;
            try {
                HashMap clientInfo = new HashMap();
                // Client identification sent beside the sync parameters, including the stored user
                // and hospital ids.
                clientInfo.put("v", "5.3-212592121");
                clientInfo.put("mod", Build.MODEL);
                clientInfo.put("os", Build.VERSION.RELEASE);
                clientInfo.put("bld", String.valueOf(212592121));
                clientInfo.put("u", String.valueOf(App.getUserId(this)));
                clientInfo.put("h", String.valueOf(App.getIntPref("hospital_id", 0, this)));
                clientInfo.put("appid", "com.rennotia.practiceunite");
                ApiClient api = RetrofitFactory.createApi(ApiClient.class);
                responseBody = (ResponseBody) api.requestSync(params, clientInfo).execute().body();
                data = responseBody.string();
                responseBody.close();
            } catch (Exception e) {
                String message = "Problem occured during sync.";
                if (e instanceof SocketTimeoutException) {
                    message = "Please check if you are connected to internet.";
                } else if (e instanceof UnknownHostException) {
                    message = "Unable to connect to the internet. Please check your network connection.";
                }

                App.saveBreadcrumb(this.getResources().getString(R.string.sync_failure) + " ." + e.getLocalizedMessage(), this);
                Log.v(logTag, message + e.getLocalizedMessage());
                e.printStackTrace();
                this.broadcastSyncProblem(message);
                AnalyticsUtil.logEvent("sync_failed");
                return;
            }

            try {
                this.processSyncResponse(data);
                // Present only on syncs queued by a database reset; the user is stored again after
                // the physicians it refers to have been synced.
                if (intent != null && intent.hasExtra("user")) {
                    Bundle userBundle = intent.getBundleExtra("user");
                    User user = User.fromBundle(userBundle, this.getDatabaseHelper().getPhysicianDao());
                    Dao userDao = this.getDatabaseHelper().getUserDao();
                    userDao.createOrUpdate(user);
                }
            } catch (Exception e) {
                App.saveBreadcrumb(this.getResources().getString(R.string.sync_failure) + ". " + e.getLocalizedMessage(), this);
                Log.v(logTag, "Problem occurred during when syncing information." + e.getLocalizedMessage());
                e.printStackTrace();
                this.broadcastSyncProblem("Problem occurred during when syncing information.\n" + e.getLocalizedMessage());
                // After the problem broadcast, an SQLException rebuilds the database and queues
                // another sync, while a SecurityException wipes the app.
                if (e instanceof SQLException) {
                    this.resetDatabase();
                } else if (e instanceof SecurityException) {
                    this.wipeDataAndLogin();
                }
            }

        }
    }

    /**
     * Alert age counts from the local time stamped in syncAlerts, not from any server time.
     */
    public void deleteExpiredAlerts(Date referencePoint) {
        try {
            DeleteBuilder builder = this.getDatabaseHelper().getAlertDao().deleteBuilder();
            builder.where().lt("stored_at", referencePoint);
            builder.delete();
        } catch (SQLException e) {
            App.reportError(logTag, e, "Error when deleting expired alerts");
        }

    }

    /**
     * Only consults whose receipt has been confirmed are removed; unconfirmed ones are kept
     * whatever their age.
     */
    public void deleteExpiredConsults(Date referencePoint) {
        try {
            DeleteBuilder builder = this.getDatabaseHelper().getConsultDao().deleteBuilder();
            Where where = builder.where();
            where.lt("stored_at", referencePoint).and().isNotNull("receipt_confirmed_at");
            builder.delete();
        } catch (SQLException e) {
            App.reportError(logTag, e, "Error when deleting expired consults");
        }

    }

    public void deleteExpiredData() {
        long MILLIS_TO_MINS = 60000L;
        // Deletion time is in minutes: 1440 gives 1440 × 60,000 = 86,400,000 ms, so anything
        // stored more than a day ago is cut. The product is taken as a long.
        final long referenceMillis = System.currentTimeMillis() - App.getDeletionTime(this.getDatabaseHelper()) * MILLIS_TO_MINS;
        Date referencePoint = new Date(referenceMillis);
        // Messages, consults, alerts and cached files share this one cutoff; survey questions use
        // their own visible_until.
        this.deleteExpiredPrivateMessages(referencePoint);
        this.deleteExpiredConsults(referencePoint);
        this.deleteExpiredAlerts(referencePoint);
        this.deleteStaleFiles(referenceMillis);
        this.deleteExpiredSurveyQuestions();
    }

    /**
     * Same rule as consults: only messages with a confirmed receipt and stored before the cutoff
     * are removed.
     */
    public void deleteExpiredPrivateMessages(Date referencePoint) {
        try {
            DeleteBuilder builder = this.getDatabaseHelper().getPrivateMessageDao().deleteBuilder();
            Where where = builder.where();
            where.lt("stored_at", referencePoint).and().isNotNull("receipt_confirmed_at");
            builder.delete();
        } catch (SQLException e) {
            App.reportError(logTag, e, "Error when deleting expired pms");
        }

    }

    /**
     * Clears files from the image loader's disk cache last modified at or before the cutoff;
     * without a disk cache nothing happens, and a file that cannot be deleted is only logged.
     */
    public void deleteStaleFiles(final long referenceMillis) {
        if (SecureImageLoader.sharedInstance().getDiskCache() == null) {
            return;
        }

        File filesDir = SecureImageLoader.sharedInstance().getDiskCache().getDirectory();
        if (filesDir.exists() && filesDir.isDirectory()) {
            File[] files = filesDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.lastModified() <= referenceMillis;
                }
            });

            for (File f : files) {
                if (!f.delete()) {
                    Log.i(logTag, "Error deleting sf");
                }
            }

        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Every OpenHelperManager.getHelper must be matched by a releaseHelper; nulling the field
        // lets getDatabaseHelper acquire a fresh helper later.
        super.onDestroy();
        if (this.databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            this.databaseHelper = null;
        }

    }

    /**
     * Parses the body, runs the server's "pre" commands, then applies the data, prunes expired
     * items and broadcasts completion, in that order.
     */
    public void processSyncResponse(String responseBody) throws Exception {
        ServerResponse response = new ServerResponse(responseBody);
        JSONObject responseObj = (JSONObject) response.response;
        // Commands the server wants run before the sync data is applied
        if (responseObj != null && responseObj.has("commands")) {
            JSONObject commands = responseObj.getJSONObject("commands");
            if (commands.has("pre")) {
                JSONArray preCommands = (JSONArray) commands.get("pre");

                for (int i = 0; i < preCommands.length(); ++i) {
                    int command = -1;
                    // Names match case-insensitively; an unknown name leaves command at -1.
                    switch (preCommands.getString(i).toLowerCase()) {
                        case "wipephysicians":
                            command = 3;
                            break;
                        case "wipecontacts":
                            command = 2;
                            break;
                        case "wipe":
                            command = 1;
                            break;
                        case "resetdb":
                            command = 0;
                    }

                    switch (command) {
                        // Resetdb repeats resetDatabase's non-test steps inline and returns, so
                        // this response is not applied, nothing is pruned and no completion is
                        // broadcast; the queued sync carries the user forward.
                        case 0:
                            if (App.isTestBuild) {
                                HomeActivity_.newHomeBuilder(this.getBaseContext()).flags(268468224).extra("resetting_data", true).start();
                            } else {
                                User user = AuthUtil.getCurrentUser(App.getDatabaseHelper());
                                Intent intent = new Intent();
                                intent.putExtra("user", user.toBundle());
                                App.getDatabaseHelper().dropTables();
                                App.getDatabaseHelper().createTables();
                                App.setStringPref("last_synced_at", "2000-01-01 00:00:00", this);
                                App.setStringPref("phone_directory_synced_at", "2000-01-01 00:00:00", this);
                                App.setStringPref("sync_tables", "{\"Physician\":\"\"}", this);
                                App.startSyncServiceWithIntent(this, intent);
                            }
                            return;
                        case 1:
                            this.wipeDataAndLogin();
                            return;
                        // Any other code, including 2, 3 and -1, just moves on to the next
                        // command.
                        case 2:
                        default:
                            break;
                    }
                }
            }
        }

        this.applySyncData(response);
        this.deleteExpiredData();
        this.broadcastSyncCompleted();
    }

    /**
     * Acquires the helper once per service instance and reuses it until onDestroy releases it.
     */
    public DatabaseHelper getDatabaseHelper() {
        if (this.databaseHelper == null) {
            this.databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }

        return this.databaseHelper;
    }

    /**
     * A "reset" key, as an object or an array, resets the whole app instead of applying anything.
     */
    public void applySyncData(ServerResponse response) throws Exception {
        JSONObject responseObj = (JSONObject) response.response;

        if (responseObj.optJSONObject("reset") == null && responseObj.optJSONArray("reset") == null) {

            SQLiteDatabase database = this.getDatabaseHelper().getWritableDatabase();
            boolean needsPin = false;

            // All table writes share one transaction: any exception skips
            // setTransactionSuccessful, endTransaction rolls everything back, and the exception
            // reaches onHandleWork.
            database.beginTransaction();
            try {

                this.syncInsurancePlans(responseObj.optJSONArray("insurance_plans"));
                this.syncHospitals(responseObj.optJSONArray("hospitals"));
                this.syncHospital(responseObj.optJSONObject("hospital"));
                this.syncPhysicians(responseObj.optJSONArray("physicians"));

                JSONObject userObject = responseObj.optJSONObject("user");
                if (userObject != null) {
                    // getString throws when "pin" is missing, rolling back the whole sync; a JSON
                    // null arrives as the text "null", which marks the user as needing a PIN.
                    String pin = userObject.getString("pin");
                    if (pin == null || pin.equals("null")) {
                        needsPin = true;
                    }

                    this.syncPhysician(userObject);
                    // optString never returns null, so only location_id decides: 0 or missing
                    // clears the saved location, and 8 with "Ward B" saves that pair.
                    if (userObject.optInt("location_id") > 0 && userObject.optString("location") != null) {
                        NamedItem loc = new NamedItem();
                        loc.setId(userObject.optInt("location_id"));
                        loc.setName(userObject.optString("location"));
                        Physician.saveUserLocation(loc, userObject.getInt("id"));
                    } else {
                        Physician.clearUserLocation(userObject.getInt("id"));
                    }
                }

                this.syncNews(responseObj.optJSONArray("news"));
                this.syncSurveyQuestions(responseObj.optJSONArray("questions"));
                // Physicians and the user are stored before messages and consults, which load the
                // current user's Physician row.
                this.syncPrivateMessages(responseObj.optJSONArray("pms"));
                this.syncConsults(responseObj.optJSONArray("consults"));
                this.syncAlerts(responseObj.optJSONArray("alerts"));
                this.syncProcedures(responseObj.optJSONArray("procedures"));
                this.syncContacts(responseObj.optJSONArray("contacts"));
                this.syncEvents(responseObj.optJSONArray("events"));
                this.syncPatients(responseObj.optJSONArray("patients"));
                this.syncOnCallCategories(responseObj.optJSONArray("on-call"));
                this.syncRooms(responseObj.optJSONArray("beds"));
                this.saveSettings(responseObj.optJSONObject("settings"));
                this.saveSounds(responseObj.optJSONObject("sounds"));
                this.deleteLeavers(responseObj.optJSONArray("leavers"));
                this.syncAgencyLocations(responseObj.optJSONArray("agency_locations"));
                // Fetch users that were referenced by synced items but are not stored locally
                if (this.pendingUserIds.length() > 0) {
                    ApiClient api = RetrofitFactory.createApi(ApiClient.class);
                    ResponseBody usersResponse = (ResponseBody) api.getUsersWithIds(this.pendingUserIds.toString()).execute().body();
                    if (usersResponse != null) {
                        String usersBody = usersResponse.string();
                        usersResponse.close();
                        JSONObject userJSON = new JSONObject(usersBody);
                        JSONArray users = userJSON.optJSONArray("response");

                        for (int i1 = 0; i1 < users.length(); ++i1) {
                            JSONObject user = users.getJSONObject(i1);
                            this.syncPhysician(user);
                        }
                    }
                }

                database.setTransactionSuccessful();
            } finally {

                database.endTransaction();
            }

            // When presenceTypes is absent, null is stored and no icons are downloaded.
            JSONArray presenceTypes = responseObj.optJSONArray("presenceTypes");
            App.setStringPref("presenceTypes", presenceTypes != null ? presenceTypes.toString() : null, this);
            this.downloadComponentIcons(presenceTypes);
            App.loadPresenceTypes();
            JSONObject tables = responseObj.optJSONObject("tables");
            if (tables != null) {
                App.setStringPref("sync_tables", tables.toString(), this);
            }

            // The server's completion time becomes the next request's last_synced_at, and the
            // phone directory timestamp advances only once it has left its default.
            App.setStringPref("last_synced_at", response.completedAt, this);
            String last = App.getStringPref("phone_directory_synced_at", "2000-01-01 00:00:00", this);
            if (!last.equals("2000-01-01 00:00:00")) {
                App.setStringPref("phone_directory_synced_at", response.completedAt, this);
            }

            App.loadPresenceTypes();
            // Test builds send a user without a PIN to the set-password screen.
            if (needsPin && App.isTestBuild) {
                SetPasswordActivity_.intentBuilder(this).flags(268435456).start();
            }

        } else {
            AuthUtil.resetApp(this, this.getDatabaseHelper());
        }
    }

    /**
     * Each alert is upserted with stored_at set to now, so an alert the server sends again starts
     * its expiry period over.
     */
    public void syncAlerts(JSONArray alerts) throws JSONException, SQLException {
        if (alerts == null) {
            return;
        }

        Dao dao = this.getDatabaseHelper().getAlertDao();

        for (int i = 0; i < alerts.length(); ++i) {
            JSONObject a = alerts.getJSONObject(i);
            Alert alert = new Alert(a);
            alert.stored_at = new Date();
            dao.createOrUpdate(alert);
        }

    }


}
