/*
 * Join entity linking one Physician to one AgencyLocation, with a flag that marks the primary
 * location; it is filled only through its setters.
 */
package com.rennotia.practiceunite.model;

import com.j256.ormlite.field.DatabaseField;

public class PhysicianAgencyLocation extends JsonModelBinder {

    @DatabaseField(columnName="id", generatedId=true)
    private int mId ;

    /**
     * uniqueCombo on both foreign columns allows at most one row for each physician and location
     * pair.
     */
    @DatabaseField(columnName="physician_id", uniqueCombo=true,  foreign=true, index=true)
    private Physician mPhysician;

    /**
     * Only this side auto-refreshes, so a loaded row has a full AgencyLocation but a Physician
     * with just its id.
     */
    @DatabaseField(columnName="agency_location_id", uniqueCombo=true, foreign=true, foreignAutoRefresh=true, index=true)
    private AgencyLocation mAgencyLocation;

    @DatabaseField(columnName="primary_location")
    private boolean mPrimaryLocation;

    public PhysicianAgencyLocation() {}

    public void setAgencyLocation(AgencyLocation agencyLocation) {
        mAgencyLocation = agencyLocation;
    }

    public void setPhysician(Physician physician) {
        mPhysician = physician;
    }

    public void setPrimaryLocation(boolean primaryLocation) {
        mPrimaryLocation = primaryLocation;
    }

}
