package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The sync (POST api.php/user/sync), the user look-up it makes for ids it does not know
 * (POST api.php/user/getUsers) and the contacts list's next physicians (POST
 * if-v2/physicians/load_more). The answer has the keys misc/SyncerService.applySyncData reads, each
 * filled from the signed-in user's organisation and the user's own rows. Every sync is a full one:
 * last_synced_at leaves no row out (the app stores rows by id, so a row it already has is only
 * replaced), and rows the server has marked deleted carry deleted_at so the app drops them.
 * Physicians removed from the organisation carry deleted_at too: they are not sent, and the ones
 * removed since last_synced_at go in "leavers". A sync without an access code is the public
 * dashboard's (outside/DashboardActivityBase): it gets the organisation's public components.
 */
final class SyncApi {

    /** Physicians a load_more answer holds at most. */
    private static final int PHYSICIAN_PAGE = 50;

    private SyncApi() {
    }

    static void register(Router r) {
        r.post("/api.php/user/sync", SyncApi::sync);
        r.post("/api.php/user/getUsers", SyncApi::getUsers);
        r.post("/if-v2/physicians/load_more", SyncApi::loadMore);
    }

    /**
     * Form: root, include_phone_directory, last_synced_at, phone_directory_synced_at, sounds (JSON
     * object text), breadcrumb (JSON array text), tables, versionName, versionCode, handset,
     * osVersion, userListLogin. Query: v, mod, os, bld, u, h, appid.
     */
    static Response sync(Request req) throws ApiError {
        Store store = req.store;
        if (req.header("X-ACCESSCODE") == null) return publicDashboard(req);
        JsonObject user = store.userByAccessCode(req.header("X-ACCESSCODE"));
        // A sign-in from the app's stored users list (PIN checked on the device, no
        // check-access-code call) is flagged with userListLogin=1; it opens the session again.
        if (user != null && !store.hasSession(user) && "1".equals(req.param("userListLogin"))) {
            store.openSession(user, req.deviceId());
        }
        user = req.requireUser();
        int uid = Store.intOf(user, "physician_id", 0);
        JsonObject org = store.organisationOf(user);
        int orgId = Store.intOf(org, "id", 0);

        rememberClientState(user, req);

        JsonObject out = new JsonObject();
        out.add("insurance_plans", all(store, "insurance_plans"));
        out.add("hospital", hospital(org, req));

        JsonArray physicians = new JsonArray();
        JsonArray leavers = new JsonArray();
        String lastSynced = req.param("last_synced_at", "");
        for (JsonObject p : store.forOrganisation("physicians", orgId)) {
            String left = Store.stringOf(p, "deleted_at");
            if (left != null && left.compareTo(lastSynced) > 0) leavers.add(Store.intOf(p, "id", 0));
            if (left == null && Store.intOf(p, "id", 0) != uid) physicians.add(Store.publicCopy(p));
        }
        out.add("physicians", physicians);
        out.add("user", syncUser(store, user, uid));

        out.add("news", BulletinApi.forUser(store, "news", orgId, uid));
        out.add("questions", BulletinApi.forUser(store, "questions", orgId, uid));

        JsonArray pms = new JsonArray();
        for (JsonObject pm : store.rows("pms")) {
            if (canSeeMessage(store, pm, uid)) pms.add(Store.publicCopy(pm));
        }
        out.add("pms", pms);

        JsonArray consults = new JsonArray();
        for (JsonObject c : store.rows("consults")) {
            if (Store.intOf(c, "sender_id", 0) == uid || Store.intOf(c, "receiver_id", 0) == uid) {
                consults.add(Store.publicCopy(c));
            }
        }
        out.add("consults", consults);

        out.add("alerts", BulletinApi.forUser(store, "alerts", orgId, uid));
        out.add("procedures", ofOrganisation(store, "procedures", orgId));
        if ("1".equals(req.param("include_phone_directory"))) {
            out.add("contacts", ofOrganisation(store, "contacts", orgId));
        }

        JsonArray events = new JsonArray();
        for (JsonObject e : store.forOrganisation("events", orgId)) {
            JsonObject copy = BulletinApi.forUser(e, uid);
            JsonElement rsvps = e.get("_rsvps");
            if (rsvps != null && rsvps.isJsonObject() && rsvps.getAsJsonObject().has(String.valueOf(uid))) {
                copy.add("rsvp_status", rsvps.getAsJsonObject().get(String.valueOf(uid)));
            }
            events.add(copy);
        }
        out.add("events", events);

        // The app deletes every stored patient missing from this list, so it is always complete.
        JsonArray patients = new JsonArray();
        for (JsonObject p : store.forOrganisation("patients", orgId)) {
            if (Store.contains(p.get("physicians"), uid)) patients.add(Store.publicCopy(p));
        }
        out.add("patients", patients);

        out.add("on-call", ofOrganisation(store, "on_call_categories", orgId));
        out.add("beds", ofOrganisation(store, "beds", orgId));
        // The organisation's "pin" (ask for a new local password) only while the device has none:
        // until its first sync with the organisation.
        JsonObject settings = settings(org, user);
        if (lastSynced.compareTo(Store.stringOf(org, "created_at")) > 0) settings.remove("pin");
        out.add("settings", settings);
        JsonElement sounds = user.get("_sounds");
        out.add("sounds", sounds != null && sounds.isJsonObject() ? sounds.deepCopy() : new JsonObject());
        out.add("leavers", leavers);
        out.add("agency_locations", ofOrganisation(store, "agency_locations", orgId));
        JsonElement presenceTypes = org.get("presenceTypes");
        out.add("presenceTypes", presenceTypes != null ? presenceTypes.deepCopy() : new JsonArray());
        // Every physician is in this answer: load_more goes on after the last id.
        out.add("tables", physicianCursor(physicians, req.param("tables")));
        return Response.ok(out);
    }

