/*
 * Reads every saved physician group from the local database on a worker thread, with its member
 * count and a readable member list, sorted by name ignoring case. Each raw row becomes a
 * GroupsViewModel built from the column names and values.
 */
package com.rennotia.practiceunite.loader;

import android.content.Context;

import com.rennotia.practiceunite.loader2.ResultLoader;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.model.GroupsViewModel;
import com.rennotia.practiceunite.orm.DatabaseHelper;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GroupsLoader extends ResultLoader<List<GroupsViewModel>> {
    private boolean showArchived = false;

    public GroupsLoader(Context context) {
        super(context);
    }

    public GroupsLoader(Context context, boolean showArchived) {
        super(context);
        this.showArchived = showArchived;
    }

    // Called on a worker thread to perform the actual load
    @Override
    public List<GroupsViewModel> loadInBackground() {
        DatabaseHelper databaseHelper = App.getDatabaseHelper();
        // Stays the empty list that callers receive when the query throws.
        List<GroupsViewModel> result = new ArrayList<>();
        try{
            // The LEFT JOINs keep groups that have no members; these come back with count 0 and
            // members as an empty string, and GROUP_CONCAT's comma separator is widened to a comma
            // followed by a space.
            String queryStr = "SELECT pg._id as id, pg.name, pg.created_at, pg.saved, pg.muted, pg.privs," +
                    " count(DISTINCT ppg1.physician_id) as count," +
                    " IFNULL(REPLACE(GROUP_CONCAT(DISTINCT (p.first_name||' '||p.last_name)), ',',', '), '') as members" +
                    " FROM physiciangroup pg" +
                    " LEFT JOIN physicianphysiciangroup ppg1 ON ppg1.physicianGroup_id = pg._id" +
                    " LEFT JOIN physician p on ppg1.physician_id = p._id  WHERE pg.saved = 1" +
                    " GROUP BY pg._id ORDER BY pg.name COLLATE NOCASE";

            GenericRawResults<GroupsViewModel> rawResult = databaseHelper.getPhysicianGroupDao().queryRaw(queryStr,
                    new RawRowMapper<GroupsViewModel>() {

                        public GroupsViewModel mapRow(String[] columnNames, String[] resultColumns)
                                throws SQLException {
                            return new GroupsViewModel(columnNames, resultColumns);
                        }
                    });
            result = rawResult.getResults();

        }catch (SQLException ex){
            ex.printStackTrace();
        }
        return result;
    }

}
