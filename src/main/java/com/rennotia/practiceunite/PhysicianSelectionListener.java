/*
 * Handles a physician chosen in the search dialog. An id already in selectedIds is toggled off and
 * the dialog refreshed; otherwise pickPhysician runs with a PhysicianPickCallback. Integer.valueOf
 * makes remove drop the matching value rather than the element at index p.id.
 */
package com.rennotia.practiceunite;

import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.views.PhysicianSearchDialog;

import java.util.List;

class PhysicianSelectionListener implements PhysicianSearchDialog.PhysicianListener{

    final PhysicianMessageActivity activity;
    final List selectedIds;
    final PhysicianSearchDialog searchDialog;

    PhysicianSelectionListener(PhysicianMessageActivity activity, List selectedIds, PhysicianSearchDialog dialog) {
        this.activity = activity;
        this.selectedIds = selectedIds;
        this.searchDialog = dialog;
    }

    @Override
    public void onPhysicianSelected(Physician p) {

        if(selectedIds.contains(p.id)){
            selectedIds.remove(Integer.valueOf(p.id));
            searchDialog.updateSelectedIds(selectedIds);
            activity.physicianField.clearComposingText();
            return;
        }

        p.pickPhysician(activity, new PhysicianPickCallback(this));
    }
}
