package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The physician directory, its search and filters, a physician's profile page, and what a physician
 * changes about themself: presence and mood, preferences, location, selfie and special interests. Changes are written into
 * the user's row of "physicians" (and "users" for the location), so the next sync carries them.
 * Tables: "locations" {id, hospital_id, name}; a physician's "special_interests" is an array of
 * {id, name, is_approved, created_at, updated_at} and its selfie bytes are kept in "_selfie".
 */
final class DirectoryApi {

    private DirectoryApi() {
    }

    static void register(Router r) {
        r.post("/api.php/user/searchPhysician", DirectoryApi::searchPhysician);
        r.get("/api.php/user/searchPhysician", DirectoryApi::searchPhysician);
        r.post("/if-v2/filter/searchFor", DirectoryApi::searchFor);
        r.post("/if-v2/filter/getResults", DirectoryApi::getResults);
        r.post("/api.php/user/mood", DirectoryApi::mood);
        r.post("/if-v2/physicians/save_preferences", DirectoryApi::savePreferences);
        r.post("/if-v2/location/list", DirectoryApi::locations);
        r.post("/if-v2/user/setlocation", DirectoryApi::setLocation);
        r.post("/api.php/user/SetSelfie", DirectoryApi::setSelfie);
        r.get("/uploads/selfies/{id}/{size}/{name}", DirectoryApi::selfie);
        r.post("/api.php/special-interest/add", DirectoryApi::addSpecialInterest);
        r.get("/physician-profile/mobile/{org}/{me}/{id}", DirectoryApi::profilePage);
    }

    /**
     * The profile page of EditProfileActivity's web view (R.string.physician_profile_url): the
     * stored row of a physician of the user's organisation, {org} and {me} being the user's.
     */
    static Response profilePage(Request req) throws ApiError {
        JsonObject me = me(req);
        JsonObject p = req.store.byId("physicians", AuthApi.parseInt(req.pathParam("id")));
        int org = Store.intOf(me, "hospital_id", 0);
        if (p == null || Store.intOf(p, "hospital_id", 0) != org || AuthApi.parseInt(req.pathParam("org")) != org
                || AuthApi.parseInt(req.pathParam("me")) != Store.intOf(me, "id", 0)) {
            return Response.error(404, "No such profile");
        }
        StringBuilder html = new StringBuilder("<html><body><h3>")
                .append(PatientApi.esc(Store.stringOf(p, "last_name") + ", " + Store.stringOf(p, "first_name")))
                .append(" [").append(PatientApi.esc(Store.stringOf(p, "degree"))).append("]</h3><dl>");
        for (String key : new String[] {"specialty", "sub_specialty", "department", "office_phone", "cell_phone",
                "office_address_line1", "office_address_line2", "city", "zip", "npi_number"}) {
            if (key.equals("cell_phone") && Store.boolOf(p, "cell_phone_hidden") && p != me) continue;
            html.append("<dt>").append(key).append("</dt><dd>").append(PatientApi.esc(Store.stringOf(p, key))).append("</dd>");
        }
        return PatientApi.html(html.append("</dl></body></html>").toString());
    }

    /**
     * Form or query {keyword, search_mode, token, location?}: physicians of the user's organisation (not the
     * user) whose name, specialty or department holds the keyword, and, with a location (a JSON
     * array of location ids), only those at that location. Answers {Physicians, token, keyword}.
     */
    static Response searchPhysician(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        String keyword = req.param("keyword", "").trim().toLowerCase();
        Set<String> locations = strings(req.param("location"));
        JsonArray found = new JsonArray();
        for (JsonObject p : colleagues(req.store, user)) {
            String text = (Store.stringOf(p, "first_name") + " " + Store.stringOf(p, "last_name") + " "
                    + Store.stringOf(p, "specialty") + " " + Store.stringOf(p, "department")).toLowerCase();
            if (!text.contains(keyword)) continue;
            if (!locations.isEmpty() && !locations.contains(String.valueOf(Store.intOf(p, "location_id", 0)))) continue;
            found.add(Store.publicCopy(p));
        }
        JsonObject out = new JsonObject();
        out.add("Physicians", found);
        out.addProperty("token", found.size() == 0 ? "" : String.valueOf(found.size()));
        // the compose screen drops a reply whose keyword is not the one in its field now
        out.addProperty("keyword", req.param("keyword", ""));
        return Response.ok(out);
    }

