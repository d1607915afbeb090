/*
 * Wraps a fixed physician with a selected flag that can change after construction.
 */
package com.rennotia.practiceunite.views;

import com.rennotia.practiceunite.model.Physician;

public class PhysicianSelection {
    /**
     * Set once in the constructor; only the flag changes afterwards.
     */
    private final Physician physician;
    private boolean selected = false;

    public PhysicianSelection(Physician p, boolean selected) {
        physician = p;
        this.selected = selected;
    }

    public Physician getPhysician() {
        return physician;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
