/*
 * Receives the outcome of a pick started from the search dialog. On a pick it adds the physician
 * as a token and recipient, records the id in the shared selectedIds list and refreshes the
 * dialog. A decline only clears composing text.
 */
package com.rennotia.practiceunite;

import com.rennotia.practiceunite.model.Physician;

class PhysicianPickCallback implements Physician.Listener {

    final PhysicianSelectionListener selectionListener;

    PhysicianPickCallback(PhysicianSelectionListener p) {
        this.selectionListener = p;
    }

    @Override
    public void onPhysicianPicked(Physician p) {
        selectionListener.activity.physicianField.addObject(p);
        selectionListener.activity.selectedPhysicians.add(p);
        if (!selectionListener.selectedIds.contains(p.id)) {
            selectionListener.selectedIds.add(Integer.valueOf(p.id));
        }
        selectionListener.searchDialog.updateSelectedIds(selectionListener.selectedIds);
        selectionListener.activity.physicianField.clearComposingText();

    }

    @Override
    public void onDeclined(Physician p) {
        selectionListener.activity.physicianField.clearComposingText();
    }
}
