/*
 * Builds a comment model from JSON, looking up its author in the local Physician table and
 * reformatting the creation time for display. The id and text keys are required, while parent id
 * and reply count accept numbers or numeric strings and default to 0.
 */
package com.rennotia.practiceunite.model;

import com.rennotia.practiceunite.misc.App;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment {
    public int id;
    public Physician author;
    public String text;
    public String createdAt;
    public int commentCount;
    public int parentId;

    public String rawJson;

    /**
     * Throws JSONException when id or text is missing or cannot be read as the needed type.
     */
    public Comment(JSONObject json) throws JSONException {
        rawJson = json.toString();
        id = json.getInt("id");
        text = json.getString("text");

        try {
            // Only an SQL error falls back to an empty Physician; when no row matches, author
            // stays null.
            author = (Physician) App.getDatabaseHelper().getPhysicianDao().queryForId(json.optInt("author_id"));
        } catch (SQLException e) {
            author = new Physician();
        }

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss", Locale.getDefault());
            // Server times are read as UTC and then shown in the device's default zone.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date created = sdf.parse(json.optString("created_at"));
            createdAt = new SimpleDateFormat("MMM dd, hh:mm a", Locale.getDefault()).format(created);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A parent_id or cmts of any other type leaves the field at 0.
        if (json.opt("parent_id") != null) {
            if (json.opt("parent_id") instanceof String) {
                parentId = Integer.parseInt(json.getString("parent_id"));
            } else if (json.opt("parent_id") instanceof Integer) {
                parentId = json.getInt("parent_id");
            }
        }

        if (json.opt("cmts") != null) {
            if (json.opt("cmts") instanceof String) {
                commentCount = Integer.parseInt(json.getString("cmts"));
            } else if (json.opt("cmts") instanceof Integer) {
                commentCount = json.getInt("cmts");
            }
        }
    }
}
