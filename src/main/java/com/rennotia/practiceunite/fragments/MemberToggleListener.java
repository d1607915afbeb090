/*
 * Toggles a picked physician's id in the shared selection list and refreshes the search dialog
 * with the result.
 */
package com.rennotia.practiceunite.fragments;

import com.rennotia.practiceunite.model.Physician;

class MemberToggleListener implements Physician.Listener {
    final PhysicianSelectListener parent;

    MemberToggleListener(PhysicianSelectListener parent) {
        this.parent = parent;
    }

    @Override
    public void onPhysicianPicked(Physician physician) {
        if (parent.physicianIds.contains(physician.id)) {
            // Passing an Integer object makes remove delete the matching element instead of
            // treating the id as an index.
            parent.physicianIds.remove(Integer.valueOf(physician.id));
        } else {
            parent.physicianIds.add(Integer.valueOf(physician.id));
        }
        parent.fragment.selectionDialog.updateSelectedIds(parent.physicianIds);
    }

    @Override
    public void onDeclined(Physician physician) {

    }
}
