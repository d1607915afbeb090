/*
 * Turns the "Exit" choice in a group's long-press menu into a confirmation prompt, whose OK button
 * ExitConfirmListener handles using this listener's fragment and group.
 */
package com.rennotia.practiceunite.fragments;

import android.content.DialogInterface;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.model.GroupsViewModel;

class ExitClickListener implements DialogInterface.OnClickListener {
    final GroupLongClickListener parent;
    final GroupsViewModel group;

    ExitClickListener(GroupLongClickListener parent, GroupsViewModel group) {
        this.parent = parent;
        this.group = group;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The tapped index is ignored because the menu built by GroupLongClickListener holds only
        // the "Exit" entry.
        App.showPositiveDialog(parent.fragment.getActivity(), "Are you sure?", parent.fragment.getString(R.string.muc_exit_alert_text), "OK", "Cancel", new ExitConfirmListener(this));
    }
}
