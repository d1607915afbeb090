/*
 * Handles the app's messaging calls against the shared in-memory Store. Each handler first
 * resolves the caller with requireUser and checks that they are the receiver, a group member or on
 * the care team before touching a row. Outgoing texts are built by message() and stored by sent(),
 * which inserts one "pms" row per recipient other than the sender; group, patient and H911 copies
 * share a pm_group_id taken from the first inserted copy's id. Read receipts set
 * receipt_confirmed_at and updated_at only while they are still unset. Group edits change the
 * stored "groups" row in place and answer a public copy of it. An attached image becomes a
 * "secure_files" row holding base64 bytes, which picture() serves only to its owner or to a party
 * of a message that points at it.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Secure texts (table "pms"), group chats (table "groups") and H911 messages. A message sent here
 * is stored in "pms" and so comes back to every party in the next sync (SyncApi.sync). Answers use
 * the envelope, except h911/*, which the app reads as plain JSON.
 */
final class MessagesApi {

    private MessagesApi() {
    }

    static void register(Router r) {
        r.post("/api.php/user/{id}/pm", MessagesApi::sendPm);
        r.post("/api.php/group/SendPm", MessagesApi::sendGroupPm);
        r.post("/api.php/patient/SendPm", MessagesApi::sendPatientPm);
        r.get("/api.php/pm/broadcast", MessagesApi::broadcast);
        r.get("/api.php/pm/confirm-all-receipts", MessagesApi::confirmAll);
        r.post("/api.php/pm/confirm-receipt", MessagesApi::confirmOne);
        r.post("/if-v2/pm/mark_seen", MessagesApi::markSeen);
        r.any("/api.php/group/participants", MessagesApi::participants);
        r.post("/api.php/group/createGroup", MessagesApi::createGroup);
        r.post("/api.php/group/saveGroup", MessagesApi::saveGroup);
        r.post("/api.php/group/addMembers", MessagesApi::addMembers);
        r.post("/api.php/group/exitGroup", MessagesApi::exitGroup);
        r.get("/api.php/h911/getRecipients", MessagesApi::h911Recipients);
        r.get("/api.php/user/load-secure-files", MessagesApi::secureFiles);
        r.get("/api.php/secure-file/{id}/{kind}", req -> picture(req, Integer.parseInt(req.pathParam("id"))));
        r.get("/api.php/pm/{id}/{kind}", MessagesApi::messagePicture);
        r.post("/api.php/h911/pushByPhone", MessagesApi::h911Push);
    }

    /** Multipart: text, receipt_confirmation_type, is_ceo_connect, timezone, image_id, original_pm_id. */
    static Response sendPm(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        int to;
        try {
            to = Integer.parseInt(req.pathParam("id"));
        } catch (NumberFormatException e) {
            throw new ApiError("Unknown recipient");
        }
        if (req.store.byId("physicians", to) == null) throw new ApiError("Unknown recipient");
        JsonObject pm = message(req, user, req.param("text", "").trim());
        pm.addProperty("receiver_id", to);
        return sent(req.store, pm, null);
    }

    static Response sendGroupPm(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        JsonObject group = memberGroup(req, user);
        JsonObject pm = message(req, user, req.param("text", "").trim());
        pm.addProperty("physician_group_id", Store.intOf(group, "id", 0));
        return sent(req.store, pm, group.get("ids"));
    }

    static Response sendPatientPm(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        JsonObject patient = req.store.byId("patients", req.intParam("patient_id", 0));
        if (patient == null || !Store.contains(patient.get("physicians"), uid(user))) {
            throw new ApiError("You are not a member of this patient's care team");
        }
        JsonObject pm = message(req, user, req.param("text", "").trim());
        pm.addProperty("patient_id", Store.intOf(patient, "id", 0));
        return sent(req.store, pm, patient.get("physicians"));
    }

    /** Query: text, ids (JSON array text). One message to each recipient. */
    static Response broadcast(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        if (req.param("text", "").trim().isEmpty()) throw new ApiError("Please, enter your message!");
        JsonArray data = new JsonArray();
        for (int id : ids(req.param("ids", "[]"))) {
            if (req.store.byId("physicians", id) == null) continue;
            JsonObject pm = message(req, user, req.param("text", "").trim());
            pm.addProperty("receiver_id", id);
            pm.addProperty("is_broadcasted", true);
            data.add(Store.publicCopy(req.store.insert("pms", pm)));
        }
        JsonObject out = new JsonObject();
        out.add("data", data);
        return Response.ok(out);
    }

