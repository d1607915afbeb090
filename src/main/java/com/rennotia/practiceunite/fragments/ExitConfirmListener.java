/*
 * Runs the group exit once the user confirms, reaching the fragment and group through the
 * ExitClickListener that opened the prompt.
 */
package com.rennotia.practiceunite.fragments;

import android.content.DialogInterface;

import com.rennotia.practiceunite.misc.App;

class ExitConfirmListener extends App.PositiveClickListener {
    final ExitClickListener parent;

    ExitConfirmListener(ExitClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Parses the string group id here; a non-numeric id throws.
        parent.parent.fragment.exitGroup2(Integer.valueOf(parent.group.id));
    }
}
