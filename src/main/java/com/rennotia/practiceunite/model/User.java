/*
 * Signed-in user entity for one Physician, holding an encrypted access code, a hashed PIN,
 * password bookkeeping, the sync token and a saved snapshot of settings. It can be built from
 * login JSON or from a Bundle, and written back to a Bundle. Sound and font preferences move
 * between the app preferences and the settings string: saveSettings snapshots and clears them, and
 * restoreSettings writes them back. Sound preference names come from hospital components in the
 * database and are cached for each instance.
 */
package com.rennotia.practiceunite.model;

import android.content.Context;
import android.os.Bundle;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.misc.NotificationSounds;
import com.rennotia.practiceunite.orm.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class User implements Serializable {
	
	/**
	 * Not a database column: getSounds builds it once and reuses it for the rest of this object's
	 * life.
	 */
	private JSONObject soundsCache;
	@DatabaseField(generatedId = true)
	public int id;

	@DatabaseField(canBeNull = false)
	private String pin;

	@DatabaseField(canBeNull = false)
	private String accessCode;

	/**
	 * unique allows one User row per Physician, and auto-refresh loads the full Physician along
	 * with the user.
	 */
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, unique = true)
	private Physician physician;

	@DatabaseField
	private Date last_access;

	@DatabaseField
	private String last_sync_token;

	@DatabaseField
	private int password_attempts_left;

	@DatabaseField
	private long password_set_at;

	@DatabaseField
	private String settings;

	/**
	 * Keys inside the settings JSON, not preference names; the font preference itself lives under
	 * FONT_SIZE.
	 */
	private final String soundsPrefKey = "sounds";
	private final String fontPrefKey = "font";

	public User() {
		// zero-argument constructor used by ORMLite
	}

	/**
	 * Stores accessCode and pin exactly as passed, unlike setAccessCode and setPin, which encrypt
	 * and hash.
	 */
	public User(Physician physician, String accessCode, String pin) {
		this.physician = physician;
		this.accessCode = accessCode;
		this.pin = pin;
	}

	private JSONObject getSounds(DatabaseHelper dbHelper) {

		// Once built, the cache is returned on every call, so saveSettings stores the sound values
		// read at first use on this instance; each key is the label plus _sound.
		if (soundsCache != null) {
			return soundsCache;
		}
		List<String> soundNames = getSoundNames(dbHelper);
		soundsCache = new JSONObject();

		for (String name : soundNames) {
			try {
				soundsCache.put(name + "_sound", NotificationSounds.getSoundSetting(name));
			} catch (JSONException e) {
				App.reportError("User.TESTPOINT", e, "Error getting sounds");
			}
		}
		return soundsCache;
	}

	private List<String> getSoundNames(DatabaseHelper dbHelper) {

		List<String> soundNames = new ArrayList<String>();
		try {
			Dao<HospitalComponent, Integer> dao = dbHelper.getHospitalComponentDao();

			QueryBuilder<HospitalComponent, Integer> sqb = dao.queryBuilder();
			sqb.where().eq("type", "Secure Text")
					.or().eq("type", "Consult")
					.or().eq("type", "Alerts");
			sqb.orderBy("position", true);
			List<HospitalComponent> components = sqb.query();

			// Alerts components give one label, for new items, while Secure Text and Consult give
			// three by adding receipt and reminder labels. Example: one Consult and one Alerts
			// component yield four names, in position order.
			for (HospitalComponent component : components) {
				soundNames.add(NotificationSounds.buildConditionLabel(component.name, NotificationSounds.ConditionType.ConditionNew));

				if (component.type.equals("Secure Text") ||
						component.type.equals("Consult")) {
					soundNames.add(NotificationSounds.buildConditionLabel(component.name, NotificationSounds.ConditionType.ConditionReciept));
					soundNames.add(NotificationSounds.buildConditionLabel(component.name, NotificationSounds.ConditionType.ConditionReminder));
				}
			}
		} catch (Exception e) {
			// On failure, the names gathered so far are returned, possibly none.
			App.reportError("User.TESTPOINT", e, "Exception getting sounds for user.");
		}
		return soundNames;
	}

	// --------------------------------------------------------------------------------------------
	public static User fromJson(JSONObject json) throws JSONException {
		User user = new User();
		// Setters encrypt the access code and hash the PIN; a missing access_code or pin throws
		// JSONException, and no user is returned.
		user.setAccessCode(json.getString("access_code"));
		user.setPin(json.getString("pin"));
		user.setPasswordSetAt(System.currentTimeMillis());
		user.setLastSyncToken("2000-01-01 00:00:00");
		user.setPhysician(new Physician(json));
		user.setPasswordAttemptsLeft(3);
		return user;
	}

	// IPC --------------------------------------------------
	public static User fromBundle(Bundle bundle, Dao<Physician, Integer> physiciansDao) throws SQLException {

		User user = new User();
		// Values are copied raw, so the already encrypted code and hashed PIN are not processed
		// again; the physician is reloaded by id and is null when no row has that id.
		user.pin = bundle.getString("pin");
		user.accessCode = bundle.getString("ac");
		user.physician = physiciansDao.queryForId(bundle.getInt("pid"));
		user.last_access = (Date) bundle.getSerializable("last_access");
		user.last_sync_token = bundle.getString("sync_token");
		user.settings = bundle.getString("settings");
		user.password_set_at = bundle.getLong("password_set_at");
		user.id = bundle.getInt("id");
		user.password_attempts_left = bundle.getInt("password_attempts_left");
		return user;
	}

	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("pin", pin);
		bundle.putString("ac", accessCode);
		// Only the physician id goes into the bundle, so physician must be set, and fromBundle
		// reloads it through the DAO.
		bundle.putInt("pid", physician.id);
		bundle.putSerializable("last_access", last_access);
		bundle.putString("sync_token", last_sync_token);
		bundle.putString("settings", settings);
		bundle.putLong("password_set_at", password_set_at);
		bundle.putInt("id", id);
		bundle.putInt("password_attempts_left", password_attempts_left);

		return bundle;
	}
	// ----------------------------------- ---------------------- -----------------------------

	public String getDecodedAccessCode() {
		// Stays empty when decryption throws, so callers get an empty string rather than an
		// exception.
		String result = "";
		try {
			result = App.decryptValue(accessCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getAccessCode() {
		return accessCode;
	}

	public Date getLastAccess() {
		return last_access;
	}

	public String getLastSyncToken() {
		return last_sync_token;
	}

	public int getPasswordAttemptsLeft() {
		// A stored value of zero or below reads as 3.
		return password_attempts_left > 0 ? password_attempts_left : 3;
	}

	public long getPasswordSetAt() {
		return password_set_at;
	}

	public Physician getPhysician() {
		return physician;
	}

	public String getPin() {
		return pin;
	}

	public void clearSounds(Context context, DatabaseHelper dbHelper) {
		JSONObject sounds = getSounds(dbHelper);
		// Removes every cached sound key, then the font size preference.
		Iterator<String> keys = sounds.keys();

		while (keys.hasNext()) {
			App.removePref(keys.next(), context);
		}
		App.removePref("FONT_SIZE", context);
	}

	public void restoreSettings(Context context) {
		if (settings != null) {
			try {
				JSONObject json = new JSONObject(settings);
				// A settings string without a sounds object throws here, so nothing is restored,
				// font included; a failure partway through keeps the sound preferences already
				// written.
				JSONObject sounds = json.getJSONObject(soundsPrefKey);
				Iterator<String> keys = sounds.keys();

				while (keys.hasNext()) {
					String key = keys.next();
					String value = sounds.getString(key);
					App.setStringPref(key, value, context);
				}
				App.setIntPref("FONT_SIZE", json.getInt(fontPrefKey), context);
			} catch (Exception e) {
				App.reportError("User.TESTPOINT", e, "Exception saving sounds to prefs");
			}
		}
	}

	public void saveSettings(Context context, DatabaseHelper dbHelper) {

		try {
			JSONObject sounds = getSounds(dbHelper);

			JSONObject json = new JSONObject();
			json.put(soundsPrefKey, sounds);
			json.put(fontPrefKey, App.getIntPref("FONT_SIZE", CallHelper.CallLengthLimit.Default.getValue(), context));
			// Clearing comes after the snapshot, because FONT_SIZE read afterwards would fall back
			// to its default. The result is kept only in this field, and nothing here writes it to
			// the database.
			clearSounds(context, dbHelper);
			this.settings = json.toString();

		} catch (Exception e) {
			App.reportError("User.TESTPOINT", e, "Exception saving sounds to User");
		}
	}

	public void setAccessCode(String accessCode) {
		try {
			// When encryption fails, the previous access code is kept and only a stack trace is
			// printed.
			this.accessCode = App.encryptValue(accessCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setLastAccess(Date last_access) {
		this.last_access = last_access;
	}

	public void setLastSyncToken(String last_sync_token) {
		this.last_sync_token = last_sync_token;
	}

	public void setPasswordAttemptsLeft(int passwordAttemptsLeft) {
		this.password_attempts_left = passwordAttemptsLeft;
	}

	public void setPasswordSetAt(long passwordSetAt) {
		this.password_set_at = passwordSetAt;
	}

	public void setPhysician(Physician physician) {
		this.physician = physician;
	}

	public void setPin(String pin) {
		// Null or empty input keeps the current PIN; any other value is stored as its SHA-1 hash.
		if (pin != null && !pin.isEmpty()) {
			this.pin = App.sha1Hash(pin);
		}
	}
}
