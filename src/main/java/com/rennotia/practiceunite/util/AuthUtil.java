/*
 * Keeps local sign-in state in ORMLite tables and App preferences. loginFromJson replaces the
 * stored user row for the physician id, saves the physician and user, writes the session prefs,
 * then records analytics. getCurrentUser looks up the user by the stored userId, or rebuilds one
 * from prefs when the table is empty. logout writes settings and sync state back into the user row
 * before clearing login prefs, recreating core tables and deleting temp files and the image cache.
 * resetApp clears every pref group and drops and recreates all tables. UserRemovalTask runs a
 * removal or reset off the main thread.
 */
package com.rennotia.practiceunite.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.rennotia.practiceunite.LoginActivity;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.TempFileManager;
import com.rennotia.practiceunite.misc.image.SecureImageLoader;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.model.User;
import com.rennotia.practiceunite.orm.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for handling user related tasks: login, logout, reset etc
 */
public final class AuthUtil {


    /**
     * Subclasses supply the start and done hooks. Execute it with one TaskRequest; only the first
     * request is read.
     */
    public static abstract class UserRemovalTask extends AsyncTask<AuthUtil.UserRemovalTask.TaskRequest, Void, Exception> {

        public static class RemoveUserRequest extends TaskRequest {
            public RemoveUserRequest(int id) {
                mode = TaskMode.REMOVE_USER;
                userId = id;
            }
        }

        public static class ResetAppRequest extends TaskRequest {
            public ResetAppRequest() {
                mode = TaskMode.RESET_APP;
            }
        }

        private enum TaskMode {
            /**
             * UNKNOWN is the default, so a request whose constructor sets no mode fails with an
             * error.
             */
            RESET_APP, REMOVE_USER, UNKNOWN
        }

        public static abstract class TaskRequest {
            TaskMode mode = TaskMode.UNKNOWN;
            int userId;
        }

        protected Context context;

        public UserRemovalTask(Context context) {

            this.context = context;
        }

        protected abstract void onTaskStarted();

        protected abstract void onTaskDone();

        protected void onPreExecute() {
            this.onTaskStarted();
        }

        protected Exception doInBackground(TaskRequest... requests) {
            if (this.isCancelled()) {
                return null;
            }


            try {
                // Executing with no request throws an index error here, which the catch returns
                // like any other failure.
                TaskRequest req = requests[0];

                switch (req.mode) {
                    case REMOVE_USER:
                        Dao<User, Integer> userDao = App.getDatabaseHelper().getUserDao();
                        // Removing the last row resets the whole app. With two users, removing one
                        // leaves a count of 1 and no reset.
                        userDao.deleteById(req.userId);
                        if (userDao.countOf() == 0) {
                            resetApp(this.context, App.getDatabaseHelper());
                        }
                        break;
                    case RESET_APP:
                        resetApp(this.context, App.getDatabaseHelper());
                        break;
                    case UNKNOWN:
                        throw new Exception("Task mode unknown");
                }

            } catch (Exception ex) {
                // Returned rather than thrown so onPostExecute can show it as a toast on the main
                // thread.
                return ex;
            }
            return null;
        }

        protected void onPostExecute(Exception ex) {
            if (ex != null) {
                App.showErrorToast("Error removing user\n" + ex.getLocalizedMessage(), this.context);
            }
            // Runs after errors too, so callers always get their done hook.
            this.onTaskDone();
        }

    }

