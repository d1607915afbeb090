/*
 * ORMLite-stored agency office record with id as primary key. The JSON constructor fills fields
 * through the inherited populateFrom; ORMLite uses the no-argument constructor.
 */
package com.rennotia.practiceunite.model;

import com.j256.ormlite.field.DatabaseField;

import org.json.JSONObject;

public class AgencyLocation extends JsonModelBinder {
    @DatabaseField(id = true)
    public int id;

    @DatabaseField
    public String name, city;

    @DatabaseField
    public String state, zip, office_phone, agency_name;

    @DatabaseField
    public String office_address_line1, office_address_line2;

    public AgencyLocation() {
    }

    public AgencyLocation(JSONObject json) {
        populateFrom(json);
    }
}
