/*
 * Wraps Firebase Analytics and Crashlytics for login and logout events. One FirebaseAnalytics
 * instance is created on first use from the app context. onUserLogin reads the current user from
 * the database and sets default event params for the hospital and physician ids. It then logs
 * LOGIN and sets the user id, user properties and Crashlytics keys. onUserLogout logs a logout
 * event with the same ids and marks the user as logged out.
 */
package com.rennotia.practiceunite.util;

import android.os.Bundle;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.model.User;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class AnalyticsUtil {

    private static FirebaseAnalytics analytics;

    /**
     * Created on first call and reused afterwards.
     */
    private static FirebaseAnalytics getAnalytics() {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(App.getAppContext());
        }
        return analytics;
    }

    /**
     * Sets default parameters, which Firebase attaches to every later event, not only to a single
     * event.
     */
    private static void logPhysicianEvent(Physician physician) {
        Bundle params = new Bundle();

        // Custom param
        params.putInt("event_hospital_id", physician.hospital_id);
        params.putInt("event_physician_id", physician.id);

        getAnalytics().setDefaultEventParameters(params);
    }

    public static void logEvent(String eventName) {
        getAnalytics().logEvent(eventName, null);
    }

    public static void logEventWithParams(String eventName, Bundle params) {
        getAnalytics().logEvent(eventName, params);
    }


    public static void onUserLogin() {
        try {
            User currentUser = AuthUtil.getCurrentUser(App.getDatabaseHelper());
            // With no user or no physician, nothing is logged or set.
            if (currentUser == null || currentUser.getPhysician() == null) {
                return;
            }
            Physician physician = currentUser.getPhysician();
            // Runs before logEvent so the LOGIN event already carries both ids.
            logPhysicianEvent(physician);

            logEvent(FirebaseAnalytics.Event.LOGIN);

            // User id
            getAnalytics().setUserId(String.valueOf(physician.id));

            // User properties
            getAnalytics().setUserProperty("hospital_id", String.valueOf(physician.hospital_id));
            // Paired with the value 1 that onUserLogout sets, so the property tracks the latest
            // state.
            getAnalytics().setUserProperty("user_logged_out", "0");

            // Crashlytics
            FirebaseCrashlytics.getInstance().setUserId(String.valueOf(physician.id));
            FirebaseCrashlytics.getInstance().setCustomKey("hospital_id", physician.hospital_id);
        } catch (Exception ex) {
            // Failures, including getCurrentUser throwing, go to Crashlytics and never reach the
            // caller.
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Takes the user as an argument, and AuthUtil calls it before it clears the login prefs. A
     * null user or physician logs nothing.
     */
    public static void onUserLogout(User user) {
        if (user == null || user.getPhysician() == null) {
            return;
        }
        Physician physician = user.getPhysician();

        Bundle params = new Bundle();
        params.putInt("event_hospital_id", physician.hospital_id);
        params.putInt("event_physician_id", physician.id);
        logEventWithParams("logout", params);

        // User properties
        getAnalytics().setUserProperty("user_logged_out", "1");
    }
}