    /**
     * Returns false both for an empty table and when the count query fails.
     */
    public static boolean hasUser(DatabaseHelper databaseHelper) {
        try {
            return databaseHelper.getUserDao().countOf() > 0;
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * Gets the current user
     *
     * @param helper DatabaseHelper
     * @return User
     */
    public static User getCurrentUser(DatabaseHelper helper) throws Exception {

        Dao<User, Integer> userDao = helper.getUserDao();
        Dao<Physician, Integer> physicianDao = helper.getPhysicianDao();
        Context context = App.getAppContext();

        if(hasUser(helper)) {
            // If user exists
            QueryBuilder<User, Integer> attemptBuilder = userDao.queryBuilder();
            // The returned user can be null when rows exist but none matches the stored userId;
            // logout checks for that.
            attemptBuilder.where().eq("physician_id", App.getUserId(context));

            return attemptBuilder.queryForFirst();
        }
        else {
            // No stored user yet: rebuild it from the saved prefs
            Physician physician = physicianDao.queryForId(App.getUserId(context));
            String accessCode = App.getStringPref("accessCode", null, context);
            String password = App.getStringPref("password", null, context);

            if(physician == null || accessCode == null || password == null){
                throw new Exception("Error: User not found?");
            }

            User user = new User( physician, accessCode, password );
            // Uses the current time when no passwordSetAt pref is saved.
            long passwordSetAt = App.getLongPref("passwordSetAt", System.currentTimeMillis(), context);
            user.setPasswordSetAt( passwordSetAt );
            userDao.create(user);

            return user;
        }

    }


    private static User saveSession(User user) {
        // Copies the user into the session prefs. When the user has no sync token, last_synced_at
        // falls back to a fixed default timestamp.
        App.setStringPref("last_synced_at", (user.getLastSyncToken() != null) ? user.getLastSyncToken() : "2000-01-01 00:00:00", App.getAppContext());

        App.setBooleanPref("isLoggedIn", true, App.getAppContext());
        App.setIntPref("userId", user.getPhysician().id, App.getAppContext());
        App.setStringPref("accessCode", user.getAccessCode(), App.getAppContext());
        App.setIntPref("hospital_id", user.getPhysician().hospital_id, App.getAppContext());
        App.setStringPref("password", user.getPin(), App.getAppContext());

        // Syncs passwordSetAt in whichever direction holds a value. A positive value on the user
        // goes to the prefs. Otherwise the pref, or the current time, is written into the user
        // row.
        if (user.getPasswordSetAt() > 0) {
            App.setLongPref("passwordSetAt", user.getPasswordSetAt(), App.getAppContext());
        } else {
            try {
                user.setPasswordSetAt(App.getLongPref("passwordSetAt", System.currentTimeMillis(), App.getAppContext()));
                App.getDatabaseHelper().getUserDao().update(user);
            } catch (SQLException ex) {
                Log.e("Auth", "Error saving password_set_at to user");
            }
        }
        App.setLongPref("appLastUsed", System.currentTimeMillis(), App.getAppContext());

        return user;
    }

    public static boolean hasUserId(DatabaseHelper helper) {
        // The helper is not used; the result is true only when the stored userId is positive.
        return  App.getUserId(App.getAppContext()) > 0;
    }

    /**
     * Switches to a user who is already stored. It writes the session prefs, resets PIN attempts
     * to 3, restores the user's settings and raises the USER_SWITCHED flag.
     */
    public static void completeUserSwitch(User user, DatabaseHelper helper) {
        AuthUtil.saveSession(user);

        user.setPasswordAttemptsLeft(3);
        try {
            helper.getUserDao().update(user);
        } catch (SQLException e) {
            App.reportError(AuthUtil.class.getSimpleName(), e, "Error updating user with attempts left");
        }
        user.restoreSettings(App.getAppContext());

        App.setBooleanPref("USER_SWITCHED", true, App.getAppContext());
        AnalyticsUtil.onUserLogin();
    }


    /**
     * Saves the user from the given JSON and logs in user
     *
     * @param json     JSONObject
     * @param helper   DatabaseHelper
     * @throws JSONException
     * @throws SQLException
     */
    public static void loginFromJson(JSONObject json, DatabaseHelper helper) throws JSONException, SQLException {

        // Only logs a warning; the login still runs on the main thread.
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            Log.w(AuthUtil.class.getSimpleName(), "Please do user login on background thread.");
        }

        // The database rows are written before the session prefs, and saveSession reads the
        // physician from the saved user.
        User user = saveUserFromJson(json, helper);
        saveSession(user);

        AnalyticsUtil.onUserLogin();

    }


    /**
     * Adds the pin to the response and logs in user
     *
     * @param response JSONObject
     * @param helper   DatabaseHelper
     * @param pin      String
     * @throws JSONException
     * @throws SQLException
     */
    public static void loginWithPin(JSONObject response, DatabaseHelper helper, String pin) throws JSONException, SQLException {
        // Changes the caller's JSON object in place, adding the PIN under the key pin before the
        // login reads it.
        response.put("pin", pin);
        loginFromJson(response, helper);
    }


    /**
     * Resets attempts to 3 after a correct PIN. A failed update is reported, but the event and the
     * appLastUsed time are still recorded.
     */
    public static void resetPinAttempts(User user, DatabaseHelper helper) {
        user.setPasswordAttemptsLeft(3);
        try {
            helper.getUserDao().update(user);
        } catch (SQLException e) {
            App.reportError(AuthUtil.class.getSimpleName(), e, "Error updating user with attempts left");
        }

        AnalyticsUtil.logEvent("pin_success");
        App.setLongPref("appLastUsed", System.currentTimeMillis(), App.getAppContext());
    }


    /**
     * Clears prefs first, then drops and recreates every table, then deletes temp files and the
     * image disk cache. Any failure is thrown to the caller.
     */
    public static void resetApp(Context context, DatabaseHelper helper) throws Exception {
        clearLoginPrefs(context);
        clearPinPrefs(context);
        resetHospitalPrefs(context);

        helper.dropTables();
        helper.createTables();

        TempFileManager.deleteTempFiles();

        SecureImageLoader.sharedInstance().clearDiskCache();
    }

    private static void resetHospitalPrefs(Context context) {
        App.setIntPref("hospital_id", 0, context);
        App.setStringPref("last_synced_at", "2000-01-01 00:00:00", context);
        App.setStringPref("phone_directory_synced_at", "2000-01-01 00:00:00", context);

        App.setStringPref("passwordHint", "", context);
        App.setStringPref("sync_tables", null, context);
        // appServerUrl is rewritten from App.getServerUrlNormalized instead of being cleared.
        App.setStringPref("appServerUrl", App.getServerUrlNormalized(), context);
    }

    private static void clearLoginPrefs(Context context) {
        App.setBooleanPref("isLoggedIn", false, context);
        App.setStringPref("accessCode", null, context);
        App.setStringPref("password", null, context);
        App.setIntPref("userId", 0, context);
        App.removePref("passwordSetAt", context);
    }

    private static void clearPinPrefs(Context context) {
        App.setIntPref("passwordDigits", 0, context);
        App.setStringPref("pin_password", null, context);
        App.removePref("passwordSetAt", context);
    }

    private static User saveUserFromJson(JSONObject response, DatabaseHelper helper) throws JSONException, SQLException {

        Dao<User, Integer> dao = helper.getUserDao();
        DeleteBuilder<User, Integer> deleteBuilder = dao.deleteBuilder();
        // Deletes any earlier row for this physician so each physician keeps one user row. A
        // missing id throws before anything is deleted.
        deleteBuilder.where().eq("physician_id", response.getInt("id"));
        deleteBuilder.delete();

        User user = User.fromJson(response);

        Physician physicianStub = new Physician(response);
        // createOrUpdate lets a repeat login update the existing physician row instead of failing
        // on a duplicate.
        helper.getPhysicianDao().createOrUpdate(physicianStub);
        helper.getUserDao().create(user);
        return user;
    }

    public static void logout(DatabaseHelper helper) throws Exception {
        // The remote logout is requested before any local state changes, and its outcome is not
        // checked here.
        App.logoutRemotely("user_logout");

        User user = getCurrentUser(helper);
        if(user == null){
            throw new Exception("Error: Unable to find user");
        }
        performLogout(user, helper);

    }

    /**
     * Must run before clearLoginPrefs, because passwordSetAt is read from a pref that
     * clearLoginPrefs removes.
     */
    private static void performLogout(User user, DatabaseHelper helper) throws SQLException {
        // Save settings, store last token, update last access
        user.saveSettings(App.getAppContext(), helper);

        user.setLastSyncToken(App.getStringPref("last_synced_at", "2000-01-01 00:00:00", App.getAppContext()));

        long passwordSetAt = App.getLongPref("passwordSetAt", System.currentTimeMillis(), App.getAppContext());
        user.setPasswordSetAt(passwordSetAt);

        user.setLastAccess(new Date());

        helper.getUserDao().update(user);

        // Runs while the user object is still at hand and before login prefs are cleared.
        AnalyticsUtil.onUserLogout(user);

        clearLoginPrefs(App.getAppContext());
        helper.recreateCoreTables();

        TempFileManager.deleteTempFiles();
        SecureImageLoader.sharedInstance().clearDiskCache();
    }

    public static void redirectToLogin(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK lets a non-Activity context start it. CLEAR_TASK empties the back stack, so
        // Back cannot return to screens from before.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void updatePin(User user, String pin, DatabaseHelper helper) throws SQLException {
        // Empty or non-digit PINs are ignored without error. For example, 12a4 is rejected and
        // 0042 is accepted.
        if (TextUtils.isEmpty(pin) || !TextUtils.isDigitsOnly(pin)) {
            Log.i("Util", "UpdatePin: pin is null or invalid");
            return;
        }
        user.setPin(pin);
        user.setPasswordSetAt(System.currentTimeMillis());
        helper.getUserDao().update(user);
        // Keeps the password pref equal to the stored PIN after the row update.
        App.setStringPref("password", user.getPin(), App.getAppContext());
    }
}
