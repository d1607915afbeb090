package com.rennotia.practiceunite.model;

public class ContactInfo {
    public String phone;
    public String email;
    public String fax;
    public String website;
    public String note = "";
}
