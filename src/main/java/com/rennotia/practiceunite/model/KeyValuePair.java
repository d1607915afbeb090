/*
 * Holds one key and one text value, both starting as empty strings; the setters store whatever
 * they are given, including null.
 */
package com.rennotia.practiceunite.model;

public class KeyValuePair {
    private String key = "";
    private String value = "";

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