    /**
     * Form {property, keyword}: suggestions for one filter row. "location" and "groups" answer
     * [{id, text}], any other property the distinct values of that physician field holding the
     * keyword.
     */
    static Response searchFor(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        String property = req.param("property", "");
        String keyword = req.param("keyword", "").trim().toLowerCase();
        int orgId = Store.intOf(req.store.physicianOf(user), "hospital_id", 0);
        JsonArray out = new JsonArray();
        if (property.equals("location") || property.equals("groups")) {
            List<JsonObject> rows = property.equals("location")
                    ? req.store.forOrganisation("locations", orgId) : req.store.forOrganisation("groups", orgId);
            for (JsonObject row : rows) {
                String name = Store.stringOf(row, "name");
                if (name == null || !name.toLowerCase().contains(keyword)) continue;
                JsonObject o = new JsonObject();
                o.addProperty("id", String.valueOf(Store.intOf(row, "id", 0)));
                o.addProperty("text", name);
                out.add(o);
            }
        } else {
            Set<String> values = new LinkedHashSet<>();
            for (JsonObject p : colleagues(req.store, user)) {
                String v = Store.stringOf(p, property);
                if (v != null && v.toLowerCase().contains(keyword)) values.add(v);
            }
            for (String v : values) out.add(v);
        }
        return Response.ok(out);
    }

    /**
     * Form: the filter rows (degree, department, specialty, zip: JSON arrays of values; groups,
     * insurance, location: JSON arrays of ids; gender "m"/"f"; uvisits "1"), page (from 0) and
     * limit. Answers the matching physicians of that page as a JSON array.
     */
    static Response getResults(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        int limit = Math.max(1, req.intParam("limit", 50));
        int page = Math.max(0, req.intParam("page", 0));
        List<JsonObject> matches = new ArrayList<>();
        for (JsonObject p : colleagues(req.store, user)) {
            if (matches(req, p)) matches.add(p);
        }
        JsonArray out = new JsonArray();
        for (int i = page * limit; i < matches.size() && i < (page + 1) * limit; i++) {
            out.add(Store.publicCopy(matches.get(i)));
        }
        return Response.ok(out);
    }

    private static boolean matches(Request req, JsonObject p) {
        int id = Store.intOf(p, "id", 0);
        for (String field : new String[] {"degree", "department", "specialty", "zip"}) {
            Set<String> wanted = strings(req.param(field));
            if (!wanted.isEmpty() && !wanted.contains(Store.stringOf(p, field))) return false;
        }
        Set<String> groups = strings(req.param("groups"));
        if (!groups.isEmpty()) {
            boolean in = false;
            for (String g : groups) {
                JsonObject group = req.store.byId("groups", AuthApi.parseInt(g));
                in |= group != null && Store.contains(group.get("ids"), id);
            }
            if (!in) return false;
        }
        Set<String> plans = strings(req.param("insurance"));
        if (!plans.isEmpty()) {
            boolean any = false;
            for (String plan : plans) any |= Store.contains(p.get("insurance_plans"), AuthApi.parseInt(plan));
            if (!any) return false;
        }
        Set<String> locations = strings(req.param("location"));
        if (!locations.isEmpty() && !locations.contains(String.valueOf(Store.intOf(p, "location_id", 0)))) return false;
        String gender = req.param("gender");
        if (gender != null && !gender.equalsIgnoreCase(String.valueOf(Store.stringOf(p, "gender")))) return false;
        if ("1".equals(req.param("uvisits")) && !Store.boolOf(p, "urgent_visits_accepted")) return false;
        return true;
    }

    /**
     * Form {presence, mood, covering_physician_id?, DndIntervalStart?, DndIntervalEnd?,
     * DndIntervalRef?}: stored on the user's physician row.
     */
    static Response mood(Request req) throws ApiError {
        JsonObject me = me(req);
        String presence = req.param("presence");
        if (presence != null) me.addProperty("presence", presence);
        if (req.param("mood") != null) me.addProperty("mood", req.param("mood"));
        if (req.param("covering_physician_id") != null) {
            me.addProperty("covering_physician_id", req.intParam("covering_physician_id", 0));
        }
        if (req.param("DndIntervalStart") != null) {
            me.addProperty("dndintervalstart", req.param("DndIntervalStart"));
            me.addProperty("dndintervalend", req.param("DndIntervalEnd"));
        }
        me.addProperty("updated_at", Store.now());
        return Response.ok("Presence updated");
    }

    /** Form {covering_physician_id, cell_phone_hidden, allow_cloak_call}: answers the physician. */
    static Response savePreferences(Request req) throws ApiError {
        JsonObject me = me(req);
        me.addProperty("covering_physician_id", req.intParam("covering_physician_id", 0));
        me.addProperty("cell_phone_hidden", "1".equals(req.param("cell_phone_hidden")));
        me.addProperty("allow_cloak_call", "1".equals(req.param("allow_cloak_call")));
        me.addProperty("updated_at", Store.now());
        return Response.ok(Store.publicCopy(me));
    }

