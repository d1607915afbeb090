package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * What the dashboard and the jobs it opens call besides the sync: component icons (GET
 * uploads/components/{icon}, also the presence icons SyncerService downloads), organisation logos
 * (GET uploads/hospitals/{logo}), the reachability file (GET css/git.txt), a component's badge
 * reset (POST if-v2/component/clear_count), alert read receipts (GET
 * api.php/alert/{id}/confirm-read, kept per user under "_per_user" as BulletinApi does, laid over
 * the alerts of the next sync), the phone directory download (GET
 * api.php/user/load-phone-directory), the "OK" of a notification (POST
 * api.php/user/removependingnotifications) and cloak calls (POST asterisk/cloakCall).
 */
final class HomeApi {

    /** A 1x1 grey PNG: every icon and logo an organisation names is served as this placeholder. */
    private static final byte[] PLACEHOLDER_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNoAAAAggCBd81ytgAAAABJRU5ErkJggg==");

    private HomeApi() {
    }

    static void register(Router r) {
        r.get("/uploads/components/{icon}", HomeApi::icon);
        r.get("/uploads/hospitals/{logo}", HomeApi::logo);
        r.get("/css/git.txt", req -> new Response(200, "text/plain; charset=utf-8",
                "backend stand-in".getBytes(StandardCharsets.UTF_8)));
        r.post("/if-v2/component/clear_count", HomeApi::clearBadge);
        r.get("/api.php/alert/{id}/confirm-read", HomeApi::confirmAlertRead);
        r.get("/api.php/user/load-phone-directory", HomeApi::phoneDirectory);
        r.post("/api.php/user/removependingnotifications", HomeApi::removePendingNotifications);
        r.post("/asterisk/cloakCall", HomeApi::cloakCall);
    }

    /** An icon named by some organisation's components (public ones too) or presence types; 404 for any other. */
    private static Response icon(Request req) {
        String name = req.pathParam("icon");
        for (JsonObject org : req.store.rows("organisations")) {
            for (String key : new String[] {"components", "_public_components"}) {
                JsonElement comps = org.get(key);
                if (comps == null || !comps.isJsonArray()) continue;
                for (JsonElement c : comps.getAsJsonArray()) {
                    if (name.equals(Store.stringOf(c.getAsJsonObject(), "icon"))) return png();
                }
            }
            JsonElement types = org.get("presenceTypes");
            if (types != null && types.isJsonArray()) {
                for (JsonElement t : types.getAsJsonArray()) {
                    JsonArray entry = t.getAsJsonArray();
                    if (entry.size() == 3 && name.equals(entry.get(2).getAsString())) return png();
                }
            }
        }
        return Response.error(404, "No icon " + name);
    }

    /** The logo an organisation names; 404 for any other. */
    private static Response logo(Request req) {
        for (JsonObject org : req.store.rows("organisations")) {
            if (req.pathParam("logo").equals(Store.stringOf(org, "logo"))) return png();
        }
        return Response.error(404, "No logo " + req.pathParam("logo"));
    }

    private static Response png() {
        return new Response(200, "image/png", PLACEHOLDER_PNG);
    }

    /** Form compId: the component of the user's organisation whose badge the user has seen. */
    private static Response clearBadge(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        JsonObject component = component(req.store.organisationOf(user), req.intParam("compId", 0));
        if (component == null) throw new ApiError("Unknown component");
        component.add("badge", com.google.gson.JsonNull.INSTANCE);
        return Response.ok("ok");
    }

    private static Response confirmAlertRead(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        JsonObject alert;
        try {
            alert = req.store.byId("alerts", Integer.parseInt(req.pathParam("id")));
        } catch (NumberFormatException e) {
            alert = null;
        }
        int orgId = Store.intOf(req.store.organisationOf(user), "id", 0);
        if (alert == null || Store.intOf(alert, "hospital_id", orgId) != orgId) throw new ApiError("Not found");
        if (!alert.has("_per_user") || !alert.get("_per_user").isJsonObject()) alert.add("_per_user", new JsonObject());
        String uid = String.valueOf(Store.intOf(user, "physician_id", 0));
        JsonObject all = alert.getAsJsonObject("_per_user");
        if (!all.has(uid)) all.add(uid, new JsonObject());
        all.getAsJsonObject(uid).addProperty("read_at", Store.now());
        return Response.ok("ok");
    }

    /**
     * The organisation's whole phone directory, rows removed on the server included (they carry
     * deleted_at, so ModelSync drops them), when the organisation has the directory enabled.
     */
    private static Response phoneDirectory(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        JsonObject org = req.store.organisationOf(user);
        JsonElement enabled = org.get("phone_directory_enabled");
        if (enabled == null || !enabled.getAsBoolean()) throw new ApiError("Phone directory is not enabled");
        JsonArray out = new JsonArray();
        for (JsonObject c : req.store.forOrganisation("contacts", Store.intOf(org, "id", 0))) {
            out.add(Store.publicCopy(c));
        }
        return Response.ok(out);
    }

    /**
     * The user's notifications still waiting on the server ("_pending_notifications", a count) are
     * dropped; answers how many there were.
     */
    private static Response removePendingNotifications(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        int pending = Store.intOf(user, "_pending_notifications", 0);
        user.addProperty("_pending_notifications", 0);
        return Response.ok(new com.google.gson.JsonPrimitive(pending));
    }

    /**
     * Form cellNumber, officeNumber, ODN (dial strings), caller_user_id, caller_id_to_use,
     * destination_user_id, source, hospital_id, app_id. The call is kept in "cloak_calls"; the
     * answer is the URI the phone dials to join it: the organisation's cloak-call number and the
     * call id as a DTMF suffix.
     */
    private static Response cloakCall(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        JsonObject org = req.store.organisationOf(user);
        String bridge = Store.stringOf(org, "cloak_call_number");
        if (bridge == null) throw new ApiError("Cloak calling is not set up");
        String destination = req.param("ODN", "");
        String cell = req.param("cellNumber", "");
        if (!destination.startsWith("tel") || !cell.startsWith("tel")) throw new ApiError("Invalid number");

        JsonObject call = new JsonObject();
        call.addProperty("hospital_id", Store.intOf(org, "id", 0));
        call.addProperty("caller_user_id", Store.intOf(user, "physician_id", 0));
        call.addProperty("destination_user_id", req.intParam("destination_user_id", 0));
        call.addProperty("cell_number", cell);
        call.addProperty("office_number", req.param("officeNumber", ""));
        call.addProperty("destination", destination);
        call.addProperty("caller_id_to_use", req.param("caller_id_to_use", "officeNumber"));
        call.addProperty("source", req.param("source", ""));
        req.store.insert("cloak_calls", call);
        return Response.ok("tel:" + bridge + "," + Store.intOf(call, "id", 0) + "#");
    }

    private static JsonObject component(JsonObject org, int id) {
        JsonElement comps = org == null ? null : org.get("components");
        if (comps == null || !comps.isJsonArray()) return null;
        for (JsonElement c : comps.getAsJsonArray()) {
            if (Store.intOf(c.getAsJsonObject(), "id", 0) == id) return c.getAsJsonObject();
        }
        return null;
    }
}
