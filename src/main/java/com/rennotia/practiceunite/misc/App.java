/*
 * Application subclass that prepares process-wide state when the app starts and offers static
 * helpers used everywhere else. onCreate first records the application context, then seeds the
 * "PU_PREFS" preference file with resource defaults for keys not yet present, copies call settings
 * into static fields, builds the presence maps, asks Firebase for a push token, configures both
 * image loaders, clears temp files and registers the notification channel. Almost every helper
 * reads or writes that same "PU_PREFS" file, many through getAppContext, so they work only after
 * onCreate has run. The idle and password timeout checks measure from "appLastUsed", which
 * updateLastUsedDate writes. The dialog helpers are thin wrappers over AlertDialog.Builder.
 */
package com.rennotia.practiceunite.misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.WebViewActivity;
import com.rennotia.practiceunite.misc.image.ImageOptions;
import com.rennotia.practiceunite.misc.image.SecureImageLoader;
import com.rennotia.practiceunite.model.Hospital;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.model.SizeConfig;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.orm.DatabaseHelper;
import com.rennotia.practiceunite.util.AnalyticsUtil;
import com.rennotia.practiceunite.util.LinkActions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import okhttp3.ResponseBody;

import java.io.File;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UnknownFormatConversionException;

import org.acra.annotation.ReportsCrashes;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import com.github.ajalt.reprint.core.Reprint;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

@ReportsCrashes(formUri = "http://www.bugsense.com/api/acra?api_key=YOUR_API_KEY")
public class App extends Application {

	/**
	 * Assigned at the start of onCreate and null before it; every helper that calls getAppContext
	 * depends on that assignment.
	 */
	private static Context appContext;
	/**
	 * clearNotifications replaces this with a new empty Bundle rather than clearing it, so any
	 * code still holding the old Bundle keeps its contents.
	 */
	public static Bundle pendingBundle = new Bundle();

	public static boolean isLocked = false;

	public static int pushRequestCode = 432;
	public static Uri pendingCallUri = null;

	/**
	 * Keyed by each presence's status; loadPresenceTypes clears and rebuilds it from the
	 * "presenceTypes" pref.
	 */
	public static HashMap<String, Physician.Presence> presenceTypes = new HashMap<>();
	/**
	 * onCreate puts exactly two entries here, keyed by presenceActive and presenceCovered, each
	 * with a bitmap decoded from a drawable.
	 */
	public static HashMap<String, Physician.Presence> presenceStates = new HashMap<>();

	/**
	 * These four call settings are loaded in onCreate from the stored prefs, or from string
	 * resources on a first run, when they are also written back.
	 */
	private static String voipScheme;
	private static String ciscoViewPrefix;
	private static String tel2ciscoPrefix;
	private static String delayString;
	private static String bugSenseHandlerId;
	private static String gcmSenderId = "YOUR_GCM_SENDER_ID";

	/**
	 * Computed once in onCreate from the phone type and never recomputed afterwards.
	 */
	private static boolean telephonyEnabled;

	/**
	 * In-memory copy of the "call_mode" pref; setCallMode updates both, and nextCallMode compares
	 * the available modes against this value.
	 */
	private static String callMode;
	/**
	 * Created lazily by getDatabaseHelper and then reused for the life of the process.
	 */
	private static DatabaseHelper databaseHelper = null;

	public static String fileSignatureFirst = "25 50 44 46";
	public static String fileSignatureSecond = "89 50 4E 47 0D 0A 1A 0A";
	public static String fileSignatureThird = "52 49 46 46 xx xx xx xx 57 41 56 45";
	/**
	 * These presence strings are filled from resources in onCreate and serve as the keys of
	 * presenceStates.
	 */
	public static String presenceDnd = "";
	public static String presenceActive = "";
	public static String presenceOnline = "";
	public static String presenceUnavailable = "";
	public static String presenceCovered = "";

	/**
	 * While true, updateLastUsedDate writes nothing, so the idle checks keep measuring from the
	 * last stored timestamp.
	 */
	public static boolean lastUsedSuspended;
	/**
	 * Updated from the "localtime" pref only when loadPresenceTypes finds stored presence JSON;
	 * otherwise it keeps its previous value.
	 */
	public static String localTime = "";

	public static EmptyPlaceholder sessionTracker;

	public static File filesDir;

	public static boolean isTestBuild = false;
	public static boolean isDebugLogging = false;


