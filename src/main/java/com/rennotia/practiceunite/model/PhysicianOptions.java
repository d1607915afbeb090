/*
 * Holds the choice lists for physician profiles; degrees starts with five fixed abbreviations,
 * while specialties and insurance plans start empty for the caller to fill.
 */
package com.rennotia.practiceunite.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PhysicianOptions implements Serializable {
    public List<String> degrees;
    public List<String> specialties;
    public List<InsurancePlan> insurancePlans;

    public PhysicianOptions() {
        degrees = new ArrayList<>();
        degrees.add("MD"); degrees.add("DDS");
        degrees.add("DPM"); degrees.add("DMD");
        degrees.add("DO");

        specialties = new ArrayList<>();
        insurancePlans = new ArrayList<>();
    }
}