    /** Marks every unread message to the user read. */
    static Response confirmAll(Request req) throws ApiError {
        int uid = uid(req.requireUser());
        for (JsonObject pm : req.store.rows("pms")) {
            if (Store.intOf(pm, "receiver_id", 0) == uid && isNull(pm, "receipt_confirmed_at")) read(pm);
        }
        return Response.ok("OK");
    }

    /** Form: id. */
    static Response confirmOne(Request req) throws ApiError {
        return Response.ok(readReceived(req, "id"));
    }

    /** Form: message_id, a message the user sees in a conversation. Answers [the message], read. */
    static Response markSeen(Request req) throws ApiError {
        JsonArray out = new JsonArray();
        out.add(readReceived(req, "message_id"));
        return Response.ok(out);
    }

    /** The message of the form field, received by the user, marked read (once). */
    private static JsonObject readReceived(Request req, String field) throws ApiError {
        int uid = uid(req.requireUser());
        JsonObject pm = req.store.byId("pms", req.intParam(field, 0));
        if (pm == null || Store.intOf(pm, "receiver_id", 0) != uid) throw new ApiError("Message not found");
        if (isNull(pm, "receipt_confirmed_at")) read(pm);
        return Store.publicCopy(pm);
    }

    /**
     * group_id: the group with its member ids, as the sync sends it. physician_id: a care-team
     * contact (contact_type above 1) of the organisation, answered as {participants: [ids]}.
     */
    static Response participants(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        if (req.param("group_id") == null) {
            JsonObject contact = req.store.byId("physicians", req.intParam("physician_id", 0));
            if (contact == null || Store.intOf(contact, "contact_type", 1) <= 1
                    || Store.intOf(contact, "hospital_id", 0) != Store.intOf(req.store.physicianOf(user), "hospital_id", 0)) {
                throw new ApiError("Contact not found");
            }
            JsonObject out = new JsonObject();
            JsonElement ids = contact.get("_participants");
            out.add("participants", ids != null ? ids.deepCopy() : new JsonArray());
            return Response.ok(out);
        }
        return Response.ok(Store.publicCopy(memberGroup(req, user)));
    }

    /** ids (JSON array text): a new unsaved group of the user and those physicians. */
    static Response createGroup(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        JsonArray members = new JsonArray();
        members.add(uid(user));
        for (int id : ids(req.param("ids", "[]"))) {
            if (id != uid(user) && req.store.byId("physicians", id) != null) members.add(id);
        }
        if (members.size() < 2) throw new ApiError("Please select a physician");
        JsonObject g = new JsonObject();
        g.addProperty("hospital_id", Store.intOf(req.store.physicianOf(user), "hospital_id", 0));
        g.addProperty("name", "");
        g.addProperty("muted", false);
        g.addProperty("saved", false);
        g.addProperty("physician_id", uid(user));
        g.addProperty("privs", 0);
        g.add("ids", members);
        return Response.ok(Store.publicCopy(req.store.insert("groups", g)));
    }

    /** group_id, name: names (renames) the group and keeps it in the saved groups. */
    static Response saveGroup(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        JsonObject g = memberGroup(req, user);
        String name = req.param("name", "").trim();
        if (name.isEmpty()) throw new ApiError("Please enter a group name");
        g.addProperty("name", name);
        g.addProperty("saved", true);
        g.addProperty("updated_at", Store.now());
        return Response.ok(Store.publicCopy(g));
    }

    /** group_id, ids (JSON array text): the whole new membership; the user stays in. */
    static Response addMembers(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        JsonObject g = memberGroup(req, user);
        JsonArray members = g.getAsJsonArray("ids");
        for (int id : ids(req.param("ids", "[]"))) {
            if (!Store.contains(members, id) && req.store.byId("physicians", id) != null) members.add(id);
        }
        g.addProperty("updated_at", Store.now());
        return Response.ok(Store.publicCopy(g));
    }

    /** group_id, ids (JSON array text): those members leave (the user for "leave"). */
    static Response exitGroup(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        JsonObject g = memberGroup(req, user);
        JsonArray kept = new JsonArray();
        java.util.List<Integer> leaving = ids(req.param("ids", "[]"));
        boolean owner = Store.intOf(g, "physician_id", 0) == uid(user);
        if (!owner && (leaving.size() != 1 || leaving.get(0) != uid(user))) {
            throw new ApiError("Only the group's owner can remove members");
        }
        for (JsonElement e : g.getAsJsonArray("ids")) {
            if (!leaving.contains(e.getAsInt())) kept.add(e.getAsInt());
        }
        g.add("ids", kept);
        g.addProperty("updated_at", Store.now());
        return Response.ok(Store.publicCopy(g));
    }

