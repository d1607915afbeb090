package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The server's state, in memory, seeded from data.json. Every top-level array of data.json is a
 * table of JSON objects keyed by "id" (users are keyed by "physician_id"); handlers read and change
 * them in place, so what the app sends shows up in the next answer. All access goes through the
 * server's single lock (Server.dispatch), so nothing here is synchronised on its own.
 */
final class Store {

    private final JsonObject data;
    /** Signed-in users: physician id to the X-UDID of the device that signed in. */
    private final Map<Integer, String> sessions = new HashMap<>();

    Store(File dataFile) throws IOException {
        try (Reader in = new InputStreamReader(Files.newInputStream(dataFile.toPath()), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    /** "yyyy-MM-dd HH:mm:ss" in UTC, the form every date of the app's models is parsed from. */
    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** The named top-level array of data.json, created empty when the file has none. */
    JsonArray table(String name) {
        JsonElement t = data.get(name);
        if (t == null || !t.isJsonArray()) {
            t = new JsonArray();
            data.add(name, t);
        }
        return t.getAsJsonArray();
    }

    List<JsonObject> rows(String table) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : table(table)) out.add(e.getAsJsonObject());
        return out;
    }

    JsonObject byId(String table, int id) {
        return byKey(table, "id", id);
    }

    JsonObject byKey(String table, String key, int value) {
        for (JsonObject row : rows(table)) {
            if (intOf(row, key, Integer.MIN_VALUE) == value) return row;
        }
        return null;
    }

    /** Rows of an organisation's table; a row without hospital_id belongs to every organisation. */
    List<JsonObject> forOrganisation(String table, int orgId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : rows(table)) {
            if (intOf(row, "hospital_id", orgId) == orgId) out.add(row);
        }
        return out;
    }

    /** Adds a row with the next free id (unless it has one) and stamps created_at/updated_at. */
    JsonObject insert(String table, JsonObject row) {
        if (!row.has("id")) {
            int max = 0;
            for (JsonObject r : rows(table)) max = Math.max(max, intOf(r, "id", 0));
            row.addProperty("id", max + 1);
        }
        String now = now();
        if (!row.has("created_at")) row.addProperty("created_at", now);
        row.addProperty("updated_at", now);
        table(table).add(row);
        return row;
    }

    // ---- users and sessions -----------------------------------------------------------------

    JsonObject userByAccessCode(String code) {
        if (code == null || code.trim().isEmpty()) return null;
        for (JsonObject u : rows("users")) {
            if (code.trim().equalsIgnoreCase(stringOf(u, "access_code"))) return u;
        }
        return null;
    }

    JsonObject userByUsername(String username) {
        if (username == null) return null;
        for (JsonObject u : rows("users")) {
            if (username.trim().equalsIgnoreCase(stringOf(u, "username"))) return u;
        }
        return null;
    }

    JsonObject userByEmail(String email) {
        if (email == null) return null;
        for (JsonObject u : rows("users")) {
            if (email.trim().equalsIgnoreCase(stringOf(u, "email"))) return u;
        }
        return null;
    }

    JsonObject userById(int physicianId) {
        return byKey("users", "physician_id", physicianId);
    }

    JsonObject physicianOf(JsonObject user) {
        return byId("physicians", intOf(user, "physician_id", 0));
    }

    JsonObject organisationOf(JsonObject user) {
        JsonObject physician = physicianOf(user);
        return physician == null ? null : byId("organisations", intOf(physician, "hospital_id", 0));
    }

    void openSession(JsonObject user, String deviceId) {
        sessions.put(intOf(user, "physician_id", 0), deviceId);
    }

    boolean hasSession(JsonObject user) {
        return sessions.containsKey(intOf(user, "physician_id", 0));
    }

    void endSession(JsonObject user) {
        sessions.remove(intOf(user, "physician_id", 0));
    }

    /** Ends every session opened from the device; returns how many there were. */
    int endSessionsOfDevice(String deviceId) {
        int n = 0;
        for (Integer id : new ArrayList<>(sessions.keySet())) {
            if (sessions.get(id).equals(deviceId)) {
                sessions.remove(id);
                n++;
            }
        }
        return n;
    }

    // ---- small JSON helpers -----------------------------------------------------------------

    /** A JSON true, or "1" / 1, as the app sends flags. */
    static boolean boolOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return false;
        try {
            return e.getAsBoolean() || "1".equals(e.getAsString());
        } catch (RuntimeException ex) {
            return false;
        }
    }

    static int intOf(JsonObject o, String key, int fallback) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return fallback;
        try {
            return e.getAsInt();
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    static String stringOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean contains(JsonElement array, int id) {
        if (array == null || !array.isJsonArray()) return false;
        for (JsonElement e : array.getAsJsonArray()) {
            try {
                if (e.getAsInt() == id) return true;
            } catch (RuntimeException ignored) {
            }
        }
        return false;
    }

    /**
     * A copy of the row for the app: keys starting with "_" are the server's own bookkeeping
     * (per-user state such as "_rsvps") and are left out.
     */
    static JsonObject publicCopy(JsonObject row) {
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> e : row.entrySet()) {
            if (!e.getKey().startsWith("_")) copy.add(e.getKey(), e.getValue().deepCopy());
        }
        return copy;
    }
}