	@Override
	public void onCreate() {
		super.onCreate();
		// This must come first, because loadPresenceTypes, fetchPushToken and the pref helpers
		// called later in onCreate all go through getAppContext.
		App.appContext = getApplicationContext();
		// Library manifests are not merged, so no init provider starts Firebase; the app's own
		// google_app_id/google_api_key values do.
		FirebaseApp.initializeApp(this);

		Reprint.initialize(this, null);

		//check if we're a sim-enabled phone
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Zero equals TelephonyManager.PHONE_TYPE_NONE, so when there is no telephony service
		// telephonyEnabled ends up false.
		int phoneType = 0;
		if (tm != null) {
			phoneType = tm.getPhoneType();
		}
		App.telephonyEnabled = phoneType == TelephonyManager.PHONE_TYPE_GSM || phoneType == TelephonyManager.PHONE_TYPE_CDMA;

		// Mode 0 is MODE_PRIVATE. All writes below are collected in one editor and saved by the
		// single apply after the defaults are set; reads made before that point still see the old
		// file contents.
		final SharedPreferences sharedPreferences = App.this.getSharedPreferences("PU_PREFS", 0);
		final SharedPreferences.Editor prefEditor = sharedPreferences.edit();
		final Resources res = App.this.getResources();

		String versionString;
		try {
			// The version code is used only in the two log lines below.
			Integer versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			versionString = String.valueOf(versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionString = "unknown";
		}

		// A stored URL is left untouched, so a changed resource value reaches only fresh installs
		// or installs where the pref has been removed. A new value is stored with its trailing
		// slashes trimmed.
		if (sharedPreferences.contains("appServerUrl")) {
			String debugString = sharedPreferences.getString("appServerUrl", getResources().getString(R.string.appServerUrl));
			Log.v("App", "appServerUrl(stored) is " + debugString + " " + versionString);
		} else {
			String serverUrl = LinkActions.trimTrailingSlashes(res.getString(R.string.appServerUrl));
			prefEditor.putString("appServerUrl", serverUrl);
			Log.v("App", "appServerUrl(new) is " + serverUrl + " " + versionString);
		}
		
		if (sharedPreferences.contains("voipScheme")) {
			// contains was just checked, so the literal default here is not what gets returned;
			// the stored value is.
			voipScheme = sharedPreferences.getString("voipScheme", "ciscotel://");
		} else {
			voipScheme = res.getString(R.string.voipScheme);
			prefEditor.putString("voipScheme", voipScheme);
		}
		
		if (sharedPreferences.contains("ciscoViewPrefix")) {
			ciscoViewPrefix = sharedPreferences.getString("ciscoViewPrefix", "ciscotel://");
		} else {
			ciscoViewPrefix = res.getString(R.string.ciscoViewPrefix);
			prefEditor.putString("ciscoViewPrefix", ciscoViewPrefix);
		}
		
		if (sharedPreferences.contains("tel2ciscoPrefix")) {
			tel2ciscoPrefix = sharedPreferences.getString("tel2ciscoPrefix", "");
		} else {
			tel2ciscoPrefix = res.getString(R.string.tel2ciscoPrefix);
			prefEditor.putString("tel2ciscoPrefix", tel2ciscoPrefix);
		}
		
		if (sharedPreferences.contains("delayString")) {
			delayString = sharedPreferences.getString("delayString", ",,,,");
		} else {
			delayString = res.getString(R.string.delayString);
			prefEditor.putString("delayString", delayString);
		}

		if (sharedPreferences.contains("call_mode")) {
			callMode = sharedPreferences.getString("call_mode", "Adaptive");
		} else {
			callMode = res.getString(R.string.call_mode);
			prefEditor.putString("call_mode", callMode);
		}
		
		// These keys are only seeded and are not copied into fields; later code reads them
		// straight from prefs.
		if (!sharedPreferences.contains("supportEmail")) {
			prefEditor.putString("supportEmail",  res.getString(R.string.supportEmail));
		}

		if (!sharedPreferences.contains("PU_WipeMessage")) {
			prefEditor.putString("PU_WipeMessage", res.getString(R.string.PU_WipeMessage));
		}

		// All three call API keys are seeded only when the base URL key is missing, so an install
		// that already has the base URL never gets the other two written here.
		if (!sharedPreferences.contains("call_api_base_url")) {
			prefEditor.putString("call_api_base_url", res.getString(R.string.call_api_base_url));
			prefEditor.putString("call_api_cloak_call", res.getString(R.string.call_api_cloak_call));
			prefEditor.putString("call_api_update_cell", res.getString(R.string.call_api_update_cell));
		}
		if (!sharedPreferences.contains("hide_location_chooser")) {
			prefEditor.putBoolean("hide_location_chooser", false);
		}
		
		if (!sharedPreferences.contains("loginMethods")) {
			prefEditor.putString("loginMethods", "AC");
		}

		if (!sharedPreferences.contains("f_auth")) {
			prefEditor.putBoolean("f_auth", true);
		}

		if (!sharedPreferences.contains("pin_screen_info_text")) {
			prefEditor.putString("pin_screen_info_text", res.getString(R.string.pin_screen_info));
		}
		
		Iconify.with(new FontAwesomeModule());

		// These are overwritten from resources on every launch, replacing the field initializers.
		gcmSenderId = res.getString(R.string.gcmSender);
		bugSenseHandlerId = res.getString(R.string.bugSenseHandlerID);

		presenceDnd = getResources().getString(R.string.presence_dnd);
		presenceUnavailable = getResources().getString(R.string.presence_unavailable);
		presenceActive = getResources().getString(R.string.presence_active);
		presenceOnline = getResources().getString(R.string.presence_active);
		presenceCovered = getResources().getString(R.string.presence_covered);
		filesDir = getFilesDir();

		// Unlike the seeded keys above, this set is rewritten on every launch, so a stored value
		// never survives a restart.
		Set<String> urlCommands = new HashSet<>();
		urlCommands.add("activate"); urlCommands.add("secureTexts");
		prefEditor.putStringSet("urlCommands", urlCommands);

		// apply updates the in-memory prefs at once and writes to disk in the background, so the
		// pref reads later in onCreate already see the seeded values.
		prefEditor.apply();

		ServerApi.setAppContext(this);

		sessionTracker = new EmptyPlaceholder();

		// Runs before the two presenceStates entries are added; it rebuilds only presenceTypes, so
		// the order does not affect presenceStates. The presence strings read above must already
		// be set, because they are used as keys below.
		App.loadPresenceTypes();
		Physician.Presence activePresence = new Physician.Presence();
		activePresence.label = "Available";
		activePresence.status = App.presenceActive;
		activePresence.bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.active_state);
		App.presenceStates.put(App.presenceActive, activePresence);

		Physician.Presence coveredPresence = new Physician.Presence();
		coveredPresence.label = "Covering";
		coveredPresence.status = App.presenceCovered;
		coveredPresence.bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covered_state);
		App.presenceStates.put(App.presenceCovered, coveredPresence);

		// The token arrives asynchronously; onCreate returns without waiting for it.
		App.fetchPushToken();