    /** The organisation's H911 recipients (physicians flagged "h911"), as one text. */
    static Response h911Recipients(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        JsonObject out = new JsonObject();
        out.addProperty("recipients", String.join(", ", h911Names(req.store, user)));
        return Response.json(200, out);
    }

    /** Form: message, location. Sent to the H911 group of the organisation (made on first use). */
    static Response h911Push(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        String text = req.param("message", "").trim();
        if (text.isEmpty()) throw new ApiError("Please, enter your message description!");
        int orgId = Store.intOf(req.store.physicianOf(user), "hospital_id", 0);
        JsonObject g = null;
        for (JsonObject row : req.store.forOrganisation("groups", orgId)) {
            if ("H911".equals(Store.stringOf(row, "name"))) g = row;
        }
        if (g == null) {
            g = new JsonObject();
            g.addProperty("hospital_id", orgId);
            g.addProperty("name", "H911");
            g.addProperty("muted", false);
            g.addProperty("saved", false);
            g.addProperty("physician_id", uid(user));
            g.addProperty("privs", 0);
            g.add("ids", new JsonArray());
            req.store.insert("groups", g);
        }
        JsonArray members = g.getAsJsonArray("ids");
        for (JsonObject p : req.store.forOrganisation("physicians", orgId)) {
            int id = Store.intOf(p, "id", 0);
            if ((Boolean.TRUE.equals(bool(p, "h911")) || id == uid(user)) && !Store.contains(members, id)) members.add(id);
        }
        String location = req.param("location", "").trim();
        JsonObject pm = message(req, user, location.isEmpty() ? text : text + "\n" + location);
        pm.addProperty("physician_group_id", Store.intOf(g, "id", 0));
        sent(req.store, pm, members);
        JsonObject out = new JsonObject();
        out.addProperty("msg", "H911 message sent to " + String.join(", ", h911Names(req.store, user)));
        out.addProperty("phyGroupID", Store.intOf(g, "id", 0));
        return Response.json(200, out);
    }

    /** The user's secure files (pictures sent), newest first; "limit" keeps the first ones. */
    static Response secureFiles(Request req) throws ApiError {
        int uid = uid(req.requireUser());
        java.util.List<JsonObject> mine = new java.util.ArrayList<>();
        for (JsonObject f : req.store.rows("secure_files")) {
            if (Store.intOf(f, "physician_id", 0) == uid) mine.add(0, f);
        }
        int limit = req.intParam("limit", Integer.MAX_VALUE);
        JsonArray out = new JsonArray();
        for (JsonObject f : mine) {
            if (out.size() < limit) out.add(Store.publicCopy(f));
        }
        return Response.ok(out);
    }

    /** The picture of a message the user can see (pm/{id}/thumb or /image). */
    static Response messagePicture(Request req) throws ApiError {
        int uid = uid(req.requireUser());
        JsonObject pm = req.store.byId("pms", Integer.parseInt(req.pathParam("id")));
        if (pm == null || (Store.intOf(pm, "sender_id", 0) != uid && Store.intOf(pm, "receiver_id", 0) != uid)) {
            return Response.error(404, "Not found");
        }
        return picture(req, Store.intOf(pm, "image_id", 0));
    }

    /** A secure file's bytes: "thumb" (the thumb sent with it, else the image) or "image". */
    static Response picture(Request req, int fileId) throws ApiError {
        int uid = uid(req.requireUser());
        JsonObject f = req.store.byId("secure_files", fileId);
        boolean visible = f != null && Store.intOf(f, "physician_id", 0) == uid;
        for (JsonObject pm : req.store.rows("pms")) {
            if (f != null && Store.intOf(pm, "image_id", 0) == fileId
                    && (Store.intOf(pm, "sender_id", 0) == uid || Store.intOf(pm, "receiver_id", 0) == uid)) visible = true;
        }
        if (!visible) return Response.error(404, "Not found");
        String data = Store.stringOf(f, "thumb".equals(req.pathParam("kind")) && f.has("_thumb") ? "_thumb" : "_image");
        return new Response(200, "image/png", java.util.Base64.getDecoder().decode(data));
    }

    // ---- helpers ----------------------------------------------------------------------------

