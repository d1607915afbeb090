package com.rennotia.practiceunite.loader;

import android.content.Context;
import android.database.Cursor;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.model.Room;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import androidx.loader.content.CursorLoader;

/**
 * Cursor loader listing rooms from the local database, optionally narrowed to names starting
 * with a prefix and sorted ascending by a given column.
 */
public class PhysicianSearchLoader extends CursorLoader {

    String prefix = "";
    String sortColumn = "name";

    public PhysicianSearchLoader(Context context) {
        super(context);
    }

    public PhysicianSearchLoader(Context context, String prefix, String sortColumn) {
        super(context);
        this.prefix = prefix;
        this.sortColumn = sortColumn;
    }

    // Called on a worker thread to perform the actual load
    @Override
    public Cursor loadInBackground() {
        Cursor cursor = null;
        try {
            Dao<Room, Integer> dao = App.getDatabaseHelper().getRoomDao();
            QueryBuilder<Room, Integer> queryBuilder = dao.queryBuilder();
            // A null or empty prefix adds no filter, so every room is returned.
            if(prefix != null && prefix.length() != 0) {
                // Prefix match only: "Sm" becomes "Sm%", which matches "Smith" but not "Osmond".
                queryBuilder.where().like("name", prefix + "%");
            }
            queryBuilder.orderBy(sortColumn, true);
            AndroidDatabaseResults results = (AndroidDatabaseResults) App.getDatabaseHelper().getRoomDao().iterator
                    (queryBuilder.prepare()).getRawResults();
            cursor = results.getRawCursor();
        } catch (Exception e) {
            // Any failure leaves the cursor null, so callers must handle a null result.
            e.printStackTrace();
        }
        // Return the cursor
        return cursor;
    }
}