    /**
     * Form {tables}: the sync's {"Physician": last physician id the device has}. Answers
     * {physicians: the organisation's next PHYSICIAN_PAGE by id, tables: the cursor after them}.
     */
    static Response loadMore(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        int after = AuthApi.parseInt(physicianCursor(new JsonArray(), req.param("tables")).get("Physician").getAsString());
        List<JsonObject> next = new ArrayList<>();
        for (JsonObject p : DirectoryApi.colleagues(req.store, user)) {
            if (Store.intOf(p, "id", 0) > after) next.add(p);
        }
        next.sort(Comparator.comparingInt(p -> Store.intOf(p, "id", 0)));
        JsonArray physicians = new JsonArray();
        for (JsonObject p : next.subList(0, Math.min(PHYSICIAN_PAGE, next.size()))) physicians.add(Store.publicCopy(p));
        JsonObject out = new JsonObject();
        out.add("physicians", physicians);
        out.add("tables", physicianCursor(physicians, req.param("tables")));
        return Response.ok(out);
    }

    /** The public dashboard's sync: {hospital: {components}} of the organisation the User-Agent ends with ("u:0@1"). */
    private static Response publicDashboard(Request req) throws ApiError {
        String agent = String.valueOf(req.header("User-Agent"));
        JsonObject org = req.store.byId("organisations", AuthApi.parseInt(agent.substring(agent.lastIndexOf('@') + 1)));
        if (org == null) throw new ApiError("Unknown organization.");
        JsonObject hospital = new JsonObject();
        JsonElement components = org.get("_public_components");
        hospital.add("components", components != null ? components.deepCopy() : new JsonArray());
        JsonObject out = new JsonObject();
        out.add("hospital", hospital);
        return Response.ok(out);
    }

    /**
     * Form {ids}: a JSON array text such as "[104,105]" (getUsersWithIds) or a comma list. Answers
     * {"response": [physician, ...]} with the physicians known to the server.
     */
    static Response getUsers(Request req) throws ApiError {
        req.requireUser();
        JsonArray out = new JsonArray();
        String ids = req.param("ids", "");
        for (String part : ids.replaceAll("[\\[\\]\"\\s]", "").split(",")) {
            if (part.isEmpty()) continue;
            try {
                JsonObject p = req.store.byId("physicians", Integer.parseInt(part));
                if (p != null) out.add(Store.publicCopy(p));
            } catch (NumberFormatException ignored) {
            }
        }
        return Response.ok(out);
    }

    // ---- pieces of the answer ---------------------------------------------------------------