    /** The locations of the user's organisation, as [{id, name}]. */
    static Response locations(Request req) throws ApiError {
        JsonObject me = me(req);
        JsonArray out = new JsonArray();
        for (JsonObject row : req.store.forOrganisation("locations", Store.intOf(me, "hospital_id", 0))) {
            out.add(Store.publicCopy(row));
        }
        return Response.ok(out);
    }

    /** Form {location_id}: one of the organisation's locations, kept for the sync's user. */
    static Response setLocation(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        JsonObject me = req.store.physicianOf(user);
        JsonObject location = req.store.byId("locations", req.intParam("location_id", 0));
        if (location == null || Store.intOf(location, "hospital_id", 0) != Store.intOf(me, "hospital_id", 0)) {
            throw new ApiError("Unknown location.");
        }
        user.addProperty("location_id", Store.intOf(location, "id", 0));
        user.addProperty("location", Store.stringOf(location, "name"));
        me.addProperty("location_id", Store.intOf(location, "id", 0));
        return Response.ok("Location updated");
    }

    /** Multipart {thumb, image}: the image becomes the user's selfie, its name the "image" key. */
    static Response setSelfie(Request req) throws ApiError {
        JsonObject me = me(req);
        Request.FilePart image = null;
        for (Request.FilePart f : req.files) {
            if ("image".equals(f.name)) image = f;
        }
        if (image == null || image.data.length == 0) throw new ApiError("No image was sent.");
        String name = "selfie" + System.currentTimeMillis() + ".jpg";
        me.addProperty("image", name);
        me.addProperty("_selfie", java.util.Base64.getEncoder().encodeToString(image.data));
        me.addProperty("updated_at", Store.now());
        return Response.ok(name);
    }

    /** The stored selfie of a physician (full and thumb are the same picture here). */
    static Response selfie(Request req) {
        JsonObject p = req.store.byId("physicians", AuthApi.parseInt(req.pathParam("id")));
        if (p == null || !req.pathParam("name").equals(Store.stringOf(p, "image")) || !p.has("_selfie")) {
            return Response.error(404, "No such image");
        }
        return new Response(200, "image/jpeg", java.util.Base64.getDecoder().decode(Store.stringOf(p, "_selfie")));
    }

    /** Form {name}: a new special interest of the user, pending approval; answers it. */
    static Response addSpecialInterest(Request req) throws ApiError {
        JsonObject me = me(req);
        String name = req.param("name", "").trim();
        if (name.isEmpty()) throw new ApiError("Please enter a special interest.");
        int max = 0;
        for (JsonObject p : req.store.rows("physicians")) {
            JsonElement list = p.get("special_interests");
            if (list == null || !list.isJsonArray()) continue;
            for (JsonElement e : list.getAsJsonArray()) max = Math.max(max, Store.intOf(e.getAsJsonObject(), "id", 0));
        }
        JsonObject interest = new JsonObject();
        interest.addProperty("id", max + 1);
        interest.addProperty("name", name);
        interest.addProperty("is_approved", false);
        interest.addProperty("created_at", Store.now());
        interest.addProperty("updated_at", Store.now());
        if (!me.has("special_interests") || !me.get("special_interests").isJsonArray()) {
            me.add("special_interests", new JsonArray());
        }
        me.getAsJsonArray("special_interests").add(interest);
        return Response.ok(interest.deepCopy());
    }

    // ---- helpers ----------------------------------------------------------------------------

    private static JsonObject me(Request req) throws ApiError {
        return req.store.physicianOf(req.requireUser());
    }

    /** The other physicians of the user's organisation (not those removed from it). */
    static List<JsonObject> colleagues(Store store, JsonObject user) {
        JsonObject me = store.physicianOf(user);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : store.forOrganisation("physicians", Store.intOf(me, "hospital_id", 0))) {
            if (Store.intOf(p, "id", 0) != Store.intOf(me, "id", 0) && Store.stringOf(p, "deleted_at") == null) out.add(p);
        }
        return out;
    }

    /** The values of a JSON array text such as ["MD","DO"] or [3]; a plain text is one value. */
    private static Set<String> strings(String text) {
        Set<String> out = new LinkedHashSet<>();
        if (text == null || text.trim().isEmpty()) return out;
        try {
            JsonElement e = JsonParser.parseString(text);
            if (e.isJsonArray()) {
                for (JsonElement v : e.getAsJsonArray()) out.add(v.getAsString());
                return out;
            }
        } catch (RuntimeException ignored) {
            // not JSON: taken as one value
        }
        out.add(text.trim());
        return out;
    }
}
