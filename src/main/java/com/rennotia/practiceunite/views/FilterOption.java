/*
 * Data holder for one filter. Name, label, order, code and hint are set in the constructor; a
 * filter map, a JSON array and a sort key can be attached afterwards.
 */
package com.rennotia.practiceunite.views;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * A filter option with its name, label, order, code and hint
 */
public class FilterOption {
    public String hint;
    public HashMap<String, String> filters;
    public String name;
    public String label;
    public String code;
    public int order;

    private JSONArray json;
    private String sortKey;
    private List<String> options;

    /**
     * The key argument is stored as name.
     */
    public FilterOption(String key, String label, int order, String code, String hint) {
        this.name = key;
        this.label = label;
        this.order = order;
        this.hint = hint;
        this.code = code;
    }

    public List<String> getOptions() {
        return options;
    }

    public JSONArray getJson() {
        return json;
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setJson(JSONArray json) {
        this.json = json;
    }

    public void setSortKey(String key) {
        this.sortKey = key;
    }

    public FilterOption withFilters(HashMap<String, String> filters) {
        // Stores a copy, so later changes to the caller's map are not seen here, and returns this
        // for chaining. A null map throws NullPointerException.
        this.filters = new HashMap<>(filters);
        return this;
    }
}
