/*
 * Physician list row that derives display values from its raw fields: an index letter, a combined
 * name, two info lines and a presence bitmap. Each derived value is computed on first request and
 * cached in a private field, so later changes to the raw fields are not reflected.
 */
package com.rennotia.practiceunite.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

public class PhysicianViewModel extends FieldInitializerBase {
    public PhysicianViewModel(String[] strings, String[] strings2) {
        super(strings, strings2);
    }

    protected int _id;
    protected String last_name;
    protected String first_name;
    protected String specialty;
    protected String department;
    protected String presence;
    protected String mood;
    protected String agency;
    protected String image;

    private Physician.Presence physicianPresence;
    private String index;
    private String name;
    private String info1;
    private String info2;

    public int getId() {
        return this._id;
    }

    public String getImageThumbUrl() {
        return Physician.buildThumbnailUrl(_id, image);
    }

    public String getIndexName() {
        if (index == null) {
            if (!TextUtils.isEmpty(last_name)) {
                // Example: last_name smith gives S; an empty or null last name caches an empty
                // string, which also stops recomputation.
                index = last_name.substring(0, 1).toUpperCase();
            } else {
                index = "";
            }
        }
        return index;
    }

    public String getInfoText1() {

        if (info1 == null) {
            if (!TextUtils.isEmpty(specialty)) {
                if (!TextUtils.isEmpty(department)) {
                    // Example: specialty Cardiology with department Surgery gives Cardiology,
                    // Surgery; either one alone is used as it is.
                    info1 = specialty + ", " + department;
                } else {
                    info1 = specialty;
                }
            } else if (!TextUtils.isEmpty(department)) { // && TextUtils.isEmpty(specialty)
                info1 = department;
            } else {                                        // neither
                info1 = "";
            }
        }
        return info1;
    }

    public String getInfoText2() {
        if (info2 == null) {
            info2 = !TextUtils.isEmpty(agency) ? agency : "";
        }
        return info2;
    }

    public String getMood() {
        return this.mood;
    }

    public String getName() {
        if (name == null) {
            // Joins with a bare comma, so last Doe and first Jane give Doe,Jane, unlike the comma
            // and space in toString; a missing part leaves the other one alone.
            name = TextUtils.isEmpty(last_name) ? (TextUtils.isEmpty(first_name) ? "" : first_name)
                : TextUtils.isEmpty(first_name) ? last_name
                : TextUtils.join(",", new String[]{last_name, first_name});

        }
        return name;
    }

    public Bitmap getPresenceImage() {
        Bitmap result;
        if (physicianPresence == null) {
            // When presenceFor returns null, the cache stays null, so the lookup repeats on every
            // call and the method returns null.
            physicianPresence = Physician.presenceFor(presence);
        }
        result = physicianPresence != null ? physicianPresence.bitmap : null;
        return result;
    }

    @Override
    public String toString() {
        return "_id " + _id + " name: " + last_name + ", " + first_name + " Info: " + getInfoText1();
    }


}
