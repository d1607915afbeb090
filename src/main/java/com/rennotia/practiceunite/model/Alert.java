/*
 * Serializable ORMLite alert row, keyed by id in the _id column and filled from JSON by the
 * inherited populateFrom. Hospital is a foreign field without auto-refresh, so loaded alerts hold
 * only its id.
 */
package com.rennotia.practiceunite.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

@DatabaseTable
public class Alert extends JsonModelBinder implements Serializable {
    @DatabaseField(id = true, columnName = "_id")
    public int id;

    @DatabaseField
    public String text;

    @DatabaseField
    public Date created_at, read_at, updated_at, stored_at;

    @DatabaseField(foreign = true)
    public Hospital hospital;

    public Alert() {

    }
    public Alert(JSONObject json) {
        populateFrom(json);
    }
}
