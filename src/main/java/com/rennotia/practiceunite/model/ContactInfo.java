/*
 * Plain holder for contact details; every field starts null except note, which starts as an empty
 * string.
 */
package com.rennotia.practiceunite.model;

public class ContactInfo {
    public String phone;
    public String email;
    public String fax;
    public String website;
    public String note = "";
    public String name;
    public String category;
    public String timeRange;
    public String agencyName;
    public String locationName;
}
