/*
 * Copies values from a JSON object into same-named fields of the calling subclass through
 * reflection, choosing the JSON getter from each field's declared type.
 */
package com.rennotia.practiceunite.model;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Fills the declared fields of this class from the matching keys of a JSON object
 */
public class JsonModelBinder {
    public void populateFrom(JSONObject json) {
        Iterator<String> iter = json.keys();
        // getClass gives the runtime subclass, and getDeclaredField searches only that class, not
        // its superclasses.
        Class clazz = getClass();

        while (iter.hasNext()) {
            String fieldName = iter.next();
            try {
                // Keys with no matching field, values of the wrong type and unparsable dates all
                // throw and are skipped, so one bad key does not stop the rest.
                Field field = clazz.getDeclaredField(fieldName);

                // isAssignableFrom on a primitive class is true only for that exact primitive, so
                // boxed Integer, Boolean or Float fields match no branch and are left alone.
                if (field.getType().isAssignableFrom(int.class)) {
                    // A JSON null leaves the field at its current value.
                    if (!json.isNull(fieldName))
                        field.setInt(this, json.getInt(fieldName));
                } else if (field.getType().isAssignableFrom(boolean.class)) {
                    if (!json.isNull(fieldName))
                        field.setBoolean(this, json.getBoolean(fieldName));
                } else if (field.getType().isAssignableFrom(String.class)) {
                    if (!json.isNull(fieldName))
                        field.set(this, json.getString(fieldName));
                } else if (field.getType().isAssignableFrom(float.class)) {
                    if (!json.isNull(fieldName))
                        field.setFloat(this, (float) json.getDouble(fieldName));
                } else if (field.getType().isAssignableFrom(Date.class)) {
                    if (!json.isNull(fieldName)) {
                        // Dates use a space rather than a T between date and time, and are read as
                        // UTC.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        field.set(this, sdf.parse(json.getString(fieldName)));
                    }
                }
            } catch (Exception exception) {
                // ignore errors
            }
        }
    }
}