		ImageLoader.getInstance().init(ImageOptions.imageLoaderConfig(this, false));
		SecureImageLoader.sharedInstance().init(ImageOptions.secureImageLoaderConfig(this, false));

		// Temp files left over from an earlier process are removed on every start.
		TempFileManager.deleteTempFiles();
		String ua = ServerApi.buildUserAgent();
		Log.i("App", "UA: " + ua);
		createNotificationChannel();
	}

	/**
	 * Channels exist only on API 26 and later. Notifications must be posted to the id
	 * "uniphy-default" to use this high-importance channel, which has no sound or vibration and a
	 * blue light. Creating the same id again on a later launch does not add a second channel.
	 */
	private void createNotificationChannel(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("uniphy-default", "Default Notification", NotificationManager.IMPORTANCE_HIGH);
			channel.setDescription("All Notifications from Clinix");
			channel.enableLights(true);
			channel.setLightColor(Color.BLUE);
			channel.setSound(null,null);
			channel.enableVibration(false);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);
			}
		}
	}

	/**
	 * Removes the key from "PU_PREFS" with an asynchronous apply.
	 */
	public static void removePref(String key, Context context) {
		SharedPreferences prefs = context.getSharedPreferences("PU_PREFS", 0);
		SharedPreferences.Editor e = prefs.edit();
		e.remove(key);
		e.apply();
	}

	/**
	 * Looks for a file named "su" in each of the eight directories. On the first match it stores
	 * "rootedDevice" as true and returns true. This method never writes false, so once set the
	 * pref stays true even if a later check finds nothing.
	 */
	public static boolean isRootedDevice() {
		String[] paths = { "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/",
				"/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/" };
		for (String path : paths) {
			if (new File(path + "su").exists()){
				setBooleanPref("rootedDevice", true, getAppContext());
				return true;
			}
		}
		return false;
	}

	public static int getIntPref(String key, int def, Context context) {
		SharedPreferences prefs = context.getSharedPreferences("PU_PREFS", 0);
		return prefs.getInt(key, def);
	}
	
	public static long getLongPref(String key, long def, Context context) {
		SharedPreferences prefs = context.getSharedPreferences("PU_PREFS", 0);
		return prefs.getLong(key, def);
	}
	
	public static String getStringPref(String key, String def, Context context) {
		SharedPreferences prefs = context.getSharedPreferences("PU_PREFS", 0);
		return prefs.getString(key, def);
	}
	
	/**
	 * Reads a boolean even when the key was stored as another type. A stored string "1" gives true
	 * and "0" gives false. Another single character such as "2" or "x" leaves the default. A
	 * longer string goes through Boolean.valueOf, so "TRUE" gives true and "yes" gives false, and
	 * an empty string gives the default. A stored int gives true only for 1. Any other stored type
	 * falls through to the default.
	 */
	public static boolean getBooleanPref(String key, boolean def, Context context) {
		boolean returnVal = def;
		SharedPreferences prefs = context.getSharedPreferences("PU_PREFS", 0);
		try {
			return prefs.getBoolean(key, def);
		} catch (ClassCastException e) {
			try {
				String val = prefs.getString(key, String.valueOf(def));
				if (val != null && val.length() > 0) {
					if (val.length() == 1) {
						try {
							int valInt = Integer.parseInt(val);
							if (valInt == 1) {
								returnVal = true;
							} else if (valInt == 0) {
								returnVal = false;
							}
						} catch (NumberFormatException e1) {
						}
					} else {
						returnVal = Boolean.valueOf(val);
					}
					return returnVal;
				} else {
					return def;
				}
			} catch (ClassCastException e2) {
				try {
					int val = prefs.getInt(key, def ? 1 : 0);
					return val == 1 ? true : false;
				} catch (ClassCastException e3) {
				}
			}
		}

		return def;
	}
	/**
	 * The int, long, string and boolean setters each open their own editor and save with an
	 * asynchronous apply.
	 */
	public static void setIntPref(String key, int value, Context context) {
		SharedPreferences prefs = context.getSharedPreferences("PU_PREFS", 0);
		SharedPreferences.Editor e = prefs.edit();
		e.putInt(key, value);
		e.apply();
	}
	
	public static void setLongPref(String key, long value, Context context) {
		SharedPreferences prefs = context.getSharedPreferences("PU_PREFS", 0);
		SharedPreferences.Editor e = prefs.edit();
		e.putLong(key, value);
		e.apply();
	}
	
	/**
	 * Dispatches on the runtime type of value to the typed setters. JSON arrays and objects are
	 * stored as their toString text. Any other type, including null, is logged and raises
	 * UnknownFormatConversionException without writing anything.
	 */
	public static void setPref(String key, Object value, Context context) throws UnknownFormatConversionException {
		SharedPreferences prefs = context.getSharedPreferences("PU_PREFS", 0);
		SharedPreferences.Editor e = prefs.edit();

		if (value instanceof Boolean) {
			setBooleanPref(key, (Boolean) value, context);
		} else if (value instanceof String) {
			setStringPref(key, (String)value, context);
		} else if (value instanceof Integer) {
			setIntPref(key, (Integer)value, context);
		} else if (value instanceof Long) {
			setLongPref(key, (Long)value, context);
		} else if (value instanceof JSONArray) {
			setStringPref(key, ((JSONArray) value).toString(), context);
		} else if (value instanceof JSONObject) {
			setStringPref(key, ((JSONObject) value).toString(), context);
		} else {
			Log.i("App", "Unknown Value: " + value + " for key " + key);
			throw new UnknownFormatConversionException("Value type unknown when saving to prefs");
		}
		e.apply();		
	}
	
	public static void setStringPref(String key, String value, Context context) {
		SharedPreferences prefs = context.getSharedPreferences("PU_PREFS", 0);
		SharedPreferences.Editor e = prefs.edit();
		e.putString(key, value);
		e.apply();
	}
	
	public static void setBooleanPref(String key, boolean value, Context context) {
		SharedPreferences prefs = context.getSharedPreferences("PU_PREFS", 0);
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean(key, value);
		e.apply();
	}
	
	/**
	 * Reads the stored "badgeCount", adds one, then stores and broadcasts the new total; for
	 * example, a stored 3 becomes 4.
	 */
	public static void incrementBadgeCount() {
		int badgeCount = App.getIntPref("badgeCount", 0, App.getAppContext());
		applyBadgeCount(badgeCount + 1);
	}

	/**
	 * Negative counts are ignored, while zero is stored and broadcast, which clears the badge.
	 */
	public static void updateBadgeCount(int c) {
		if (c < 0) {
			return;
		}

		applyBadgeCount(c);
	}

	public static boolean isAutocorrectEnabled() {
		boolean setting = App.getBooleanPref("pu_autocorrect_configuration", true, App.getAppContext());
		return setting;
	}

	/**
	 * Both an unset value, which reads as -1, and 0 count as not configured.
	 */
	public static boolean hasPasswordDigitsConfigured() {
		return App.getIntPref("passwordDigits", -1, App.getAppContext()) > 0;
	}


	/**
	 * Uses the device's telephony services to determine if the device is telephony enabled.
	 * @return true if the device reports a GSM or CDMA phone type.
	 */
	public static boolean isTelephonyEnabled() {
		return telephonyEnabled;
	}
	
	/**
	 * Locks the activity to the orientation family it is currently in, landscape or portrait,
	 * while still letting the sensor flip within that family; unlockOrientation returns to full
	 * sensor rotation.
	 */
	public static void toggleOrientation(AppCompatActivity activity) {
		int orientation = activity.getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} 
	}

	public static void unlockOrientation(AppCompatActivity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	
	public static boolean isScreenshotSecurityEnabled() {
		boolean setting = App.getBooleanPref("screenshot_security", true, App.getAppContext());
		return setting;
	}
	
	/**
	 * Stale means more than five whole seconds since "appLastUsed". For example, 6000 ms gives 6,
	 * which is stale, and 5999 ms gives 5, which is not. An unset timestamp reads as 0 and is
	 * always stale.
	 */
	public static boolean isAppUsageStale(Context context) {
		long last = getLongPref("appLastUsed", 0, context);
		long now = System.currentTimeMillis();
		
		int diffSeconds = (int) ((now - last) / 1000);
		boolean stale = diffSeconds > 5;

		return stale;
	}

	/**
	 * The timeout in minutes is cached in "HOSPITAL_PASSWORD_TIMEOUT". When that pref is unset
	 * (-1), the hospital row for "hospital_id" supplies the value and it is cached. When the value
	 * is still negative, because no row was found or the query failed, 30 minutes is used for this
	 * call only.
	 */
	public static boolean isPasswordTimeoutExceeded(Context context) {
		int timeOutInMinutes = getIntPref("HOSPITAL_PASSWORD_TIMEOUT", -1, context);

		if (timeOutInMinutes < 0) {
			try {
				Hospital hospital = (Hospital) getDatabaseHelper().getHospitalDao().queryForId(App.getIntPref("hospital_id", 0, context));
				if (hospital != null) {
					timeOutInMinutes = hospital.password_timeout;
					setIntPref("HOSPITAL_PASSWORD_TIMEOUT", timeOutInMinutes, context);
				}
			} catch (SQLException ex) {
				reportError("App", ex, "Error when getting hospital password timeout");
				Log.v("App", ex.getLocalizedMessage());
			}
		}

		if (timeOutInMinutes < 0) {
			timeOutInMinutes = 30;
		}

		return App.isIdleTimeExceeded(context, timeOutInMinutes);
	}

	/**
	 * Whole seconds and then whole minutes are truncated, so with a limit of 1 minute, 119 seconds
	 * gives 1 and is not exceeded, while 120 seconds gives 2 and is. As a side effect, temp files
	 * are deleted whenever the limit is exceeded.
	 */
	private static boolean isIdleTimeExceeded(Context context, int maxTimeInMinutes) {
		long last = getLongPref("appLastUsed", 0, context);
		long now = System.currentTimeMillis();

		int diffSeconds = (int)((now - last) / 1000);
		int diffMinutes = diffSeconds / 60;

		if (diffMinutes > maxTimeInMinutes) {
			TempFileManager.deleteTempFiles();
			return true;
		}
		return false;
	}
	
	/**
	 * The formatted date is used only for the log; the pref holds epoch milliseconds, which is the
	 * value the idle checks subtract from the current time.
	 */
	public static void updateLastUsedDate(Context context) {
		if (!lastUsedSuspended) {
			SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss", Locale.US);
			Date date = new Date(System.currentTimeMillis());
			Log.v("App","updateLastUsedDate: Setting app last used: " + sdf.format(date));
			setLongPref("appLastUsed", System.currentTimeMillis(), context);
		}
	}

	/**
	 * An unset "passwordSetAt" defaults to ten minutes ago, so an unset value never counts as
	 * expired. The day count is truncated: 90 days and 23 hours gives 90, which is not expired,
	 * and 91 days gives 91, which is.
	 */
	public static boolean isPasswordExpired(Context context) {
		long lastSetDate = getLongPref("passwordSetAt", System.currentTimeMillis() - 600000, context);
		long diffMilliSeconds = System.currentTimeMillis() - lastSetDate;
		long diffDays = ((diffMilliSeconds / 1000) / 60) / 60 / 24;

		return diffDays > 90;
	}

	public static void logBreadcrumb(String eventName, Context context) {
		App.saveBreadcrumb(eventName, context);
	}

	/**
	 * Expects a JSON array of arrays, each inner array holding one presence. Entries are keyed by
	 * status, so a later duplicate replaces an earlier one. If parsing fails part-way, the entries
	 * added before the failure remain. A missing or empty pref leaves the map empty.
	 */
	public static void loadPresenceTypes() {
		String presenceTypesJSON = App.getStringPref("presenceTypes", null, App.getAppContext());
		App.presenceTypes.clear();
		
		if (presenceTypesJSON != null && presenceTypesJSON.length() != 0) {
			try {
				JSONArray presenceArray = new JSONArray(presenceTypesJSON);
				for (int i = 0; i < presenceArray.length(); i++) {
					JSONArray presenceArrayItem = presenceArray.getJSONArray(i);
					Physician.Presence presence = new Physician.Presence(presenceArrayItem);
					App.presenceTypes.put(presence.status, new Physician.Presence(presenceArrayItem));
				}
			} catch (JSONException e) {
				reportError("App", e, "Error getting presence types.");
			}
			App.localTime = App.getStringPref("localtime", "", App.getAppContext());
		}
	}

	public static void startSyncService(Context context) {
		SyncerService.enqueueSync(context, new Intent());
	}

	/**
	 * Sends a BADGE_COUNT_UPDATE broadcast naming this package and its launcher activity. It does
	 * nothing when no launcher activity is found, and any exception is logged rather than thrown.
	 */
	private static void sendBadgeBroadcast(Context context, int count) {
		try {
			String launcherClassName = getLauncherActivityName(context);
			if (launcherClassName == null) {
				return;
			}
			Intent resolver = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
			resolver.putExtra("badge_count", count);
			resolver.putExtra("badge_count_package_name", context.getPackageName());
			resolver.putExtra("badge_count_class_name", launcherClassName);
			context.sendBroadcast(resolver);
		} catch (Exception e) {
			Log.e("App", "Exception setting badge");
			e.printStackTrace();
		}
	}

	/**
	 * The stored value is what incrementBadgeCount builds on, so it is written before the
	 * broadcast is sent.
	 */
	public static void applyBadgeCount(int c) {
		App.setIntPref("badgeCount", c, App.getAppContext());
		sendBadgeBroadcast(App.getAppContext(), c);
	}

	/**
	 * Returns the first MAIN/LAUNCHER activity whose package name matches this app's, ignoring
	 * case, or null if none matches.
	 */
	private static String getLauncherActivityName(Context context) {
		final PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> launcherActivities = pm.queryIntentActivities(intent, 0);

		for (ResolveInfo resolveInfo : launcherActivities) {
			if (resolveInfo.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
				return resolveInfo.activityInfo.name;
			}
		}
		return null;
	}

	public static void startSyncServiceWithIntent(Context context, Intent intent) {
		SyncerService.enqueueSync(context, intent);
	}

	/**
	 * The prompt is due once more whole minutes than "alert_prompt_interval" (default 1440) have
	 * passed since "alert_prompt_last_shown". A last-shown value of 0 is always due. This method
	 * does not record the showing itself. A stored url wins and the message is then ignored.
	 */
	public static void showAlertPromptIfNeeded(Activity activity) {
		String url = App.getStringPref("alert_prompt_url", null, activity);
		String message = App.getStringPref("alert_prompt_message", null, activity);
		if (url == null && message == null) {
			return;
		}
		long interval = App.getIntPref("alert_prompt_interval", 24 * 60, activity);
		long lastShown = App.getLongPref("alert_prompt_last_shown", 0, activity);
		
		if (((System.currentTimeMillis() - lastShown) / 60000) > interval) {
			WebViewActivity.WebViewBuilder wvb = new WebViewActivity.WebViewBuilder(activity);
			wvb.withFinishOnClose(true)
				.withCancelable(false)
				.withShowProgress(false)
				.withTitle("   ")
				.withShowTitle(false);
			// A stored url is loaded as a page. Otherwise the message is loaded as a page when it
			// parses as a URL and rendered as content otherwise.
			if (url != null) {
				wvb.showUrl(url);
				return;
			}
			try {
				new URL(message);
				wvb.showUrl(message);
			} catch (Exception e) {
				wvb.showContent(message);
			}
		}
	}

	/**
	 * Called by the home screen on resume. When the periodic alert prompt is due (same prefs and
	 * interval as showAlertPromptIfNeeded), DialogActivity_ shows it; its close button stores
	 * alert_prompt_last_shown.
	 */
	public static void onAppResumed() {
		// Both extras are passed even when one of them is null. FLAG_ACTIVITY_NEW_TASK is required
		// because the activity is started from the application context rather than from an
		// activity. With the default interval, the prompt is due after 1441 whole minutes.
		String url = App.getStringPref("alert_prompt_url", null, appContext);
		String message = App.getStringPref("alert_prompt_message", null, appContext);
		if (url == null && message == null) {
			return;
		}
		long interval = App.getIntPref("alert_prompt_interval", 24 * 60, appContext);
		long lastShown = App.getLongPref("alert_prompt_last_shown", 0, appContext);
		if (((System.currentTimeMillis() - lastShown) / 60000) > interval) {
			Intent intent = new Intent(appContext, com.rennotia.practiceunite.DialogActivity_.class);
			intent.putExtra("url", url);
			intent.putExtra("message", message);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appContext.startActivity(intent);
		}
	}

	public static boolean isFeatureDisabled() {
		return false;
	}
	
	public static boolean isPublicFacingDashboard() {
		boolean setting = App.getBooleanPref("public_facing_dashboard", false, App.getAppContext());
		return setting;
	}
	
	/**
	 * Updates the static field and the "call_mode" pref together, so getCallMode and the stored
	 * value agree for the rest of the process and after a restart.
	 */
	public static void setCallMode(String callMode) {
		App.callMode = callMode;
		SharedPreferences.Editor e = appContext.getSharedPreferences("PU_PREFS", 0).edit();
		e.putString("call_mode", callMode);
		e.apply();
	}
	
	public static Context getAppContext() {
		return appContext;
	}
	
	/**
	 * Null or empty messages are ignored; otherwise a long toast is shown on the application
	 * context.
	 */
	public static void showToast(String message) {
		if(TextUtils.isEmpty(message)) {
			return;
		}
		
		Toast.makeText(App.getAppContext(), message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Returns the stored "appServerUrl", falling back to the raw resource. getServerUrlNormalized
	 * ignores the pref and returns the resource with its trailing slashes trimmed.
	 */
	public static String getServerUrl() {
		return App.getStringPref("appServerUrl", App.getAppContext().getString(R.string.appServerUrl), App.getAppContext());
	}
	
	public static String getServerUrlNormalized() {
		return LinkActions.trimTrailingSlashes(App.getAppContext().getString(R.string.appServerUrl));
	}
	
	public static String getCallMode() {
		return callMode;
	}
	
	public static void showErrorToast(String message, Context c) {
		App.showToast(message);
	}

	/**
	 * Uses the same pattern as the updateLastUsedDate log line, in the device's default time zone,
	 * so text from getCurrentUtcTimestamp is read as local time. An unparseable string returns
	 * null; only ParseException is caught.
	 */
	public static Date parseDate(String dateString) {
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss", Locale.US);
		Date date = null;
		try {
			date = sdf.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Looks up the hospital whose id is the "hospital_id" pref (0 when unset). Any exception is
	 * swallowed and null is returned.
	 */
	public static Hospital getHospital(DatabaseHelper databaseHelper) {
		Hospital hospital = null;

		try {
			int id = App.getIntPref("hospital_id", 0, App.getAppContext());
			hospital = (Hospital) databaseHelper.getHospitalDao().queryForId(id);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return hospital;
	}

	public static int getUserId(Context context) {
		SharedPreferences mPrefs = context.getSharedPreferences("PU_PREFS", 0);
		return mPrefs.getInt("userId", 0);
	}
	
	public static DatabaseHelper getDatabaseHelper() {
		if(databaseHelper == null) {
			databaseHelper = new DatabaseHelper(App.getAppContext());
		}
		return databaseHelper;
	}

	/**
	 * Falls back to 60 * 24 = 1440 when there is no hospital row or its deletion_time is zero or
	 * negative.
	 */
	public static long getDeletionTime(DatabaseHelper databaseHelper) {
		Hospital hospital = App.getHospital(databaseHelper);
		if(hospital == null || hospital.deletion_time <= 0) {
			return 60 * 24;
		} else {
			return hospital.deletion_time;
		}
	}

	/**
	 * Accepts only the three policy ids, matched ignoring case, each read from the pref of the
	 * same name. Any other id, or a missing or empty pref, returns null; otherwise the stored JSON
	 * is parsed by Gson into a SizeConfig.
	 */
	public static SizeConfig getPinPolicy(String policy_id) {
		SizeConfig pinPolicy;
		Gson jsonParser = new Gson();
		String policyJSON = "";
		if (policy_id.equalsIgnoreCase("pin_digits_max")) {
			policyJSON = App.getStringPref("pin_digits_max", "", App.getAppContext());
		} else if (policy_id.equalsIgnoreCase("pin_digits_min")) {
			policyJSON = App.getStringPref("pin_digits_min", "", App.getAppContext());
		} else if (policy_id.equalsIgnoreCase("days_valid")) {
			policyJSON = App.getStringPref("days_valid", "", App.getAppContext());
		}
		if(policyJSON == null || policyJSON.length() <= 0) {
			pinPolicy = null;
		} else {
			pinPolicy = jsonParser.fromJson(policyJSON, SizeConfig.class);
		}
		return pinPolicy;
	}
	/**
	 * The local PIN is kept as its SHA-1 hash in pref "pin_password" (SetPasswordActivity.savePin).
	 */
	public static boolean isLocalPasswordSet() {
		return !TextUtils.isEmpty(App.getStringPref("pin_password", "", App.getAppContext()));
	}

	public static String getStringPrefOrEmpty(String key) {
		return App.getStringPref(key, "", App.getAppContext());
	}

	/**
	 * Same pattern as parseDate, but formatted in UTC.
	 */
	public static String getCurrentUtcTimestamp() {
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date());
	}

	/**
	 * Returns null when the pref is unset or empty, or when it does not parse as a JSON array.
	 */
	public static JSONArray getUserPrivileges() {
		String userPrivilegesString = App.getStringPref("user_privs", null, App.getAppContext());
		if (!TextUtils.isEmpty(userPrivilegesString)) {
			try {
				return new JSONArray(userPrivilegesString);
			} catch (Exception ignored) {
			}
		}
		return null;
	}

	/**
	 * Each mode is offered only if some installed activity resolves an intent for its scheme.
	 * Modes are listed in a fixed order that nextCallMode cycles through. For example, a device
	 * resolving only the tel scheme gets ["Cell"], and one resolving tel and the office scheme
	 * gets ["Cell", "Office"]. The local voipScheme shadows the static field and is read from
	 * prefs, with an empty default.
	 */
	public static List<String> getAvailableCallOptions() {
		List<String> callModes = new ArrayList<>();
		boolean carrierAvailable = false;
		boolean voipCallAvailable = false;
		boolean voipViewAvailable = false;
		boolean stealthAvailable = false;

		Context context = App.getAppContext();
		String telScheme = App.getStringPref("telScheme", "tel:", App.getAppContext());
		String voipScheme = App.getStringPref("voipScheme", "", App.getAppContext());
		String stealthScheme = App.getStringPref("stealthScheme", "navio1", App.getAppContext());

		Intent carrierCallIntent = new Intent(Intent.ACTION_CALL, Uri.parse(telScheme));
		if (context.getPackageManager().resolveActivity(carrierCallIntent, 0) != null) {
			carrierAvailable = true;
		}

		Intent voipCallIntent = new Intent(Intent.ACTION_CALL, Uri.parse(voipScheme));
		if (context.getPackageManager().resolveActivity(voipCallIntent, 0) != null) {
			voipCallAvailable = true;
		}
		Intent voipViewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(voipScheme));
		if (context.getPackageManager().resolveActivity(voipViewIntent, 0) != null) {
			voipViewAvailable = true;
		}
		Intent stealthIntent = new Intent(Intent.ACTION_CALL, Uri.parse(stealthScheme));
		if (context.getPackageManager().resolveActivity(stealthIntent, 0) != null) {
			stealthAvailable = true;
		}

		if(carrierAvailable) {
			callModes.add("Cell");
		}

		// Adaptive requires both a carrier dialer and some VoIP handler, either for the call
		// action or the view action.
		if(carrierAvailable && (voipCallAvailable || voipViewAvailable)) {
			callModes.add("Adaptive");
		}

		if(voipCallAvailable || voipViewAvailable) {
			callModes.add("Jabber");
		}
		if(stealthAvailable) {
			callModes.add("Office");
		}
		return callModes;
	}

	/**
	 * Works only when the context is an AppCompatActivity with a focused view and the input method
	 * is accepting text; any other context is ignored.
	 */
	public static void hideKeyboard(Context c) {
		if(c == null) {
			return;
		}
		if(c instanceof AppCompatActivity) {
			Activity v = (AppCompatActivity) c;
			InputMethodManager imm = (InputMethodManager) v.getSystemService(Activity.INPUT_METHOD_SERVICE);

			if(imm != null && imm.isAcceptingText()) {
				if(v.getCurrentFocus() != null) {
					imm.hideSoftInputFromWindow(v.getCurrentFocus().getWindowToken(), 0);
				}
			}
		}
	}

	/**
	 * Returns the mode after the current callMode, wrapping around at the end. With [Cell,
	 * Adaptive, Office] and a current mode of Office, index 3 equals the size, wraps to 0 and
	 * gives Cell. A current mode not in the list gives the first entry, and an empty list gives
	 * "Error". The result is not stored; callers must pass it to setCallMode.
	 */
	public static String nextCallMode() {
		List<String> modeList = App.getAvailableCallOptions();
		if (modeList.size() == 0) {
			modeList.add("Error");
			return "Error";
		}
		String newMode = modeList.get(0);
		for (int i = 0; i < modeList.size(); i++) {
			String m = modeList.get(i);
			if (m.equals(App.callMode)) {
				int idx = i + 1;
				idx = idx == modeList.size() ? 0 : idx;
				newMode = modeList.get(idx);
				break;
			}
		}
		return newMode;
	}

	/**
	 * Fire-and-forget: failures are only logged, and any response, whatever its status, is
	 * ignored.
	 */
	public static void logoutRemotely(String authToken) {
		String url = ServerApi.buildParamUrl("api.php/user/logout");

		ApiClient client = RetrofitFactory.createApi(ApiClient.class);
		Call<ResponseBody> call = client.userLogout(url, authToken);

		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				Log.i("App","Unable to send logout message: "+t.getLocalizedMessage());            }

			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

			}
		});
	}


	/**
	 * Appends "msg timestamp" to the JSON array stored in "breadcrumbs", using local time with a
	 * numeric zone offset; this method only appends to the array. If the stored text is not valid
	 * JSON, the JSONException skips both the save and the analytics event.
	 */
	public static void saveBreadcrumb(String msg, Context c) {
		SharedPreferences.Editor mEditor = c.getSharedPreferences("PU_PREFS", 0).edit();
		JSONArray breadcrumbs;

		String previousBreadCrumbs = App.getStringPref("breadcrumbs", "", c);

		try {
			if(previousBreadCrumbs.isEmpty()) {
				breadcrumbs = new JSONArray();
			} else {
				breadcrumbs = new JSONArray(previousBreadCrumbs);
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
			String currentTimeStamp = sdf.format(System.currentTimeMillis());

			breadcrumbs.put(msg + " " + currentTimeStamp);
			mEditor.putString("breadcrumbs", breadcrumbs.toString());
			mEditor.apply();
			AnalyticsUtil.logEvent(msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * pendingBundle is reset even when the notification manager is unavailable or cancelAll throws
	 * a SecurityException.
	 */
	public static void clearNotifications() {
		NotificationManager mNotificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		App.pendingBundle = new Bundle();

		if (mNotificationManager != null) {
			try {
				mNotificationManager.cancelAll();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * With hasSalt set, a fixed suffix is appended before hashing. Bytes come from the platform
	 * default charset. The digest is read as a positive BigInteger and printed in hex without
	 * leading zeros, so the result can be shorter than 40 characters. Null is returned if SHA-1 is
	 * unavailable.
	 */
	public static String computeSha1(String string, boolean hasSalt) {
		MessageDigest md;
		String sha1 = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
			if (hasSalt) {
				string += "SALT_PLACEHOLDER";
			}
			md.update(string.getBytes(), 0, string.length());
			BigInteger sha1_i = new BigInteger(1, md.digest());
			sha1 = sha1_i.toString(16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return sha1;
	}

	public static String sha1Hash(String string) {
		return computeSha1(string, false);
	}

	/**
	 * A null label omits its button. The negative button has no listener and only dismisses the
	 * dialog. The dialog is shown before it is returned.
	 */
	public static AlertDialog showPositiveDialog(Context context,
										  String title,
										  CharSequence message,
										  String positiveButton,
										  String cancelButton,
										  PositiveClickListener positiveClickListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);

		if (positiveButton != null) {
			builder.setPositiveButton(positiveButton, positiveClickListener);
		}

		if (cancelButton != null) {
			builder.setNegativeButton(cancelButton, null);
		}

		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	public static AlertDialog showConfirmDialog(Context context,
										 String title,
										 CharSequence message,
										 String positiveButton,
										 String negativeButtton,
										 PositiveClickListener positiveClickListener,
										 NegativeClickListener negativeClickListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);

		if (positiveButton != null) {
			builder.setPositiveButton(positiveButton, positiveClickListener);
		}

		if (negativeButtton != null) {
			builder.setNegativeButton(negativeButtton, negativeClickListener);
		}

		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	public static AlertDialog showNeutralDialog(Context context,
									   String title,
									   CharSequence message,
									   String positiveButton,
									   String negativeButtton,
									   String neutralButton,
									   PositiveClickListener positiveClickListener,
									   NeutralClickListener neutralClickListener) {

		// The negative button only dismisses; only the positive and neutral buttons can run a
		// listener.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);

		if (positiveButton != null) {
			builder.setPositiveButton(positiveButton, positiveClickListener);
		}
		if (neutralButton != null) {
			builder.setNeutralButton(neutralButton, neutralClickListener);
		}

		if (negativeButtton != null) {
			builder.setNegativeButton(negativeButtton, null);
		}

		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	/**
	 * Takes the negative label before the neutral one, unlike showAlertDialog, which reorders its
	 * arguments to match this method. The builder places each button by its role, whatever order
	 * the calls are made in.
	 */
	public static AlertDialog showFullDialog(Context context,
									  String title,
									  CharSequence message,
									  String positiveButton,
									  String negativeButtton,
									  String neutralButton,
									  PositiveClickListener positiveClickListener,
									  NegativeClickListener negativeClickListener,
									  NeutralClickListener neutralClickListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);

		if (positiveButton != null) {
			builder.setPositiveButton(positiveButton, positiveClickListener);
		}
		if (neutralButton != null) {
			builder.setNeutralButton(neutralButton, neutralClickListener);
		}
		if (negativeButtton != null) {
			builder.setNegativeButton(negativeButtton, negativeClickListener);
		}
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	/**
	 * Buttons in the order positive, neutral, negative; a null label omits that button.
	 */
	public static AlertDialog showAlertDialog(Context context,
									  String title,
									  CharSequence message,
									  String positiveButton,
									  String neutralButton,
									  String negativeButtton,
									  PositiveClickListener positiveClickListener,
									  NeutralClickListener neutralClickListener,
									  NegativeClickListener negativeClickListener) {
		return showFullDialog(context, title, message, positiveButton, negativeButtton, neutralButton,
				positiveClickListener, negativeClickListener, neutralClickListener);
	}

	public static AlertDialog showErrorDialog(Context context,
										  String message) {
		// A null or empty message is replaced by the generic text "Error occurred. ", and the
		// "Dismiss" button only closes the dialog.
		return showPositiveDialog(context,
				"Error",
				(message != null && message.length() != 0) ? message : "Error occurred. ",
				"",
				"Dismiss",
				null);
	}

	/**
	 * These three subclasses let the dialog helper signatures show which button each listener
	 * belongs to; callers subclass one and implement onClick.
	 */
	public static abstract class PositiveClickListener implements DialogInterface.OnClickListener { }
	public static abstract class NegativeClickListener implements DialogInterface.OnClickListener { }
	public static abstract class NeutralClickListener implements DialogInterface.OnClickListener { }
	/**
	 * The decrypted bytes are turned into a String with the platform default charset; any failure
	 * from the cipher propagates to the caller.
	 */
	public static String decryptValue(String encryptedString) throws Exception {
		byte[] result;
		AesCipher aesCipher = new AesCipher();
		result = aesCipher.decrypt(encryptedString);
		String plainString = new String(result);
		return plainString;
	}

	/**
	 * Returns the encrypted bytes as hex text produced by AesCipher.bytesToHex; any failure from
	 * the cipher propagates to the caller.
	 */
	public static String encryptValue(String plainString) throws Exception {
		byte[] result;
		String hexResult = null;
		AesCipher aesCipher = new AesCipher();
		result = aesCipher.encrypt(plainString);
		hexResult = AesCipher.bytesToHex(result);
		return hexResult;
	}
	/**
	 * The token is saved in "pushToken" only when the task succeeds; a failure is only logged to
	 * Crashlytics and leaves any earlier token in place. Exceptions thrown while starting the
	 * request are recorded and shown as a toast.
	 */
	public static void fetchPushToken() {
		try {
			FirebaseMessaging.getInstance().getToken()
					.addOnCompleteListener(new OnCompleteListener<String>() {
						@Override
						public void onComplete(Task<String> task) {
							if (!task.isSuccessful()) {
								FirebaseCrashlytics.getInstance().log("Fetching FCM token failed: " + task.getException());
								// a failed task has no result to read
								return;
							}
							String token = task.getResult();
							App.setStringPref("pushToken", token, App.getAppContext());
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
			App.showErrorToast("Push notifications not working.", App.getAppContext());
		}
	}

	/**
	 * Both log lines are attached to the non-fatal exception report recorded right after them.
	 */
	public static void reportError(String contextName, Exception e, String error) {
		FirebaseCrashlytics.getInstance().log(contextName);
		FirebaseCrashlytics.getInstance().log(error);
		FirebaseCrashlytics.getInstance().recordException(e);
	}
}
