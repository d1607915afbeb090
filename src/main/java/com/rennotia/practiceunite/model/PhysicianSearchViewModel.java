/*
 * Search result row of string fields, built by passing two string arrays unchanged to
 * FieldInitializerBase; toString shows the id and the name as last, first.
 */
package com.rennotia.practiceunite.model;

public class PhysicianSearchViewModel extends FieldInitializerBase {

    protected String _id;
    protected String last_name;
    protected String first_name;
    protected String mood;
    protected String agency;
    protected String department;
    protected String specialty;

    public PhysicianSearchViewModel(String[] strings, String[] strings2) {
        super(strings, strings2);
    }


    @Override
    public String toString() {
        return "_id " + _id + " name: " + last_name + ", " + first_name;
    }
}
