/*
 * Runs the app's local SQLite database through OrmLite: it opens the file at schema version 20,
 * builds all the model tables when the file is new, and migrates older files in place. Callers get
 * a per-model Dao from a getter that creates it on the first call and keeps it in a field until
 * close resets those fields to null. createTables, dropTables and recreateCoreTables apply
 * TableUtils to fixed lists of model classes and print any SQLException instead of throwing it.
 * onUpgrade picks its statements by the stored old version alone: a shared block for versions 6 to
 * 19, then at most one version-specific block, or a reset path for version 5 and below.
 */
package com.rennotia.practiceunite.orm;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rennotia.practiceunite.HomeActivity_;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.model.AgencyLocation;
import com.rennotia.practiceunite.model.Alert;
import com.rennotia.practiceunite.model.Consult;
import com.rennotia.practiceunite.model.Event;
import com.rennotia.practiceunite.model.Hospital;
import com.rennotia.practiceunite.model.HospitalComponent;
import com.rennotia.practiceunite.model.HospitalComponentMenuItem;
import com.rennotia.practiceunite.model.InsurancePlan;
import com.rennotia.practiceunite.model.InsurancePlanPhysician;
import com.rennotia.practiceunite.model.NewsItem;
import com.rennotia.practiceunite.model.OnCallCategory;
import com.rennotia.practiceunite.model.Patient;
import com.rennotia.practiceunite.model.PatientPhysician;
import com.rennotia.practiceunite.model.PatientPhysicianCareTeam;
import com.rennotia.practiceunite.model.PhoneDirectoryContact;
import com.rennotia.practiceunite.model.Phonecall;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.model.PhysicianAgencyLocation;
import com.rennotia.practiceunite.model.PhysicianGroup;
import com.rennotia.practiceunite.model.PhysicianPhysicianGroup;
import com.rennotia.practiceunite.model.PrivateMessage;
import com.rennotia.practiceunite.model.Procedure;
import com.rennotia.practiceunite.model.Room;
import com.rennotia.practiceunite.model.SpecialInterest;
import com.rennotia.practiceunite.model.SurveyQuestion;
import com.rennotia.practiceunite.model.User;
import com.rennotia.practiceunite.util.AuthUtil;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Android's open helper machinery calls onCreate or onUpgrade here when the database is first
 * opened. getConnectionSource, inherited from the OrmLite base class, is the single connection
 * that every getter, TableUtils call and raw statement in this class goes through.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    // lazily created DAOs, one per model table
    private Dao<Physician, Integer> physicianDao = null;
    /**
     * Each DAO field starts null and is filled by its getter on the first request. close sets it
     * back to null, so a getter called after close builds a new DAO instead of handing back the
     * old one.
     */
    private Dao<Hospital, Integer> hospitalDao = null;
    private Dao<InsurancePlan, Integer> insurancePlanDao = null;
    private Dao<Alert, Integer> alertDao = null;
    private Dao<Consult, Integer> consultDao = null;
    private Dao<InsurancePlanPhysician, Integer> insurancePlanPhysicianDao = null;
    private Dao<NewsItem, Integer> newsItemDao = null;
    private Dao<PhoneDirectoryContact, Integer> phoneDirectoryContactDao = null;
    private Dao<PrivateMessage, Integer> privateMessageDao = null;
    private Dao<Procedure, Integer> procedureDao = null;
    private Dao<SpecialInterest, Integer> specialInterestDao = null;
    private Dao<SurveyQuestion, Integer> surveyQuestionDao = null;
    private Dao<PhysicianGroup, Integer> physicianGroupDao = null;
    private Dao<PhysicianPhysicianGroup, Integer> physicianPhysicianGroupDao = null;
    private Dao<HospitalComponent, Integer> hospitalComponentDao = null;
    private Dao<HospitalComponentMenuItem, Integer> hospitalComponentMenuItemDao = null;
    private Dao<Event, Integer> eventDao = null;
    private Dao<Patient, Integer> patientDao = null;
    private Dao<OnCallCategory, Integer> onCallCategoryDao = null;
    private Dao<Room, Integer> roomDao = null;
    private Dao<Phonecall, Integer> phonecallDao = null;
    private Dao<PatientPhysicianCareTeam, Integer> patientPhysicianCareTeamDao = null;
    private Dao<User, Integer> userDao = null;
    private Dao<PatientPhysician, Integer> patientPhysicianDao = null;
    private Dao<AgencyLocation, Integer> agencyLocationDao = null;
    private Dao<PhysicianAgencyLocation, Integer> physicianAgencyLocationDao = null;

    /**
     * Nothing is opened in the constructor. The base helper compares version 20 with the version
     * stored in the file the first time a database is requested, then calls onCreate for a missing
     * file or onUpgrade for an older one.
     */
    public DatabaseHelper(Context context) {
        // The null argument is the cursor factory, so default cursors are used. If 20 is raised,
        // onUpgrade will receive an old version of 20, which no branch below tests for, so a
        // matching branch has to exist for those devices to get any new columns.
        super(context, "practiceunite.db", null, 20);
    }

    /**
     * The DAO is built only when the field is null. If createDao throws, the field stays null and
     * the next call tries again. onUpgrade uses this DAO to add the badge column in every branch
     * from version 13 down to 6.
     */
    @SuppressWarnings("unchecked")
    public Dao<HospitalComponent, Integer> getHospitalComponentDao() throws SQLException {
        if (hospitalComponentDao == null) {
            hospitalComponentDao = DaoManager.createDao(getConnectionSource(), HospitalComponent.class);
        }
        return hospitalComponentDao;
    }

    /**
     * No upgrade branch alters the menu item table, so this DAO is created only when something
     * asks for it. After that, every call up to the next close returns the same instance.
     */
    @SuppressWarnings("unchecked")
    public Dao<HospitalComponentMenuItem, Integer> getHospitalComponentMenuItemDao() throws SQLException {
        if (hospitalComponentMenuItemDao == null) {
            hospitalComponentMenuItemDao = DaoManager.createDao(getConnectionSource(), HospitalComponentMenuItem.class);
        }
        return hospitalComponentMenuItemDao;
    }

    /**
     * The version 6 upgrade branch is the only place in this class that uses this DAO, where it
     * adds the api_url column to the hospital table.
     */
    @SuppressWarnings("unchecked")
    public Dao<Hospital, Integer> getHospitalDao() throws SQLException {
        if (hospitalDao == null) {
            hospitalDao = DaoManager.createDao(getConnectionSource(), Hospital.class);
        }
        return hospitalDao;
    }

    /**
     * The getter has the same caching shape as the others: created against the shared connection
     * source on first use, kept until close, and rethrowing SQLException to the caller.
     */
    @SuppressWarnings("unchecked")
    public Dao<InsurancePlan, Integer> getInsurancePlanDao() throws SQLException {
        if (insurancePlanDao == null) {
            insurancePlanDao = DaoManager.createDao(getConnectionSource(), InsurancePlan.class);
        }
        return insurancePlanDao;
    }

    /**
     * The SQLException from createDao propagates unchanged. Because the assignment only happens on
     * success, a failed call leaves nothing cached.
     */
    @SuppressWarnings("unchecked")
    public Dao<InsurancePlanPhysician, Integer> getInsurancePlanPhysicianDao() throws SQLException {
        if (insurancePlanPhysicianDao == null) {
            insurancePlanPhysicianDao = DaoManager.createDao(getConnectionSource(), InsurancePlanPhysician.class);
        }
        return insurancePlanPhysicianDao;
    }

    /**
     * The first call pays the cost of building the DAO from the NewsItem class. Later calls return
     * the cached object until close clears it.
     */
    @SuppressWarnings("unchecked")
    public Dao<NewsItem,Integer> getNewsItemDao() throws SQLException {
        if (newsItemDao == null) {
            newsItemDao = DaoManager.createDao(getConnectionSource(), NewsItem.class);
        }
        return newsItemDao;
    }

    /**
     * In onUpgrade this DAO sends ALTER statements for the physician, physiciangroup, patient and
     * oncallcategory tables. executeRaw runs the SQL text as given, so the table named in the
     * statement decides what changes, not the class this DAO was built for.
     */
    @SuppressWarnings("unchecked")
    public Dao<OnCallCategory, Integer> getOnCallCategoryDao() throws SQLException {
        if (onCallCategoryDao == null) {
            onCallCategoryDao = DaoManager.createDao(getConnectionSource(), OnCallCategory.class);
        }
        return onCallCategoryDao;
    }

    /**
     * Every version branch from 18 down to 6 starts with two statements through this DAO that add
     * last_seen_date and last_updated_by to the patient table.
     */
    @SuppressWarnings("unchecked")
    public Dao<Patient, Integer> getPatientDao() throws SQLException {
        if (patientDao == null) {
            patientDao = DaoManager.createDao(getConnectionSource(), Patient.class);
        }
        return patientDao;
    }

    /**
     * This getter is not used by the upgrade code. The version 6 branch adds the patient-physician
     * table directly with TableUtils.createTableIfNotExists.
     */
    @SuppressWarnings("unchecked")
    public Dao<PatientPhysician, Integer> getPatientPhysicianDao() throws SQLException {
        if (patientPhysicianDao == null) {
            patientPhysicianDao = DaoManager.createDao(getConnectionSource(), PatientPhysician.class);
        }
        return patientPhysicianDao;
    }

    /**
     * Built lazily like the other DAOs. The phone directory table is created only by createTables
     * and removed only by dropTables.
     */
    @SuppressWarnings("unchecked")
    public Dao<PhoneDirectoryContact, Integer> getPhoneDirectoryContactDao() throws SQLException {
        if (phoneDirectoryContactDao == null) {
            phoneDirectoryContactDao = DaoManager.createDao(getConnectionSource(), PhoneDirectoryContact.class);
        }
        return phoneDirectoryContactDao;
    }

    /**
     * The phonecall table is never altered by onUpgrade. This DAO exists only for callers that
     * request it.
     */
    @SuppressWarnings("unchecked")
    public Dao<Phonecall, Integer> getPhonecallDao() throws SQLException {
        if (phonecallDao == null) {
            phonecallDao = DaoManager.createDao(getConnectionSource(), Phonecall.class);
        }
        return phonecallDao;
    }

    /**
     * super.close runs first so the base helper releases its connection. Then the cached DAO
     * fields are set to null, so any getter called later creates a DAO again instead of returning
     * one built before the close.
     */
    @Override
    public void close() {
        super.close();
        physicianDao = null;
        alertDao = null;
        consultDao = null;
        hospitalDao = null;
        insurancePlanDao = null;
        insurancePlanPhysicianDao = null;
        privateMessageDao = null;
        newsItemDao = null;
        phoneDirectoryContactDao = null;
        procedureDao = null;
        specialInterestDao = null;
        surveyQuestionDao = null;
        hospitalComponentDao = null;
        hospitalComponentMenuItemDao = null;
        eventDao = null;
        patientDao = null;
        roomDao = null;
        phonecallDao = null;
        patientPhysicianCareTeamDao = null;
        physicianGroupDao = null;
        physicianPhysicianGroupDao = null;
        onCallCategoryDao = null;
        userDao = null;
        patientPhysicianDao = null;
        agencyLocationDao = null;
        physicianAgencyLocationDao = null;
    }

    /**
     * The physician-agency-location table is created by createTables and by each upgrade branch
     * from 16 down to 6.
     */
    @SuppressWarnings("unchecked")
    public Dao<PhysicianAgencyLocation, Integer> getPhysicianAgencyLocationDao() throws SQLException {
        if (physicianAgencyLocationDao == null) {
            physicianAgencyLocationDao = DaoManager.createDao(getConnectionSource(), PhysicianAgencyLocation.class);
        }
        return physicianAgencyLocationDao;
    }

    /**
     * onUpgrade calls this DAO before any other, for the preferred_label and preferred_number
     * columns. Several branches also use it to send statements that alter the hospitalcomponent
     * table.
     */
    @SuppressWarnings("unchecked")
    public Dao<Physician, Integer> getPhysicianDao() throws SQLException {
        if (physicianDao == null) {
            physicianDao = DaoManager.createDao(getConnectionSource(), Physician.class);
        }
        return physicianDao;
    }

    /**
     * All creations share one try block. createTable without IfNotExists fails on a table that
     * already exists, and the first SQLException skips every later table in the list and is only
     * printed. For example, if the Hospital table already exists, only Physician is created and
     * the method still returns normally.
     */
    public void createTables(){
        try {
            TableUtils.createTable(getConnectionSource(), Physician.class);
            TableUtils.createTable(getConnectionSource(), Hospital.class);
            TableUtils.createTable(getConnectionSource(), InsurancePlan.class);
            TableUtils.createTable(getConnectionSource(), Alert.class);
            TableUtils.createTable(getConnectionSource(), Consult.class);
            TableUtils.createTable(getConnectionSource(), InsurancePlanPhysician.class);
            TableUtils.createTable(getConnectionSource(), NewsItem.class);
            TableUtils.createTable(getConnectionSource(), PhoneDirectoryContact.class);
            TableUtils.createTable(getConnectionSource(), PrivateMessage.class);
            TableUtils.createTable(getConnectionSource(), Procedure.class);
            TableUtils.createTable(getConnectionSource(), SpecialInterest.class);
            TableUtils.createTable(getConnectionSource(), SurveyQuestion.class);
            TableUtils.createTable(getConnectionSource(), PhysicianGroup.class);
            TableUtils.createTable(getConnectionSource(), PhysicianPhysicianGroup.class);
            TableUtils.createTable(getConnectionSource(), HospitalComponent.class);
            TableUtils.createTable(getConnectionSource(), HospitalComponentMenuItem.class);
            TableUtils.createTable(getConnectionSource(), Patient.class);
            TableUtils.createTable(getConnectionSource(), Event.class);
            TableUtils.createTable(getConnectionSource(), OnCallCategory.class);
            TableUtils.createTable(getConnectionSource(), Room.class);
            TableUtils.createTable(getConnectionSource(), Phonecall.class);
            TableUtils.createTable(getConnectionSource(), PatientPhysicianCareTeam.class);
            TableUtils.createTable(getConnectionSource(), User.class);
            TableUtils.createTable(getConnectionSource(), PatientPhysician.class);
            TableUtils.createTable(getConnectionSource(), AgencyLocation.class);
            TableUtils.createTable(getConnectionSource(), PhysicianAgencyLocation.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The version 6 branch uses this DAO to add the physician_id, muted and saved columns to the
     * physiciangroup table.
     */
    @SuppressWarnings("unchecked")
    public Dao<PhysicianGroup, Integer> getPhysicianGroupDao() throws SQLException {
        if (physicianGroupDao == null) {
            physicianGroupDao = DaoManager.createDao(getConnectionSource(), PhysicianGroup.class);
        }
        return physicianGroupDao;
    }

    /**
     * The true argument tells TableUtils to ignore errors, so a table that is already missing does
     * not stop the remaining drops. The cached DAO fields are left as they are, and no tables are
     * recreated here; createTables does that.
     */
    public void dropTables(){
        try {
            TableUtils.dropTable(getConnectionSource(), Physician.class, true);
            TableUtils.dropTable(getConnectionSource(), Hospital.class, true);
            TableUtils.dropTable(getConnectionSource(), InsurancePlan.class, true);
            TableUtils.dropTable(getConnectionSource(), Alert.class, true);
            TableUtils.dropTable(getConnectionSource(), Consult.class, true);
            TableUtils.dropTable(getConnectionSource(), InsurancePlanPhysician.class, true);
            TableUtils.dropTable(getConnectionSource(), NewsItem.class, true);
            TableUtils.dropTable(getConnectionSource(), PhoneDirectoryContact.class, true);
            TableUtils.dropTable(getConnectionSource(), PrivateMessage.class, true);
            TableUtils.dropTable(getConnectionSource(), Procedure.class, true);
            TableUtils.dropTable(getConnectionSource(), SpecialInterest.class, true);
            TableUtils.dropTable(getConnectionSource(), SurveyQuestion.class, true);
            TableUtils.dropTable(getConnectionSource(), PhysicianGroup.class, true);
            TableUtils.dropTable(getConnectionSource(), PhysicianPhysicianGroup.class, true);
            TableUtils.dropTable(getConnectionSource(), HospitalComponent.class, true);
            TableUtils.dropTable(getConnectionSource(), HospitalComponentMenuItem.class, true);
            TableUtils.dropTable(getConnectionSource(), Patient.class, true);
            TableUtils.dropTable(getConnectionSource(), Event.class, true);
            TableUtils.dropTable(getConnectionSource(), OnCallCategory.class, true);
            TableUtils.dropTable(getConnectionSource(), Room.class, true);
            TableUtils.dropTable(getConnectionSource(), Phonecall.class, true);
            TableUtils.dropTable(getConnectionSource(), PatientPhysicianCareTeam.class, true);
            TableUtils.dropTable(getConnectionSource(), User.class, true);
            TableUtils.dropTable(getConnectionSource(), PatientPhysician.class, true);
            TableUtils.dropTable(getConnectionSource(), AgencyLocation.class, true);
            TableUtils.dropTable(getConnectionSource(), PhysicianAgencyLocation.class, true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lazily built and cached like the other getters. The join table behind it is dropped and
     * recreated by recreateCoreTables.
     */
    @SuppressWarnings("unchecked")
    public Dao<PhysicianPhysicianGroup, Integer> getPhysicianPhysicianGroupDao() throws SQLException {
        if (physicianPhysicianGroupDao == null) {
            physicianPhysicianGroupDao = DaoManager.createDao(getConnectionSource(), PhysicianPhysicianGroup.class);
        }
        return physicianPhysicianGroupDao;
    }

    /**
     * The version 6 branch adds patient_id, physician_group_id and pm_group_id to the
     * privatemessage table through this DAO. recreateCoreTables also drops and rebuilds that
     * table.
     */
    @SuppressWarnings("unchecked")
    public Dao<PrivateMessage, Integer> getPrivateMessageDao() throws SQLException {
        if (privateMessageDao == null) {
            privateMessageDao = DaoManager.createDao(getConnectionSource(), PrivateMessage.class);
        }
        return privateMessageDao;
    }

    /**
     * The procedure table is neither altered by onUpgrade nor part of recreateCoreTables. This DAO
     * only serves callers.
     */
    @SuppressWarnings("unchecked")
    public Dao<Procedure, Integer> getProcedureDao() throws SQLException {
        if (procedureDao == null) {
            procedureDao = DaoManager.createDao(getConnectionSource(), Procedure.class);
        }
        return procedureDao;
    }

    /**
     * Created on the first call and kept until close. If createDao throws, the field stays null so
     * a later call can retry.
     */
    @SuppressWarnings("unchecked")
    public Dao<Room, Integer> getRoomDao() throws SQLException {
        if (roomDao == null) {
            roomDao = DaoManager.createDao(getConnectionSource(), Room.class);
        }
        return roomDao;
    }

    /**
     * Drops seven tables and builds them again from their model classes. This empties their rows
     * and gives them the current columns, while every other table keeps its data.
     */
    public void recreateCoreTables(){
        try {
            TableUtils.dropTable(getConnectionSource(), PrivateMessage.class, true);
            TableUtils.dropTable(getConnectionSource(), Consult.class, true);
            TableUtils.dropTable(getConnectionSource(), Patient.class, true);
            TableUtils.dropTable(getConnectionSource(), PhysicianGroup.class, true);
            TableUtils.dropTable(getConnectionSource(), PhysicianPhysicianGroup.class, true);
            TableUtils.dropTable(getConnectionSource(), PatientPhysicianCareTeam.class, true);
            TableUtils.dropTable(getConnectionSource(), PatientPhysician.class, true);
            // The creations come only after all seven drops. Because the drops ignore errors, a
            // table that was missing is still created. If one createTable throws, the tables after
            // it in this list stay dropped, since the rest of the try block is skipped.
            TableUtils.createTable(getConnectionSource(), PrivateMessage.class);
            TableUtils.createTable(getConnectionSource(), Consult.class);
            TableUtils.createTable(getConnectionSource(), Patient.class);
            TableUtils.createTable(getConnectionSource(), PhysicianGroup.class);
            TableUtils.createTable(getConnectionSource(), PhysicianPhysicianGroup.class);
            TableUtils.createTable(getConnectionSource(), PatientPhysicianCareTeam.class);
            TableUtils.createTable(getConnectionSource(), PatientPhysician.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same lazy pattern: createDao on the first request, then the cached instance until close.
     */
    @SuppressWarnings("unchecked")
    public Dao<SpecialInterest, Integer> getSpecialInterestDao() throws SQLException {
        if (specialInterestDao == null) {
            specialInterestDao = DaoManager.createDao(getConnectionSource(), SpecialInterest.class);
        }
        return specialInterestDao;
    }

    /**
     * The survey question columns are added per branch. Version 12 adds only visible_from, while
     * versions 11 down to 6 also add options and visible_until.
     */
    @SuppressWarnings("unchecked")
    public Dao<SurveyQuestion, Integer> getSurveyQuestionDao() throws SQLException {
        if (surveyQuestionDao == null) {
            surveyQuestionDao = DaoManager.createDao(getConnectionSource(), SurveyQuestion.class);
        }
        return surveyQuestionDao;
    }

    /**
     * The agency location table is created in onCreate and in the upgrade branches for versions 16
     * down to 6, through TableUtils rather than through this DAO.
     */
    @SuppressWarnings("unchecked")
    public Dao<AgencyLocation, Integer> getAgencyLocationDao() throws SQLException {
        if (agencyLocationDao == null) {
            agencyLocationDao = DaoManager.createDao(getConnectionSource(), AgencyLocation.class);
        }
        return agencyLocationDao;
    }

    /**
     * The version 7 and version 6 branches use this DAO to add password_attempts_left to the user
     * table.
     */
    @SuppressWarnings("unchecked")
    public Dao<User, Integer> getUserDao() throws SQLException {
        if (userDao == null) {
            userDao = DaoManager.createDao(getConnectionSource(), User.class);
        }
        return userDao;
    }

    /**
     * Built on demand. The alert table is only created and dropped in bulk and is never altered by
     * onUpgrade.
     */
    @SuppressWarnings("unchecked")
    public Dao<Alert, Integer> getAlertDao() throws SQLException {
        if (alertDao == null) {
            alertDao = DaoManager.createDao(getConnectionSource(), Alert.class);
        }
        return alertDao;
    }

    /**
     * This is called when the database is first created. Usually you should call createTable statements here to create
     * the tables that will store your data.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // Verbose-level log entry marking that a brand-new database file is being built.
        Log.v("DatabaseHelper", "onCreate DatabaseHelper");
        // createTables catches its own SQLException, so onCreate returns normally even if some
        // tables were not created.
        createTables();
    }

    /**
     * This is called when your application is upgraded and it has a higher version number. This allows you to adjust
     * the various data to match the new version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Every version from 6 to 19 first gets the physician preferred columns. After that, at
        // most one more branch runs for a given oldVersion, because every other condition tests for
        // equality or, at the end, for five and below. Each branch lists its own complete set of
        // statements instead of falling through to the next one. That is why the same ALTER
        // statements repeat across branches. A device at version 15, for example, runs only the
        // preferred columns block and the version 15 block.
        Log.i(DatabaseHelper.class.getName(), "onUpgrade");
        // Only oldVersion is tested below. newVersion is never read, so the choice of statements
        // depends only on the version stored in the file.
        Log.v("DatabaseHelper", "Will upgrade from version: "+oldVersion);
        // Example: a file at version 19 runs only this block. A file at version 8 runs this block
        // and then the version 8 branch. Versions 5 and below skip it.
        if (oldVersion >= 6 && oldVersion <= 19) {
            try {
                // ADD COLUMN without a default leaves the new column NULL in every existing row.
                getPhysicianDao().executeRaw("ALTER TABLE `physician` ADD COLUMN preferred_label TEXT;");
                getPhysicianDao().executeRaw("ALTER TABLE `physician` ADD COLUMN preferred_number TEXT;");
            } catch (SQLException e) {
                // The exception is printed and swallowed, so the version-specific branch below
                // still runs even if these columns could not be added.
                e.printStackTrace();
            }
        }
        // Version 18 needs only the two patient columns.
        if (oldVersion == 18) {
            try {
                getPatientDao().executeRaw("ALTER TABLE `patient` ADD COLUMN last_seen_date DATE;");
                getPatientDao().executeRaw("ALTER TABLE `patient` ADD COLUMN last_updated_by INT;");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Version 17 gets the same patient columns as 18, plus four consult columns.
        if (oldVersion == 17) {
            try {
                getPatientDao().executeRaw("ALTER TABLE `patient` ADD COLUMN last_seen_date DATE;");
                getPatientDao().executeRaw("ALTER TABLE `patient` ADD COLUMN last_updated_by INT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN status TEXT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN options TEXT;");
                // A column added with DEFAULT 0 takes 0 in every existing row, so older consults
                // read as not stat.
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN stat BOOLEAN DEFAULT 0;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN original_consult_id INT;");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Version 16 repeats the version 17 statements and adds the two agency location tables and
        // the physician agency_locations column.
        if (oldVersion == 16) {
            try {
                getPatientDao().executeRaw("ALTER TABLE `patient` ADD COLUMN last_seen_date DATE;");
                getPatientDao().executeRaw("ALTER TABLE `patient` ADD COLUMN last_updated_by INT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN status TEXT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN options TEXT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN stat BOOLEAN DEFAULT 0;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN original_consult_id INT;");
                // createTable fails if this table already exists. That failure would skip every
                // statement after it in this branch, including the agency_locations column.
                TableUtils.createTable(getConnectionSource(), AgencyLocation.class);
                TableUtils.createTable(getConnectionSource(), PhysicianAgencyLocation.class);
                getPhysicianDao().executeRaw("ALTER TABLE `physician` ADD COLUMN agency_locations TEXT;");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Version 15 repeats the version 16 statements and adds the config column to
        // hospitalcomponent.
        if (oldVersion == 15) {
            try {
                getPatientDao().executeRaw("ALTER TABLE `patient` ADD COLUMN last_seen_date DATE;");
                getPatientDao().executeRaw("ALTER TABLE `patient` ADD COLUMN last_updated_by INT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN status TEXT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN options TEXT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN stat BOOLEAN DEFAULT 0;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN original_consult_id INT;");
                TableUtils.createTable(getConnectionSource(), AgencyLocation.class);
                TableUtils.createTable(getConnectionSource(), PhysicianAgencyLocation.class);
                getPhysicianDao().executeRaw("ALTER TABLE `physician` ADD COLUMN agency_locations TEXT;");
                // The statement targets hospitalcomponent even though it is sent through the
                // physician DAO. The raw SQL alone decides which table is altered.
                getPhysicianDao().executeRaw("ALTER TABLE `hospitalcomponent` ADD COLUMN config TEXT;");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Version 14 repeats the version 15 statements and adds the agency column to physician.
        if (oldVersion == 14) {
            try {
                getPatientDao().executeRaw("ALTER TABLE `patient` ADD COLUMN last_seen_date DATE;");
                getPatientDao().executeRaw("ALTER TABLE `patient` ADD COLUMN last_updated_by INT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN status TEXT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN options TEXT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN stat BOOLEAN DEFAULT 0;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN original_consult_id INT;");
                TableUtils.createTable(getConnectionSource(), AgencyLocation.class);
                TableUtils.createTable(getConnectionSource(), PhysicianAgencyLocation.class);
                getPhysicianDao().executeRaw("ALTER TABLE `physician` ADD COLUMN agency_locations TEXT;");
                getPhysicianDao().executeRaw("ALTER TABLE `hospitalcomponent` ADD COLUMN config TEXT;");
                getPhysicianDao().executeRaw("ALTER TABLE `physician` ADD COLUMN agency TEXT;");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Version 13 adds the hospitalcomponent badge column on top of the version 14 statements.
        // From this test on, the remaining branches are chained with else, so only one of them can
        // run.
        if (oldVersion == 13) {
            try {
                getPatientDao().executeRaw("ALTER TABLE `patient` ADD COLUMN last_seen_date DATE;");
                getPatientDao().executeRaw("ALTER TABLE `patient` ADD COLUMN last_updated_by INT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN status TEXT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN options TEXT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN stat BOOLEAN DEFAULT 0;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN original_consult_id INT;");
                TableUtils.createTable(getConnectionSource(), AgencyLocation.class);
                TableUtils.createTable(getConnectionSource(), PhysicianAgencyLocation.class);
                getPhysicianDao().executeRaw("ALTER TABLE `physician` ADD COLUMN agency_locations TEXT;");
                getPhysicianDao().executeRaw("ALTER TABLE `hospitalcomponent` ADD COLUMN config TEXT;");
                getPhysicianDao().executeRaw("ALTER TABLE `physician` ADD COLUMN agency TEXT;");
                getHospitalComponentDao().executeRaw("ALTER TABLE `hospitalcomponent` ADD COLUMN badge TEXT;");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (oldVersion == 12) {
            // Version 12 adds urgent_visits_accepted and visible_from, but not options or
            // visible_until, which the lower versions add.
            try {
                getPatientDao().executeRaw("ALTER TABLE `patient` ADD COLUMN last_seen_date DATE;");
                getPatientDao().executeRaw("ALTER TABLE `patient` ADD COLUMN last_updated_by INT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN status TEXT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN options TEXT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN stat BOOLEAN DEFAULT 0;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN original_consult_id INT;");
                TableUtils.createTable(getConnectionSource(), AgencyLocation.class);
                TableUtils.createTable(getConnectionSource(), PhysicianAgencyLocation.class);
                getPhysicianDao().executeRaw("ALTER TABLE `physician` ADD COLUMN agency_locations TEXT;");
                getPhysicianDao().executeRaw("ALTER TABLE `hospitalcomponent` ADD COLUMN config TEXT;");
                getPhysicianDao().executeRaw("ALTER TABLE `physician` ADD COLUMN agency TEXT;");
                getHospitalComponentDao().executeRaw("ALTER TABLE `hospitalcomponent` ADD COLUMN badge TEXT;");
                // The column goes to the physician table despite being sent through the on-call
                // category DAO. DEFAULT 0 makes existing physicians read as not accepting urgent
                // visits.
                getOnCallCategoryDao().executeRaw("ALTER TABLE `physician` ADD COLUMN urgent_visits_accepted BOOLEAN DEFAULT 0;");
                getSurveyQuestionDao().executeRaw("ALTER TABLE `surveyquestion` ADD COLUMN visible_from TEXT;");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (oldVersion == 11) {
            // Version 11 adds all three survey question columns and urgent_visits_accepted on top
            // of the version 13 statements.
            try {
                getPatientDao().executeRaw("ALTER TABLE `patient` ADD COLUMN last_seen_date DATE;");
                getPatientDao().executeRaw("ALTER TABLE `patient` ADD COLUMN last_updated_by INT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN status TEXT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN options TEXT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN stat BOOLEAN DEFAULT 0;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN original_consult_id INT;");
                TableUtils.createTable(getConnectionSource(), AgencyLocation.class);
                TableUtils.createTable(getConnectionSource(), PhysicianAgencyLocation.class);
                getPhysicianDao().executeRaw("ALTER TABLE `physician` ADD COLUMN agency_locations TEXT;");
                getPhysicianDao().executeRaw("ALTER TABLE `hospitalcomponent` ADD COLUMN config TEXT;");
                getPhysicianDao().executeRaw("ALTER TABLE `physician` ADD COLUMN agency TEXT;");
                getHospitalComponentDao().executeRaw("ALTER TABLE `hospitalcomponent` ADD COLUMN badge TEXT;");
                getSurveyQuestionDao().executeRaw("ALTER TABLE `surveyquestion` ADD COLUMN options TEXT;");
                getSurveyQuestionDao().executeRaw("ALTER TABLE `surveyquestion` ADD COLUMN visible_until TEXT;");
                getSurveyQuestionDao().executeRaw("ALTER TABLE `surveyquestion` ADD COLUMN visible_from TEXT;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `physician` ADD COLUMN urgent_visits_accepted BOOLEAN DEFAULT 0;");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (oldVersion == 9 || oldVersion == 10) {
            // Versions 9 and 10 share one branch. It adds the privs columns, the patient muted
            // flag and three on-call category columns on top of the version 11 statements.
            try {
                getPatientDao().executeRaw("ALTER TABLE `patient` ADD COLUMN last_seen_date DATE;");
                getPatientDao().executeRaw("ALTER TABLE `patient` ADD COLUMN last_updated_by INT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN status TEXT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN options TEXT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN stat BOOLEAN DEFAULT 0;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN original_consult_id INT;");
                TableUtils.createTable(getConnectionSource(), AgencyLocation.class);
                TableUtils.createTable(getConnectionSource(), PhysicianAgencyLocation.class);
                getPhysicianDao().executeRaw("ALTER TABLE `physician` ADD COLUMN agency_locations TEXT;");
                getPhysicianDao().executeRaw("ALTER TABLE `hospitalcomponent` ADD COLUMN config TEXT;");
                getPhysicianDao().executeRaw("ALTER TABLE `physician` ADD COLUMN agency TEXT;");
                getHospitalComponentDao().executeRaw("ALTER TABLE `hospitalcomponent` ADD COLUMN badge TEXT;");
                getSurveyQuestionDao().executeRaw("ALTER TABLE `surveyquestion` ADD COLUMN options TEXT;");
                getSurveyQuestionDao().executeRaw("ALTER TABLE `surveyquestion` ADD COLUMN visible_until TEXT;");
                getSurveyQuestionDao().executeRaw("ALTER TABLE `surveyquestion` ADD COLUMN visible_from TEXT;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `physician` ADD COLUMN urgent_visits_accepted BOOLEAN DEFAULT 0;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `physiciangroup` ADD COLUMN privs INT;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `patient` ADD COLUMN privs INT;");
                // muted defaults to 0, so existing patients start unmuted. The privs columns above
                // have no default and start NULL.
                getOnCallCategoryDao().executeRaw("ALTER TABLE `patient` ADD COLUMN muted BOOLEAN DEFAULT 0;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `oncallcategory` ADD COLUMN lname TEXT;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `oncallcategory` ADD COLUMN labbrev TEXT;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `oncallcategory` ADD COLUMN location_id INT;");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (oldVersion == 8) {
            // Version 8 adds consult hidden, on-call category agency_name and two event columns on
            // top of the version 9 and 10 statements.
            try {
                getPatientDao().executeRaw("ALTER TABLE `patient` ADD COLUMN last_seen_date DATE;");
                getPatientDao().executeRaw("ALTER TABLE `patient` ADD COLUMN last_updated_by INT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN status TEXT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN options TEXT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN stat BOOLEAN DEFAULT 0;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN original_consult_id INT;");
                TableUtils.createTable(getConnectionSource(), AgencyLocation.class);
                TableUtils.createTable(getConnectionSource(), PhysicianAgencyLocation.class);
                getPhysicianDao().executeRaw("ALTER TABLE `physician` ADD COLUMN agency_locations TEXT;");
                getPhysicianDao().executeRaw("ALTER TABLE `hospitalcomponent` ADD COLUMN config TEXT;");
                getPhysicianDao().executeRaw("ALTER TABLE `physician` ADD COLUMN agency TEXT;");
                getHospitalComponentDao().executeRaw("ALTER TABLE `hospitalcomponent` ADD COLUMN badge TEXT;");
                getSurveyQuestionDao().executeRaw("ALTER TABLE `surveyquestion` ADD COLUMN options TEXT;");
                getSurveyQuestionDao().executeRaw("ALTER TABLE `surveyquestion` ADD COLUMN visible_until TEXT;");
                getSurveyQuestionDao().executeRaw("ALTER TABLE `surveyquestion` ADD COLUMN visible_from TEXT;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `physician` ADD COLUMN urgent_visits_accepted BOOLEAN DEFAULT 0;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `physiciangroup` ADD COLUMN privs INT;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `patient` ADD COLUMN privs INT;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `patient` ADD COLUMN muted BOOLEAN DEFAULT 0;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `oncallcategory` ADD COLUMN lname TEXT;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `oncallcategory` ADD COLUMN labbrev TEXT;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `oncallcategory` ADD COLUMN location_id INT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN hidden BOOLEAN DEFAULT 0;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `oncallcategory` ADD COLUMN agency_name TEXT;");
                // SQLite gives a declared type of LONG numeric affinity, because the name contains
                // none of the fragments that select integer, text, blob or real affinity.
                getEventDao().executeRaw("ALTER TABLE `event` ADD COLUMN calendar_id LONG;");
                getEventDao().executeRaw("ALTER TABLE `event` ADD COLUMN updated BOOLEAN DEFAULT 0;");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (oldVersion == 7) {
            // Version 7 adds password_attempts_left and contact_type on top of the version 8
            // statements.
            try {
                getPatientDao().executeRaw("ALTER TABLE `patient` ADD COLUMN last_seen_date DATE;");
                getPatientDao().executeRaw("ALTER TABLE `patient` ADD COLUMN last_updated_by INT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN status TEXT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN options TEXT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN stat BOOLEAN DEFAULT 0;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN original_consult_id INT;");
                TableUtils.createTable(getConnectionSource(), AgencyLocation.class);
                TableUtils.createTable(getConnectionSource(), PhysicianAgencyLocation.class);
                getPhysicianDao().executeRaw("ALTER TABLE `physician` ADD COLUMN agency_locations TEXT;");
                getPhysicianDao().executeRaw("ALTER TABLE `hospitalcomponent` ADD COLUMN config TEXT;");
                getPhysicianDao().executeRaw("ALTER TABLE `physician` ADD COLUMN agency TEXT;");
                getHospitalComponentDao().executeRaw("ALTER TABLE `hospitalcomponent` ADD COLUMN badge TEXT;");
                getSurveyQuestionDao().executeRaw("ALTER TABLE `surveyquestion` ADD COLUMN options TEXT;");
                getSurveyQuestionDao().executeRaw("ALTER TABLE `surveyquestion` ADD COLUMN visible_until TEXT;");
                getSurveyQuestionDao().executeRaw("ALTER TABLE `surveyquestion` ADD COLUMN visible_from TEXT;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `physician` ADD COLUMN urgent_visits_accepted BOOLEAN DEFAULT 0;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `physiciangroup` ADD COLUMN privs INT;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `patient` ADD COLUMN privs INT;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `patient` ADD COLUMN muted BOOLEAN DEFAULT 0;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `oncallcategory` ADD COLUMN lname TEXT;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `oncallcategory` ADD COLUMN labbrev TEXT;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `oncallcategory` ADD COLUMN location_id INT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN hidden BOOLEAN DEFAULT 0;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `oncallcategory` ADD COLUMN agency_name TEXT;");
                getEventDao().executeRaw("ALTER TABLE `event` ADD COLUMN calendar_id LONG;");
                getEventDao().executeRaw("ALTER TABLE `event` ADD COLUMN updated BOOLEAN DEFAULT 0;");
                getUserDao().executeRaw("ALTER TABLE `user` ADD COLUMN password_attempts_left INT;");
                getPhysicianDao().executeRaw("ALTER TABLE `physician` ADD COLUMN contact_type INT;");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (oldVersion == 6) {
            // Version 6 runs the longest list. On top of the version 7 statements it adds hospital
            // api_url, physician image, three private message columns and three physician group
            // columns, and it creates the patient-physician table.
            try {
                getPatientDao().executeRaw("ALTER TABLE `patient` ADD COLUMN last_seen_date DATE;");
                getPatientDao().executeRaw("ALTER TABLE `patient` ADD COLUMN last_updated_by INT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN status TEXT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN options TEXT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN stat BOOLEAN DEFAULT 0;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN original_consult_id INT;");
                TableUtils.createTable(getConnectionSource(), AgencyLocation.class);
                TableUtils.createTable(getConnectionSource(), PhysicianAgencyLocation.class);
                getPhysicianDao().executeRaw("ALTER TABLE `physician` ADD COLUMN agency_locations TEXT;");
                getPhysicianDao().executeRaw("ALTER TABLE `hospitalcomponent` ADD COLUMN config TEXT;");
                getPhysicianDao().executeRaw("ALTER TABLE `physician` ADD COLUMN agency TEXT;");
                getHospitalComponentDao().executeRaw("ALTER TABLE `hospitalcomponent` ADD COLUMN badge TEXT;");
                getSurveyQuestionDao().executeRaw("ALTER TABLE `surveyquestion` ADD COLUMN options TEXT;");
                getSurveyQuestionDao().executeRaw("ALTER TABLE `surveyquestion` ADD COLUMN visible_until TEXT;");
                getSurveyQuestionDao().executeRaw("ALTER TABLE `surveyquestion` ADD COLUMN visible_from TEXT;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `physician` ADD COLUMN urgent_visits_accepted BOOLEAN DEFAULT 0;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `physiciangroup` ADD COLUMN privs INT;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `patient` ADD COLUMN privs INT;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `patient` ADD COLUMN muted BOOLEAN DEFAULT 0;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `oncallcategory` ADD COLUMN lname TEXT;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `oncallcategory` ADD COLUMN labbrev TEXT;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `oncallcategory` ADD COLUMN location_id INT;");
                getConsultDao().executeRaw("ALTER TABLE `consult` ADD COLUMN hidden BOOLEAN DEFAULT 0;");
                getOnCallCategoryDao().executeRaw("ALTER TABLE `oncallcategory` ADD COLUMN agency_name TEXT;");
                getEventDao().executeRaw("ALTER TABLE `event` ADD COLUMN calendar_id LONG;");
                getEventDao().executeRaw("ALTER TABLE `event` ADD COLUMN updated BOOLEAN DEFAULT 0;");
                getUserDao().executeRaw("ALTER TABLE `user` ADD COLUMN password_attempts_left INT;");
                getHospitalDao().executeRaw("ALTER TABLE `hospital` ADD COLUMN api_url TEXT;");
                getPhysicianDao().executeRaw("ALTER TABLE `physician` ADD COLUMN image TEXT;");
                getPhysicianDao().executeRaw("ALTER TABLE `physician` ADD COLUMN contact_type INT;");
                getPrivateMessageDao().executeRaw("ALTER TABLE `privatemessage` ADD COLUMN patient_id INT;");
                getPrivateMessageDao().executeRaw("ALTER TABLE `privatemessage` ADD COLUMN physician_group_id INT;");
                getPrivateMessageDao().executeRaw("ALTER TABLE `privatemessage` ADD COLUMN pm_group_id INT;");
                getPhysicianGroupDao().executeRaw("ALTER TABLE `physiciangroup` ADD COLUMN physician_id INT;");
                // The declared type is bool with no default, so existing groups get NULL in muted
                // and saved rather than 0.
                getPhysicianGroupDao().executeRaw("ALTER TABLE `physiciangroup` ADD COLUMN muted bool;");
                getPhysicianGroupDao().executeRaw("ALTER TABLE `physiciangroup` ADD COLUMN saved bool;");
                // Unlike the createTable calls earlier in this branch, createTableIfNotExists does
                // not fail when the table is already present.
                TableUtils.createTableIfNotExists(getConnectionSource(), PatientPhysician.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (oldVersion <= 5) {
            // too old to migrate: reset the app's data
            if (App.isTestBuild) {
                // Starting an activity from the application context requires
                // FLAG_ACTIVITY_NEW_TASK. FLAG_ACTIVITY_CLEAR_TASK removes the activities already
                // in that task. The resetting_data extra is set to true. No statement on this path
                // changes the schema.
                HomeActivity_.newHomeBuilder(App.getAppContext()).flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).extra("resetting_data", true).start();
            } else {
                try {
                    // Passes the application context and this helper itself. Any exception, not
                    // only SQLException, is caught, so onUpgrade still returns.
                    AuthUtil.resetApp(App.getAppContext(), this);
                } catch (Exception e) {
                    // The error goes to App.reportError with the class tag and the exception's
                    // localized message, and the upgrade ends without retrying.
                    App.reportError("DatabaseHelper", e, e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * onUpgrade adds status, options, stat and original_consult_id through this DAO for versions
     * 17 down to 6, and hidden for versions 8 down to 6. recreateCoreTables also rebuilds the
     * consult table.
     */
    @SuppressWarnings("unchecked")
    public Dao<Consult, Integer> getConsultDao() throws SQLException {
        if (consultDao == null) {
            consultDao = DaoManager.createDao(getConnectionSource(), Consult.class);
        }
        return consultDao;
    }

    /**
     * The version 8, 7 and 6 branches use this DAO to add calendar_id and updated to the event
     * table.
     */
    @SuppressWarnings("unchecked")
    public Dao<Event, Integer> getEventDao() throws SQLException {
        if (eventDao == null) {
            eventDao = DaoManager.createDao(getConnectionSource(), Event.class);
        }
        return eventDao;
    }
}