    private static int uid(JsonObject user) {
        return Store.intOf(user, "physician_id", 0);
    }

    /** A new message row from the user with the text and the other fields the app sends. */
    private static JsonObject message(Request req, JsonObject user, String text) throws ApiError {
        int imageId = req.intParam("image_id", 0);
        for (Request.FilePart f : req.files) {
            if (!"image".equals(f.name)) continue;
            // the attached picture becomes a secure file of the sender, the message points at it
            JsonObject file = new JsonObject();
            file.addProperty("physician_id", uid(user));
            file.addProperty("name", f.fileName);
            file.addProperty("size", f.data.length);
            file.addProperty("_image", java.util.Base64.getEncoder().encodeToString(f.data));
            for (Request.FilePart t : req.files) {
                if ("thumb".equals(t.name)) file.addProperty("_thumb", java.util.Base64.getEncoder().encodeToString(t.data));
            }
            imageId = Store.intOf(req.store.insert("secure_files", file), "id", 0);
        }
        if (text.isEmpty() && imageId == 0 && req.files.isEmpty()) throw new ApiError("Please, enter your message!");
        JsonObject pm = new JsonObject();
        pm.addProperty("sender_id", uid(user));
        pm.addProperty("receiver_id", 0);
        pm.addProperty("text", text);
        pm.addProperty("physician_group_id", 0);
        pm.addProperty("patient_id", 0);
        pm.addProperty("pm_group_id", 0);
        pm.addProperty("is_broadcasted", false);
        pm.addProperty("is_ceo_connect", "1".equals(req.param("is_ceo_connect")));
        pm.addProperty("image_id", imageId);
        pm.addProperty("receipt_confirmation_type", req.intParam("receipt_confirmation_type", 0));
        pm.addProperty("delivered_at", Store.now());
        pm.add("receipt_confirmed_at", null);
        int original = req.intParam("original_pm_id", 0);
        if (original > 0) pm.addProperty("original_pm_id", original);
        return pm;
    }

    /**
     * Stores the message. A group or patient message is stored once per other member (receiver_id),
     * the copies sharing pm_group_id (the first copy's id), which the app groups threads by.
     */
    private static Response sent(Store store, JsonObject pm, JsonElement members) {
        JsonArray data = new JsonArray();
        if (members == null) {
            data.add(Store.publicCopy(store.insert("pms", pm)));
        } else {
            int pmGroupId = 0;
            for (JsonElement m : members.getAsJsonArray()) {
                if (m.getAsInt() == Store.intOf(pm, "sender_id", 0)) continue;
                JsonObject copy = pm.deepCopy();
                copy.addProperty("receiver_id", m.getAsInt());
                store.insert("pms", copy);
                if (pmGroupId == 0) pmGroupId = Store.intOf(copy, "id", 0);
                copy.addProperty("pm_group_id", pmGroupId);
                data.add(Store.publicCopy(copy));
            }
        }
        JsonObject out = new JsonObject();
        out.add("data", data);
        return Response.ok(out);
    }

    private static JsonObject memberGroup(Request req, JsonObject user) throws ApiError {
        JsonObject g = req.store.byId("groups", req.intParam("group_id", 0));
        if (g == null || !Store.contains(g.get("ids"), uid(user))) throw new ApiError("You are not a member of this group");
        return g;
    }

    static java.util.List<Integer> ids(String text) {
        java.util.List<Integer> out = new java.util.ArrayList<>();
        try {
            JsonElement e = JsonParser.parseString(text);
            if (e.isJsonArray()) {
                for (JsonElement id : e.getAsJsonArray()) out.add(id.getAsInt());
                return out;
            }
        } catch (RuntimeException ignored) {
            // a comma list
        }
        for (String part : text.split(",")) {
            try {
                out.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    private static java.util.List<String> h911Names(Store store, JsonObject user) {
        java.util.List<String> names = new java.util.ArrayList<>();
        int orgId = Store.intOf(store.physicianOf(user), "hospital_id", 0);
        for (JsonObject p : store.forOrganisation("physicians", orgId)) {
            if (Boolean.TRUE.equals(bool(p, "h911"))) names.add(Store.stringOf(p, "first_name") + " " + Store.stringOf(p, "last_name"));
        }
        return names;
    }

    private static Boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsBoolean();
    }

    private static boolean isNull(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull();
    }

    private static void read(JsonObject pm) {
        pm.addProperty("receipt_confirmed_at", Store.now());
        pm.addProperty("updated_at", Store.now());
    }
}
