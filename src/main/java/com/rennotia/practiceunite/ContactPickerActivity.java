/*
 * Lets the user pick a contact or a group to message, using the extras listType, showAll and
 * launchFlags to choose which list fragment goes into fragment_container. A physician chosen from
 * the search dialog or the recent-contacts list is checked through Physician.pickPhysician; once
 * accepted, the activity finishes and opens MDContactActivity_ for that physician. A group pick
 * opens MessageLogActivity_ instead. launchFlags is handed on as launchFlags, forward message id
 * or filter id, depending on the target. The activity finishes itself whenever it is paused.
 */
package com.rennotia.practiceunite;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.rennotia.practiceunite.adapter.GroupsAdapter;
import com.rennotia.practiceunite.fragments.PatientsListFragment;
import com.rennotia.practiceunite.fragments.PhysiciansListFragment;
import com.rennotia.practiceunite.fragments.RecentMessagesFragment2;
import com.rennotia.practiceunite.loader.GroupsLoader;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.model.GroupsViewModel;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.views.PhysicianSearchDialog;

import org.androidannotations.annotations.Extra;

import java.sql.SQLException;
import java.util.List;

public class ContactPickerActivity extends PracticeUniteActivity implements Physician.Listener {

    /**
     * Passed as patientMode to the recents fragment and as the selectable setting of the physician
     * search dialog.
     */
    @Extra
    boolean showAll = false;
    /**
     * Zero makes onPhysicianPicked ignore picks; a non-zero value is passed to whichever screen
     * opens next.
     */
    @Extra
    int launchFlags = 0;

    ViewGroup fragmentContainer;

    /**
     * Chooses which fragment showListFragment installs.
     */
    @Extra
    ListType listType;


    @Override
    public void onPhysicianPicked(Physician physician) {
        if (physician == null) {
            return;
        }
        if (launchFlags != 0) {
            // The activity is finished before the next one starts. FLAG_ACTIVITY_PREVIOUS_IS_TOP
            // then keeps this closing activity from counting as the top activity when the new
            // intent is resolved.
            finish();

            MDContactActivity_.intent(ContactPickerActivity.this)
                    .physicianId(physician.id)
                    .launchFlags(launchFlags)
                    .flags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP)
                    .start();
        }
    }

    @Override
    public void onDeclined(Physician physician) {

    }

    public enum ListType {
        RECENTS, CONTACTS, GROUPS, PATIENTS
    }

    void showListFragment() {

        Fragment fragment = null;

        switch (listType) {
            case RECENTS:
                fragment = RecentMessagesFragment2.builder().patientMode(showAll).launchFlags(launchFlags).build();
                break;
            case CONTACTS:
                fragment = new RecentContactsFragment();
                break;
            case GROUPS:
                fragment =new GroupsFragment();
                break;
            case PATIENTS:
                // launchFlags goes in here as the forward message id rather than as launch flags.
                fragment =PatientsListFragment.newBuilder().listMode(11).withForwardMessageId(launchFlags).build();
                break;
        }

        // After recreation the fragment manager restores the fragment that was already in the
        // container, so adding again would stack a second copy over it.
        if (fragment != null && getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }

    }

    void showSecureTextPicker() {

        // SECURE_TEXT mode is used, and showAll decides whether results can be selected.
        PhysicianSearchDialog pickPhysicianDialog = new PhysicianSearchDialog.Builder(this)
                .setMode(PhysicianSearchDialog.SearchMode.SECURE_TEXT)
                .setSelectable(showAll)
                .build();

        pickPhysicianDialog.setPhysicianListener(new PhysicianSearchDialog.PhysicianListener() {
            @Override
            public void onPhysicianSelected(Physician physician) {
                // Verify user has permission to send a secureText to physician selected
                physician.pickPhysician(ContactPickerActivity.this, new Physician.Listener() {
                    @Override
                    public void onPhysicianPicked(Physician physician) {

                        // Unlike onPhysicianPicked, this path navigates even when launchFlags is
                        // zero.
                        finish();
                        MDContactActivity_.intent(ContactPickerActivity.this)
                                .physicianId(physician.id)
                                .launchFlags(launchFlags)
                                .flags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP)
                                .start();
                    }

                    @Override
                    public void onDeclined(Physician physician) {

                    }
                });
            }
        });
        pickPhysicianDialog.show();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Finishing on every pause means the picker never stays behind once another screen or the
        // home screen takes over.
        finish();
    }

    /**
     * Lists groups from GroupsLoader. Tapping a group closes the picker and opens its message log.
     */
    public static class GroupsFragment extends ListFragment {

        private GroupsAdapter adapter;

        @Override
        public void onListItemClick(ListView l, View v, final int position, long id) {

                // Returns early if the fragment is detached or the row has no item.
                if (getActivity() == null || adapter.getItem(position) == null) {
                    return;
                }

                getActivity().finish();

                MessageLogActivity_
                        .intent(getActivity())
                        .groupId(Integer.parseInt(((GroupsViewModel) adapter.getItem(position)).id))
                        .filterId(((ContactPickerActivity) getActivity()).launchFlags)
                        .flags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP)
                        .start();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // initLoader with id 0 reuses an existing loader of that id on the activity, so a
            // recreated view can get the last result without a fresh query.
            getActivity().getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<List<GroupsViewModel>>() {
                @Override
                public Loader<List<GroupsViewModel>> onCreateLoader(int id, Bundle args) {
                    return new GroupsLoader(getActivity(), true);
                }

                @Override
                public void onLoadFinished(Loader<List<GroupsViewModel>> loader, List<GroupsViewModel> data) {
                    // The first result creates the adapter. Later results replace the adapter's
                    // list in place and notify it, so the ListView keeps the same adapter.
                    if (adapter == null) {
                        adapter = new GroupsAdapter(getActivity(), android.R.layout.simple_list_item_2, data);
                        setListAdapter(adapter);
                    } else {
                        adapter.groups.clear();
                        adapter.groups.addAll(data);
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onLoaderReset(Loader<List<GroupsViewModel>> loader) {

                }
            });
        }

    }

    /**
     * Reuses the physicians list but reads the physician id from the cursor row and runs the pick
     * check before anything opens.
     */
    public static class RecentContactsFragment extends PhysiciansListFragment {

        @Override
        public void onListItemClick(ListView l, View v, final int position, long id) {
            try {
                Cursor c = ((CursorAdapter) l.getAdapter()).getCursor();
                // The cursor is shared with the adapter, so it is moved to the tapped row before
                // the _id column is read.
                c.moveToPosition(position);
                int physicianId = c.getInt(c.getColumnIndex("_id"));

                ContactPickerActivity fpa = ((ContactPickerActivity) getActivity());
                Physician physician = fpa.getDatabaseHelper().getPhysicianDao().queryForId(physicianId);
                if (physician != null) {
                    // The activity is both the context and the listener, so acceptance arrives in
                    // its onPhysicianPicked.
                    physician.pickPhysician(fpa, fpa);
                } else {
                    App.showErrorToast("Error, Please try again.", fpa);
                }
            } catch (SQLException e) {
                App.reportError("ForwardPickerActivity", e, "Error when clicked on recent contacts.");
            }

        }
    }
}
