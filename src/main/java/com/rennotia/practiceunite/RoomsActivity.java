/*
 * Lists hospital rooms from the local database and lets staff change a room's bed status and
 * comments. Two loaders share this activity's callbacks: id 5 is a PhysicianSearchLoader built
 * from the current floor filter and sort order, and id 4 is a FloorLoader that gathers floor
 * labels for a picker and is destroyed after each result. Saving a status posts it to the server,
 * writes the room locally once the server replies with a body, then restarts loader 5. A
 * "syncCompleted" broadcast, registered only while the screen is resumed, cancels the wait dialog
 * and reloads the list.
 */
package com.rennotia.practiceunite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennotia.practiceunite.adapter.RoomCursorAdapter;
import com.rennotia.practiceunite.loader.PhysicianSearchLoader;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.model.Room;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RoomsActivity extends PracticeUniteActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    ListView roomList;
    StatusSelectAdapter statusAdapter;

    RoomCursorAdapter roomsAdapter;
    /**
     * Static, so every instance shares it; it is set in onCreate.
     */
    static Dao<Room, Integer> roomDao = null;

    /**
     * Holds the latest wait dialog, from either the sync menu item or updateRoom; opening a new
     * one replaces the reference, so later callbacks cancel only the newest.
     */
    private ProgressDialog waitDialog;

    /**
     * An empty string means no floor filter. The value goes to loader 5 and also decides whether
     * the fast-scroll index is shown.
     */
    private String floorToFilter = "";
    /**
     * Column the room list is ordered by; the menu sets it to either name or bed_status.
     */
    private String sortBy = "name";
    FloorLoader floorLoader;

    /**
     * Legend adapter for the info menu: each row shows a status icon and label, reusing
     * convertView when the list recycles a row.
     */
    private class BedStatusAdapter extends ArrayAdapter<RoomCursorAdapter.RoomStatus> {
        public BedStatusAdapter(Context context, int resource, List<RoomCursorAdapter.RoomStatus> objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View bedStatusRow = convertView;
            if (bedStatusRow == null) {
                bedStatusRow = getLayoutInflater().inflate(R.layout.bed_status_item, parent, false);
            }
            ImageView statusImageView = (ImageView) bedStatusRow.findViewById(R.id.statusImage);
            TextView statusLabelTextView = (TextView) bedStatusRow.findViewById(R.id.statusText);
            RoomCursorAdapter.RoomStatus status = getItem(position);
            statusLabelTextView.setText(status.label);
            statusImageView.setImageResource(status.iconRes);
            return bedStatusRow;
        }
    }

    /**
     * Closes whichever dialog is held in waitDialog: the sync dialog from the menu or the
     * one left by updateRoom. Then it re-reads rooms from the local database.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (waitDialog != null) {
                waitDialog.cancel();
            }
            reloadRooms();
        }
    };

    /**
     * Restarts rather than initializes loader 5 so the new sort and floor arguments take effect;
     * restartLoader drops the earlier loader along with its old bundle.
     */
    private void reloadRooms() {
        Bundle b = new Bundle();
        b.putString("sort_by", sortBy);
        b.putString("floor_to_filter", floorToFilter);
        getSupportLoaderManager().restartLoader(5, b, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rooms);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        try {
            roomDao = getDatabaseHelper().getRoomDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("syncCompleted"));
    }

    /**
     * The edited room is sent to the server before anything is stored, and the local row is
     * written only when the reply has a body. A null comment is sent as an empty string.
     * App.toggleOrientation is paired with App.unlockOrientation in both callbacks, and neither
     * callback reaches the unlock once the activity is finishing.
     */
    private void updateRoom(Room room) {
        waitDialog = ProgressDialog.show(this, "", "Please wait.", true);
        HashMap<String, String> params = new HashMap<>();
        params.put("bed_status", room.bed_status);
        params.put("comments", room.comments != null ? room.comments : "");

        App.toggleOrientation(this);
        ApiClient api = RetrofitFactory.createApi(ApiClient.class);
        Call<ResponseBody> call = api.roomStatus(room.id, params, ServerApi.addCommonParams(null));
        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(RoomsActivity.this, "Problem updating room", Toast.LENGTH_SHORT).show();

                // Once finishing, the failure path shows only the toast and skips the reload, the
                // dialog and the orientation release.
                if (isFinishing()) {
                    return;
                }
                reloadRooms();
                if (waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.cancel();
                }
                App.unlockOrientation(RoomsActivity.this);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (isFinishing()) {
                    return;
                }

                if (waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.cancel();
                }

                // With no body, the Room object keeps its edited status in memory but the local
                // row is unchanged and the list is not reloaded.
                if (response.body() != null) {
                    try {
                        getDatabaseHelper().getRoomDao().update(room);
                    } catch (SQLException e) {
                        Toast.makeText(RoomsActivity.this, "Problem updating room", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    reloadRooms();
                }
                App.unlockOrientation(RoomsActivity.this);
            }

        });

    }

    /**
     * Choosing a floor or "All Floors" first reloads from the local database with the new filter,
     * then starts a sync so server data follows through the broadcast.
     */
    private void showFloorPicker(final String[] floors) {
        AlertDialog.Builder floorsDialogBuilder = new AlertDialog.Builder(this);
        if (floors == null) {
            return;
        }
        floorsDialogBuilder.setItems(floors, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                floorToFilter = floors[which];
                reloadRooms();
                App.startSyncService(RoomsActivity.this);
            }
        });
        floorsDialogBuilder.setNeutralButton("All Floors", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                floorToFilter = "";
                reloadRooms();
                App.startSyncService(RoomsActivity.this);
                dialog.dismiss();
            }
        });
        AlertDialog floorsDialog = floorsDialogBuilder.create();
        ListView avlist = floorsDialog.getListView();
        // Keeps the scrollbar from fading so a long floor list reads as scrollable.
        avlist.setScrollbarFadingEnabled(false);
        floorsDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_floors:
                // forceLoad starts FloorLoader because it defines no start-loading logic of its
                // own; the result arrives in onLoadFinished under id 4.
                getSupportLoaderManager().restartLoader(4, null, this).forceLoad();
                break;
            case R.id.menu_info: {
                AlertDialog.Builder statusFilterBuilder = new AlertDialog.Builder(this);
                // The legend lists every value of RoomCursorAdapter.statuses in the map's
                // iteration order; the null listener leaves the rows without a click action.
                ArrayList<RoomCursorAdapter.RoomStatus> statusList = new ArrayList<RoomCursorAdapter.RoomStatus>(RoomCursorAdapter.statuses.values());
                BedStatusAdapter bedStatusAdapter = new BedStatusAdapter(this, R.layout.bed_status_item, statusList);

                statusFilterBuilder.setAdapter(bedStatusAdapter, null);
                statusFilterBuilder.show();
                break;
            }
            case R.id.menu_sync:
                // The syncCompleted receiver cancels this dialog.
                waitDialog = ProgressDialog.show(this, "", "Syncing. Please wait.");
                App.startSyncService(this);
                break;
            case R.id.sortByName:
                sortBy = "name";
                item.setChecked(true);
                reloadRooms();
                break;
            case R.id.sortByStatus:
                sortBy = "bed_status";
                item.setChecked(true);
                reloadRooms();
                break;
            default:
                break;
        }
        // Returns true for every item, including ids the switch ignores, so the superclass handler
        // is never reached.
        return true;
    }

    /**
     * Edits the adapter's Room object in place: tapping a status sets bed_status right away, and
     * the comment is copied only on Save. Dismiss sends nothing but leaves the tapped status on
     * the in-memory object.
     */
    public void showStatusDialog(final int position) {
        final Room room = roomsAdapter.getRoom(position);

        // Statuses are matched by position: the key list and the value list come from the same
        // map, so index i in both refers to one status. For example, keys [A, B] with bed_status B
        // give 1, and an unknown status gives -1, so no radio is checked.
        int selectedPosition = new ArrayList<String>(RoomCursorAdapter.statuses.keySet()).indexOf(room.bed_status);
        statusAdapter = new StatusSelectAdapter(this, new ArrayList<>(RoomCursorAdapter.statuses.values()), selectedPosition);

        LayoutInflater inflater = this.getLayoutInflater();
        final View statusDialogView = inflater.inflate(R.layout.room_status_select, null);
        ListView statusList = (ListView) statusDialogView.findViewById(R.id.room_statuses);
        statusList.setAdapter(statusAdapter);

        AlertDialog.Builder statusDialogBuilder = new AlertDialog.Builder(this);
        statusDialogBuilder.setView(statusDialogView);
        statusDialogBuilder.setTitle(room.name);

        final EditText commentsInput = (EditText) statusDialogView.findViewById(R.id.room_comments);
        if (room.comments != null && room.comments.length() > 0) {
            commentsInput.setText(room.comments);
        }

        statusList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    List<String> keys = new ArrayList<>(RoomCursorAdapter.statuses.keySet());
                    room.bed_status = keys.get(position);
                    statusAdapter.selectedIndex = position;
                    statusAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        statusDialogBuilder.setNegativeButton("Dismiss", null);
        statusDialogBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                room.comments = commentsInput.getText().toString();
                updateRoom(room);
            }
        });
        AlertDialog statusDialog = statusDialogBuilder.create();
        statusDialog.show();
    }

    private class StatusSelectAdapter extends ArrayAdapter<RoomCursorAdapter.RoomStatus> {
        /**
         * Position of the checked radio button; -1 means none.
         */
        int selectedIndex = -1;

        public StatusSelectAdapter(Context context, List<RoomCursorAdapter.RoomStatus> objects, int selectedIndex) {
            super(context, R.layout.rooms_popup_row, objects);
            this.selectedIndex = selectedIndex;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.rooms_popup_row, parent, false);
            }
            RadioButton radioButton = (RadioButton) row.findViewById(R.id.radioButton);
            TextView statusLabel = (TextView) row.findViewById(R.id.textView);
            RoomCursorAdapter.RoomStatus status = getItem(position);
            statusLabel.setText(status.label);
            // Both branches set the checked state because a recycled row would otherwise keep the
            // previous row's state.
            if (selectedIndex >= 0 && selectedIndex == position) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }
            return row;
        }
    }

    /**
     * initLoader with null arguments makes loader 5 use PhysicianSearchLoader's no-filter
     * constructor; later reloads pass the sort and filter.
     */
    public void setupList() {
        roomList.setFastScrollEnabled(true);
        roomList.setFastScrollAlwaysVisible(true);
        getSupportLoaderManager().initLoader(5, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Id 4 builds a fresh FloorLoader and keeps it in a field so onLoadFinished can read
        // floorLabels, since its cursor result is always null.
        if (id == 4) {
            floorLoader = new FloorLoader(this);
            return floorLoader;
        } else {
            if (args != null) {
                String floorFilter = args.getString("floor_to_filter");
                String sort = args.getString("sort_by");

                return new PhysicianSearchLoader(this, floorFilter, sort);
            } else {
                return new PhysicianSearchLoader(this);
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int loaderId = loader.getId();

        // The floor loader hands back its labels through a field, not the cursor; destroying it
        // after each result lets the next menu tap start a new load.
        if (loaderId == 4) {
            if (floorLoader != null && floorLoader.floorLabels != null) {
                showFloorPicker(floorLoader.floorLabels);
            }
            getSupportLoaderManager().destroyLoader(4);
            return;
        }

        // The first cursor creates the adapter and attaches it to the list; later cursors are
        // swapped into the same adapter.
        if (roomsAdapter == null) {
            roomsAdapter = new RoomCursorAdapter(this, cursor);
            roomList.setAdapter(roomsAdapter);
        } else {
            roomsAdapter.swapCursor(cursor);
        }

        // Fast scroll and its section index are kept only for the unfiltered list; a floor filter
        // turns both off.
        if (floorToFilter != null) {
            if (floorToFilter.length() == 0) {
                roomsAdapter.updateIndex(cursor, sortBy);
                roomList.setFastScrollEnabled(true);
                roomList.setFastScrollAlwaysVisible(true);
            } else {
                roomList.setFastScrollEnabled(false);
                roomList.setFastScrollAlwaysVisible(false);
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Loader 4 never gives a cursor to the adapter, so only the room loader's reset clears it.
        if (loader.getId() != 4) {
            roomsAdapter.swapCursor(null);
        }

        if (floorLoader != null) {
            floorLoader.floorLabels = null;
        }
    }

    // Collects the sorted, distinct three-letter prefixes of room names as floor labels.
    public static class FloorLoader extends AsyncTaskLoader<Cursor> {
        String floorLabels[];

        public FloorLoader(Context context) {
            super(context);
        }

        /**
         * Reads all rooms ordered by name through ORMLite's raw Android cursor. Names longer than
         * three characters are cut to their first three, then upper-cased, so "icu-12" and "ICU 3"
         * both give "ICU", while a two-letter name stays whole. Always returns null; if anything
         * throws, floorLabels keeps its previous value.
         */
        @Override
        public Cursor loadInBackground() {

            try {
                QueryBuilder<Room, Integer> qb = App.getDatabaseHelper().getRoomDao().queryBuilder();
                qb.orderBy("name", true);

                Cursor cursor = ((AndroidDatabaseResults) App.getDatabaseHelper().getRoomDao().iterator(qb.prepare()).getRawResults()).getRawCursor();
                try {
                cursor.moveToFirst();

                Map<String, Integer> map = new LinkedHashMap<>(); // maintains order

                while (!cursor.isAfterLast()) {
                    String label = cursor.getString(cursor.getColumnIndex("name"));
                    if (label.length() > 3) {
                        label = label.substring(0, 3);
                    }
                    label = label.toUpperCase(Locale.US);

                    // The map key keeps each prefix once, however many rooms share it.
                    if (!map.containsKey(label)) {
                        map.put(label, cursor.getPosition());
                    }
                    cursor.moveToNext();
                }
                Set<String> keys = map.keySet();
                ArrayList<String> keyList = new ArrayList<String>(keys);
                // Sorted again because the database ordered the original mixed-case names, which
                // need not match the order of the upper-cased prefixes.
                Collections.sort(keyList);
                floorLabels = new String[keyList.size()];
                floorLabels = keyList.toArray(floorLabels);
                } finally {
                    // Closed in finally so the cursor is released even when reading a row throws.
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }


}
