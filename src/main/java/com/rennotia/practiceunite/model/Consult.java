/*
 * Stores a consult or referral in ORMLite and fills it from server JSON by reflection, keeping
 * selected patient fields AES-encrypted as Base64. Static helpers decide whether consults or
 * referrals can be written by combining the user's privileges with HospitalComponent rows. They
 * also resolve titles from preferences, falling back to the database. Other helpers read degree
 * lists from preferences, build image URLs, and count stored consults whose options mention
 * response actions. In the private helpers, type code 2 means consult and 3 means referral.
 */
package com.rennotia.practiceunite.model;

import android.text.TextUtils;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.orm.DatabaseHelper;
import com.google.android.gms.common.util.ArrayUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class Consult extends JsonModelBinder implements Serializable {
    @DatabaseField(id = true, columnName = "_id")
    public int id;

    /**
     * These arrive from JSON as text and populateFromJson parses them in UTC.
     */
    @DatabaseField
    public Date created_at, deleted_at, delivered_at, receipt_confirmed_at;

    @DatabaseField
    public String status;

    @DatabaseField
    public boolean stat = false;

    /**
     * Auto-refresh loads the whole physician row when a consult is read, not just its id.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public Physician sender;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public Physician receiver;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public InsurancePlan insurance_plan;

    @DatabaseField
    public String patient_first_name, patient_last_name;

    @DatabaseField
    public Date patient_birthdate;

    @DatabaseField
    public String patient_location, patient_email, patient_phone;

    @DatabaseField
    public String reason, other_comments;

    @DatabaseField
    public String html_string;

    /**
     * Raw options text; the response-action queries match it with LIKE.
     */
    @DatabaseField
    public String options;

    @DatabaseField
    public String patient_ssn;

    @DatabaseField
    public int receipt_confirmation_type;

    @DatabaseField
    public String consult_type; // 'consult' || 'referral'

    @DatabaseField
    public Date updated_at, stored_at;

    @DatabaseField
    public boolean hidden;

    @DatabaseField
    public int image_id;

    @DatabaseField
    public int original_consult_id;

    /**
     * Entries must match field names exactly. populateFromJson stores these fields as ciphertext,
     * so code that reads them must decrypt.
     */
    private final static Set<String> encryptedFields;
    static {
        encryptedFields = new HashSet<>(Arrays.asList("patient_first_name", "patient_last_name", "patient_email", "patient_phone", "patient_location", "reason", "patient_ssn", "html_string"));
    }


    public Consult() {

    }

    /**
     * An Integer counts as true only when it is 1, so 2 gives false. Strings go through
     * parseBoolean, so "TRUE" is true but "1" is false. Null and any other type, such as Long,
     * give false.
     */
    public static boolean toBoolean( Object value ) {
        if ( value == null )
            return false;
        if (value instanceof Integer)
            return ((int) value) == 1;
        if ( value instanceof String )
            return Boolean.parseBoolean( (String)value );
        if ( value instanceof Boolean )
            return (Boolean)value;

        return false;
    }

    /**
     * Each JSON key is looked up as a declared field of the same name. An unknown key throws
     * NoSuchFieldException, which is swallowed like any parse error, so that key is skipped. JSON
     * nulls are skipped too and leave the current value. Fields of other types, such as sender,
     * receiver and insurance_plan, match no branch and stay unset.
     */
    public void populateFromJson(JSONObject json) {
        Iterator<?> keysItr = json.keys();
        while(keysItr.hasNext()) {
            String key = (String) keysItr.next();
            try {
                Field field = Consult.class.getDeclaredField(key);

                // isAssignableFrom on a primitive type matches only that exact primitive, so each
                // branch handles exactly one declared type.
                if (field.getType().isAssignableFrom(int.class)) {
                    if (!json.isNull(key)) {
                        field.setInt(this, json.getInt(key));
                    }
                }
                else if (field.getType().isAssignableFrom(boolean.class)) {
                    if (!json.isNull(key)) {
                            field.setBoolean(this, toBoolean(json.get(key)));
                    }
                }
                else if (field.getType().isAssignableFrom(String.class)) {
                    if (!json.isNull(key)) {
                        if (encryptedFields.contains(key)) {
                            // Listed fields are encrypted before storing; for example, a
                            // patient_phone value is kept only as its encrypted Base64 text.
                            field.set(this, AesCrypto.encryptBase64(json.getString(key)));
                        } else {
                            field.set(this, json.getString(key));
                        }
                    }
                }
                else if (field.getType().isAssignableFrom(float.class)) {
                    if (!json.isNull(key)) {
                        field.setFloat(this, (float) json.getDouble(key));
                    }
                }
                else if (field.getType().isAssignableFrom(Date.class) && ! json.isNull(key)) {
                    // A new format is made for each field because the time zone differs by field.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");

                    // All dates except the birthdate are parsed as UTC
                    if(!field.getName().equals("patient_birthdate")) {
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    }

                    field.set(this, dateFormat.parse(json.getString(key)));
                }
            } catch (Exception ignored) {
            }
        }
    }
    public Consult(JSONObject json) {
        populateFromJson(json);
    }

    /**
     * Returns null for any type other than 2 or 3, when that type is not enabled, or on a query
     * error. The enabled check has already shown that at least one matching row exists, so get(0)
     * has a row to read.
     */
    private static HospitalComponent findHospitalComponent(int consultType) {
        if (! ArrayUtils.contains(new Integer[] {2,3}, consultType)) {
            return null;
        }

        /* check if they can write that type of consult as part of the role privs and such */
        if (consultType == 2 && !isConsultEnabled(App.getDatabaseHelper())) {
            return null;
        }
        else if (consultType == 3 && !isReferralEnabled(App.getDatabaseHelper())) {
            return null;
        }

        try {
            return (HospitalComponent) App.getDatabaseHelper()
                    .getHospitalComponentDao()
                    .queryBuilder()
                    .where()
                    .eq("type", consultType == 2 ? "Consult" : "Referral")
                    .query()
                    .get(0);
        } catch (SQLException e) {
            App.reportError(Consult.class.getName(), e, "");
        }

        return null;
    }

    /**
     * Type 3 reads the referral title preference; any other type reads the consult one. An empty
     * preference falls back to the matching HospitalComponent's name. If no component is found,
     * the preference value (empty by default) is returned.
     */
    private static String getComponentTitle(int consultType) {
        String title;
        if(consultType == 3) {
            title = App.getStringPref("setting_hospital_referral_component_title", "", App.getAppContext());
        } else {
            title = App.getStringPref("setting_hospital_consult_component_title", "", App.getAppContext());
        }

        if(TextUtils.isEmpty(title)) {
            HospitalComponent component = findHospitalComponent(consultType);
            if (component != null) {
                return component.name;
            }
        }

        return title;
    }

    public static String getConsultComponentTitle() {
        return getComponentTitle(2);
    }
    public static String getReferralComponentTitle() {
        return getComponentTitle(3);
    }

    /**
     * The preference holds a JSON array of strings; when it is absent, the five built-in degrees
     * are used. Malformed JSON is reported and returns the entries parsed so far, possibly none.
     */
    private static List<String> getDegrees(String type) {
        List<String> degrees = new ArrayList<>();
        String degreesString = App.getStringPref(type, null, App.getAppContext());
        try {
            if (degreesString == null) {
                degreesString = "[\"MD\",\"DO\",\"DMD\",\"DDS\",\"DPM\"]";
            }
            JSONArray arr = new JSONArray(degreesString);
            for (int i = 0; i < arr.length();i++) {
                degrees.add(arr.getString(i));
            }
        }
        catch (JSONException e) {
            App.reportError("Consult", e, "Failed to parse specialities from settings");
        }
        return degrees;
    }

    public static List<String>getReferralDegrees() {
        return getDegrees("referral_degrees");
    }

    public static List<String>getConsultDegrees() {
        return getDegrees("consult_degrees");
    }

    public String getTypeTitle() {
        // A null consult_type, or any value other than "referral", gives the consult title.
        if (this.consult_type == null) return getConsultComponentTitle();
        return getComponentTitle(this.consult_type.equals("referral") ? 3 : 2);
    }

    /**
     * An absent or empty privilege list allows writing. Otherwise the list must contain
     * ROLE_PRIV_WRITE_CONSULT, compared ignoring case.
     */
    public static boolean canWriteConsult () {
        JSONArray privileges = App.getUserPrivileges();
        if (privileges == null || privileges.length() == 0) return true;
        for (int i = 0; i < privileges.length(); i++) {
            if (privileges.optString(i).equalsIgnoreCase("ROLE_PRIV_WRITE_CONSULT"))
                return true;
        }
        return false;
    }

    /**
     * Same rule as canWriteConsult, using the referral privilege.
     */
    public static boolean canWriteReferral () {
        JSONArray privileges = App.getUserPrivileges();
        if (privileges == null || privileges.length() == 0) return true;

        for (int i = 0; i < privileges.length(); i++) {
            if (privileges.optString(i).equalsIgnoreCase("ROLE_PRIV_WRITE_REFERRAL"))
                return true;
        }
        return false;
    }

    /**
     * Enabled requires both the privilege and at least one HospitalComponent row of type Consult.
     * Without the privilege, the database is not queried. A SQL error is reported and counts as
     * disabled.
     */
    public static boolean isConsultEnabled(DatabaseHelper dbh) {
        try {
            return canWriteConsult() && dbh.getHospitalComponentDao().countOf(dbh.getHospitalComponentDao()
                    .queryBuilder()
                    .setCountOf(true)
                    .where()
                    .eq("type", "Consult")
                    .prepare()) > 0;
        } catch (SQLException e) {
            App.reportError("Consult", e, "Error when checking consult enabled");
            return false;
        }

    }
    /**
     * Referral counterpart of isConsultEnabled, counting rows of type Referral.
     */
    public static boolean isReferralEnabled(DatabaseHelper dbh) {
        try {
            return canWriteReferral() && dbh.getHospitalComponentDao().countOf(dbh.getHospitalComponentDao()
                    .queryBuilder()
                    .setCountOf(true)
                    .where()
                    .eq("type", "Referral")
                    .prepare()) > 0;
        } catch (SQLException e) {
            App.reportError(Consult.class.getName(), e, "Error when checking consult enabled");
            return false;
        }
    }


    /**
     * ServerApi turns the relative path into a full API URL; for example, id 42 gives the path
     * consult/42/thumb.
     */
    public String getThumbUrl() {
        return ServerApi.buildApiUrl("consult/" + id + "/thumb");
    }

    public String getImageUrl() {
        return ServerApi.buildApiUrl("consult/" + id + "/image");
    }

    /**
     * The where clause reads (consult_type IS NULL OR consult_type = 'consult') AND options LIKE
     * '%consult_response_actions%'. or(2) joins the two preceding clauses, and the bare and()
     * joins that group with the following like. Errors are reported and return false.
     */
    public static boolean hasConsultResponseActions() {
        try {
            return App.getDatabaseHelper().getConsultDao()
                    .countOf(App.getDatabaseHelper().getConsultDao()
                            .queryBuilder()
                            .setCountOf(true)
                            .where()
                            .isNull("consult_type")  // a missing consult_type counts as a consult
                            .eq("consult_type", "consult")
                            .or(2)
                            .and()
                            .like("options", "%consult_response_actions%")
                            .prepare()) > 0;
        } catch (SQLException e) {
            App.reportError(Consult.class.getName(), e, "");
        }

        return false;
    }

    /**
     * Unlike the consult query, this one does not count rows with a null consult_type.
     */
    public static boolean hasReferralResponseActions() {
        try {
            return App.getDatabaseHelper().getConsultDao()
                    .countOf(App.getDatabaseHelper().getConsultDao()
                            .queryBuilder()
                            .setCountOf(true)
                            .where()
                            .like("options", "%consult_response_actions%")
                            .and()
                            .eq("consult_type", "referral")
                            .prepare()) > 0;
        } catch (SQLException e) {
            App.reportError(Consult.class.getName(), e, "");
        }
        return false;
    }

    public static boolean hasDefaultOptions() {
        // A missing or empty preference gives false.
        String options = App.getStringPref("consult_default_options", null, App.getAppContext());
        return ! TextUtils.isEmpty(options);
    }

    /**
     * True when the hospital setting turns receipt confirmation off for consults; false when the
     * setting is absent.
     */
    public static boolean isReceiptConfirmationDisabled() {
        return App.getBooleanPref("consult_receipt_confirmation_disabled", false, App.getAppContext());
    }
}