    /**
     * The organisation as the Hospital model and syncHospital read it, with its home components
     * (and their menu_items) and api_url set to this server, so the app stays here.
     */
    private static JsonObject hospital(JsonObject org, Request req) {
        JsonObject h = Store.publicCopy(org);
        h.remove("settings");
        h.remove("presenceTypes");
        h.addProperty("api_url", req.baseUrl());
        if (!h.has("components")) h.add("components", new JsonArray());
        return h;
    }

    /** The user's physician record plus pin (null = no PIN yet), groups and location. */
    private static JsonObject syncUser(Store store, JsonObject user, int uid) {
        JsonObject o = AuthApi.loginUser(store, user);
        JsonArray groups = new JsonArray();
        for (JsonObject g : store.rows("groups")) {
            if (Store.contains(g.get("ids"), uid)) groups.add(Store.publicCopy(g));
        }
        o.add("groups", groups);
        if (user.has("location_id")) {
            o.add("location_id", user.get("location_id"));
            o.add("location", user.get("location"));
        }
        return o;
    }

    /** Organisation settings overlaid with the user's own (e.g. user_privs). */
    private static JsonObject settings(JsonObject org, JsonObject user) {
        JsonObject s = new JsonObject();
        for (JsonObject source : new JsonObject[] {org, user}) {
            JsonElement e = source.get("settings");
            if (e != null && e.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                    s.add(entry.getKey(), entry.getValue().deepCopy());
                }
            }
        }
        return s;
    }

    /** A message is the user's when sent or received by them, or sent to their group or patient. */
    private static boolean canSeeMessage(Store store, JsonObject pm, int uid) {
        if (Store.intOf(pm, "sender_id", 0) == uid || Store.intOf(pm, "receiver_id", 0) == uid) return true;
        int groupId = Store.intOf(pm, "physician_group_id", 0);
        if (groupId > 0) {
            JsonObject g = store.byId("groups", groupId);
            if (g != null && Store.contains(g.get("ids"), uid)) return true;
        }
        int patientId = Store.intOf(pm, "patient_id", 0);
        if (patientId > 0) {
            JsonObject p = store.byId("patients", patientId);
            if (p != null && Store.contains(p.get("physicians"), uid)) return true;
        }
        return false;
    }

    /** Keeps what the app reports with each sync: its sound settings and its breadcrumbs. */
    private static void rememberClientState(JsonObject user, Request req) {
        try {
            String sounds = req.param("sounds");
            if (sounds != null && !sounds.isEmpty()) {
                JsonElement e = JsonParser.parseString(sounds);
                if (e.isJsonObject() && e.getAsJsonObject().size() > 0) user.add("_sounds", e);
            }
            String crumbs = req.param("breadcrumb");
            if (crumbs != null && !crumbs.isEmpty()) {
                JsonElement e = JsonParser.parseString(crumbs);
                if (e.isJsonArray()) {
                    if (!user.has("_breadcrumbs")) user.add("_breadcrumbs", new JsonArray());
                    user.getAsJsonArray("_breadcrumbs").addAll(e.getAsJsonArray());
                }
            }
        } catch (RuntimeException ignored) {
            // text that is not JSON is not kept
        }
    }

    /** {"Physician": the highest id sent, else the cursor in the device's tables (JSON text), else ""}. */
    private static JsonObject physicianCursor(JsonArray sent, String tables) {
        String cursor = "";
        try {
            cursor = JsonParser.parseString(tables).getAsJsonObject().get("Physician").getAsString();
        } catch (RuntimeException noCursor) {
            // none yet
        }
        for (JsonElement p : sent) {
            cursor = String.valueOf(Math.max(AuthApi.parseInt(cursor), Store.intOf(p.getAsJsonObject(), "id", 0)));
        }
        JsonObject out = new JsonObject();
        out.addProperty("Physician", cursor);
        return out;
    }

    private static JsonArray all(Store store, String table) {
        JsonArray out = new JsonArray();
        for (JsonObject row : store.rows(table)) out.add(Store.publicCopy(row));
        return out;
    }

    private static JsonArray ofOrganisation(Store store, String table, int orgId) {
        JsonArray out = new JsonArray();
        for (JsonObject row : store.forOrganisation(table, orgId)) out.add(Store.publicCopy(row));
        return out;
    }
}
