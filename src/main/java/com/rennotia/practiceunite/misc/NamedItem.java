/*
 * Holds an integer id and a name, and converts them to and from a JSON object keyed "id" and
 * "name".
 */
package com.rennotia.practiceunite.misc;

import org.json.JSONException;
import org.json.JSONObject;

public class NamedItem {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Missing keys never throw here: optInt yields 0 and optString yields an empty string, so any
     * object gives an item.
     */
    public static NamedItem fromJson(JSONObject obj) {
        NamedItem test = new NamedItem();
        test.setId(obj.optInt("id"));
        test.setName(obj.optString("name"));
        return test;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject testObj = new JSONObject();
        testObj.putOpt("id", id);
        testObj.put("name", name);
        return testObj;
    }
}
