/*
 * Wraps one patient list row whose columns arrive as parallel field and value string arrays
 * through FieldInitializerBase, and exposes them for display. Encrypted name and location columns
 * are decrypted lazily and cached, the last-seen timestamp is reformatted once, and numeric
 * columns are parsed on each call. The nested comparator sorts rows by decrypted location or last
 * name.
 */
package com.rennotia.practiceunite.model;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Locale;

public class PatientDisplayModel extends FieldInitializerBase {

    /**
     * Shared by every instance to parse the stored timestamp in the default time zone;
     * SimpleDateFormat keeps internal state, so getLastSeen must not run on several threads at
     * once.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    protected String pid;
    protected String unread;
    protected String first_name;
    protected String last_name;
    protected String location;
    protected String last_seen_time;
    protected String updated;

    public PatientDisplayModel(String[] fields, String[] values) {
        super(fields, values);

    }

    /**
     * These caches use null to mean not yet computed, so a decryption that returns null is
     * repeated on every call.
     */
    private String decryptedLocation = null;
    private String decryptedLastName = null;
    private String decryptedFirstName = null;
    private String lastSeenFormatted = null;
	/**
	 * Output uses day-month-year order and a 12-hour clock with an AM/PM marker in the device
	 * locale.
	 */
	private SimpleDateFormat patLastSeenFormat = new SimpleDateFormat("dd-MM-yyyy hh:mma", Locale.getDefault());

    public String getFirstName() {
        if (this.first_name != null && this.decryptedFirstName == null)
            this.decryptedFirstName = AesCrypto.decryptBase64(this.first_name);

        return this.decryptedFirstName;
    }

    public String getLastName() {
        if (this.last_name != null && this.decryptedLastName == null)
            this.decryptedLastName = AesCrypto.decryptBase64(this.last_name);
        return this.decryptedLastName;
    }

    /**
     * Returns the cached text once it is set. A null time, or one starting with the sentinel text,
     * returns null without caching and is checked again next time; an unparsable time is cached as
     * an empty string.
     */
    public String getLastSeen() {
        if (this.lastSeenFormatted != null) return this.lastSeenFormatted;
        if ((this.last_seen_time != null) && !this.last_seen_time.startsWith("2000-01-01 00:00:00")) {
            try {
                this.lastSeenFormatted = this.patLastSeenFormat.format(dateFormat.parse(this.last_seen_time));
            } catch (Exception e) {
                this.lastSeenFormatted = "";
            }
        }
        return this.lastSeenFormatted;
    }

    public String getLocation() {
        if (this.location != null && decryptedLocation == null)
            this.decryptedLocation = AesCrypto.decryptBase64(location);

        return this.decryptedLocation;
    }

    /**
     * Returns -1 when pid is absent; non-numeric text throws NumberFormatException.
     */
    public int getPatientId() {
        if (this.pid != null)
            return Integer.parseInt(this.pid);

        return -1;
    }

    /**
     * Returns 0 when unread is null; non-numeric text throws NumberFormatException.
     */
    public int getUnreadCount() {
        if (this.unread != null)
            return Integer.parseInt(this.unread);
        else
            return 0;
    }

    /**
     * Only the exact string "1" counts as updated.
     */
    public boolean isUpdated() {
        return this.updated != null && this.updated.equals("1");
    }

    public String toString() {
        return this.getClass().getName() + " " + this.pid + "[" + this.unread + "] " + "D: " + this.last_seen_time;
    }

    public static class LocationNameComparator implements Comparator<PatientDisplayModel> {

        boolean byLocation = false;

        public LocationNameComparator(boolean byLocation) {
            this.byLocation = byLocation;
        }

        /**
         * Compares decrypted values ignoring case; a null location or last name throws
         * NullPointerException, so every sorted row needs the compared value.
         */
        public int compare(PatientDisplayModel patientDisplayModel1, PatientDisplayModel patientDisplayModel2) {

            if (byLocation) {
                return patientDisplayModel1.getLocation().compareToIgnoreCase(patientDisplayModel2.getLocation());
            } else {
                return patientDisplayModel1.getLastName().compareToIgnoreCase(patientDisplayModel2.getLastName());
            }
        }

    }
}
