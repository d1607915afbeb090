/*
 * Passes each physician chosen in the search dialog to pickPhysician, with a MemberToggleListener
 * that toggles its id in the shared list.
 */
package com.rennotia.practiceunite.fragments;

import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.views.PhysicianSearchDialog;

import java.util.List;

class PhysicianSelectListener implements PhysicianSearchDialog.PhysicianListener {
    final GroupsFragment fragment;
    /**
     * The fragment's own list instance, read again when the group is saved.
     */
    final List physicianIds;

    PhysicianSelectListener(GroupsFragment fragment, List physicianIds) {
        this.fragment = fragment;
        this.physicianIds = physicianIds;
    }

    @Override
    public void onPhysicianSelected(Physician physician) {
        physician.pickPhysician(fragment.getActivity(), new MemberToggleListener(this));
    }
}
