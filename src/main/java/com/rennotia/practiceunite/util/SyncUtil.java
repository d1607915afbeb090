/*
 * Reads the last synced id for a table from the cached sync_tables JSON.
 */
package com.rennotia.practiceunite.util;

import com.rennotia.practiceunite.misc.App;

import org.json.JSONObject;

public class SyncUtil {

    /**
     * Returns the number after the last ^: "a^b^42" gives 42, and a string with no ^ is parsed
     * whole. A non-numeric last part throws NumberFormatException.
     */
    public static int parseLastId(String syncType) {
        String[] parts = syncType.split("\\^");
        if (parts.length == 0) {
            return 0;
        }
        return Integer.valueOf(parts[parts.length - 1]);
    }

    // read the cached sync tables and check that the last Physician id is positive
    public static boolean hasPhysicianSync() {
        // Any exception here counts as not synced, including a missing pref, bad JSON, no
        // Physician key or a non-numeric id.
        try {
            String tabledata = App.getStringPref("sync_tables", "", App.getAppContext());
            JSONObject obj = new JSONObject(tabledata);
            String lastSynced = obj.getString("Physician");
            if (lastSynced == null || parseLastId(lastSynced) <= 0) return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
