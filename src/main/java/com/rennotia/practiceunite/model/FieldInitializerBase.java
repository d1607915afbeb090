/*
 * Lets a subclass fill its own fields by name through reflection, pairing each name with the text
 * value at the same index.
 */
package com.rennotia.practiceunite.model;

import java.lang.reflect.Field;

public abstract class FieldInitializerBase {
    /**
     * Runs inside the base constructor, so subclass field initializers run afterwards and
     * overwrite matching values.
     */
    public FieldInitializerBase(String[] fields, String[] values) {
        init(fields, values);
    }

    /**
     * Initialize members by their names
     */
    protected void init(String[] fields, String[] values) {
        Class clazz = getClass();

        for (int i = 0; i < fields.length; i++) {
            try {
                // Only fields declared on the runtime class are found; an int field gets the
                // parsed number, others the raw string, and a failing entry is skipped.
                Field field = clazz.getDeclaredField(fields[i]);

                if (field.getType().isAssignableFrom(int.class)) {
                    field.setInt(this, Integer.parseInt(values[i]));
                } else {
                    field.set(this, values[i]);
                }
            } catch (Exception exception) {
                // ignore errors
            }
        }
    }
}
