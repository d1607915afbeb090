/*
 * Handles long presses on the groups list. For a valid row whose privileges pass the flag check,
 * it shows a one-item "Exit" menu, and that choice leads through ExitClickListener and
 * ExitConfirmListener to GroupsFragment.exitGroup2.
 */
package com.rennotia.practiceunite.fragments;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.rennotia.practiceunite.model.GroupsViewModel;
import com.rennotia.practiceunite.model.PhysicianGroup;

class GroupLongClickListener implements AdapterView.OnItemLongClickListener {
    final GroupsFragment fragment;

    GroupLongClickListener(GroupsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Guards against a missing adapter or a position past the end; such presses still return
        // true.
        if (fragment.adapter != null && fragment.adapter.getCount() > 0 && position < fragment.adapter.getCount()) {
            GroupsViewModel physicianGroup = fragment.adapter.getItem(position);
            // A null item returns false, leaving the long press unhandled.
            if (physicianGroup == null) return false;
            // Only groups whose privileges pass hasAllFlags with mask 1 get the menu; other
            // presses are consumed with no effect.
            if (PhysicianGroup.hasAllFlags(physicianGroup.getPrivs(), 1)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(fragment.getActivity(), android.R.layout.simple_list_item_1);
                adapter.add("Exit");
                builder.setAdapter(adapter, new ExitClickListener(this, physicianGroup));
                builder.show();
            }
        }
        return true;
    }
}
