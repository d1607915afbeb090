package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Base64;

/**
 * Consults and referrals: sending one (multipart if-v2/consult/create, as ConsultActivity.sendConsult
 * builds it), the receiver confirming receipt (one or all), changing its status through a response
 * action, deleting it from one's list, the history list, and the attached photo. A sent consult is a
 * row of the "consults" table, so the next sync (SyncApi) hands it to both sender and receiver.
 */
final class ConsultApi {

    private ConsultApi() {
    }

    static void register(Router r) {
        r.post("/if-v2/consult/create", ConsultApi::create);
        r.post("/if-v2/consult/changeStatus", ConsultApi::changeStatus);
        r.get("/api.php/consult/confirm-all-receipts", ConsultApi::confirmAll);
        r.get("/api.php/consult/{id}/confirm-receipt", ConsultApi::confirmReceipt);
        r.post("/api.php/consult/delete", ConsultApi::delete);
        r.post("/api.php/consult/{id}/respond", ConsultApi::respond);
        r.get("/api.php/user/consult-history", ConsultApi::history);
        r.get("/api.php/consult/{id}/thumb", req -> photo(req, "_thumb"));
        r.get("/api.php/consult/{id}/image", req -> photo(req, "_image"));
    }

    /** Patient and consult fields the form sends that are stored as they come. */
    private static final String[] TEXT_FIELDS = {"patient_first_name", "patient_last_name", "patient_birthdate",
            "patient_ssn", "patient_email", "patient_phone", "patient_location", "reason", "other_comments"};

    /**
     * Multipart parts: id (receiver), consult_type (consult|referral), the TEXT_FIELDS, stat ("1"
     * when set), receipt_confirmation_type, image_id (a secure album photo), insurance_plan_id,
     * timezone; files thumb and image (a new photo). Answers {data: the stored consult}.
     */
    static Response create(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        int uid = Store.intOf(user, "physician_id", 0);
        int receiverId = req.intParam("id", 0);
        JsonObject receiver = req.store.byId("physicians", receiverId);
        JsonObject sender = req.store.byId("physicians", uid);
        if (receiver == null || sender == null
                || Store.intOf(receiver, "hospital_id", -1) != Store.intOf(sender, "hospital_id", -2)) {
            throw new ApiError("Please select a physician to send consult");
        }
        if (receiverId == uid) throw new ApiError("You cannot send to yourself");
        for (String f : new String[] {"patient_first_name", "patient_last_name", "patient_birthdate", "patient_location", "reason"}) {
            if (req.param(f, "").trim().isEmpty()) throw new ApiError("Oops. All required fields (*) must be filled in.");
        }
        String type = "referral".equals(req.param("consult_type")) ? "referral" : "consult";

        JsonObject c = new JsonObject();
        c.addProperty("sender_id", uid);
        c.addProperty("receiver_id", receiverId);
        c.addProperty("status", "pending");
        c.addProperty("stat", "1".equals(req.param("stat")));
        c.addProperty("consult_type", type);
        for (String f : TEXT_FIELDS) c.addProperty(f, req.param(f, ""));
        int planId = req.intParam("insurance_plan_id", 0);
        if (req.store.byId("insurance_plans", planId) != null) c.addProperty("insurance_plan_id", planId);
        else c.add("insurance_plan_id", com.google.gson.JsonNull.INSTANCE);
        c.addProperty("receipt_confirmation_type", req.intParam("receipt_confirmation_type", 0));
        c.addProperty("image_id", req.intParam("image_id", 0));
        c.addProperty("options", defaultOptions(req.store, sender, type));
        c.addProperty("original_consult_id", 0);
        c.add("receipt_confirmed_at", com.google.gson.JsonNull.INSTANCE);
        c.addProperty("delivered_at", Store.now());
        req.store.insert("consults", c);
        for (Request.FilePart f : req.files) {
            if ("thumb".equals(f.name)) c.addProperty("_thumb", Base64.getEncoder().encodeToString(f.data));
            if ("image".equals(f.name)) c.addProperty("_image", Base64.getEncoder().encodeToString(f.data));
        }
        if (c.has("_image") && Store.intOf(c, "image_id", 0) == 0) c.addProperty("image_id", Store.intOf(c, "id", 0));

        JsonObject out = new JsonObject();
        out.add("data", Store.publicCopy(c));
        return Response.ok(out);
    }

    /** The organisation's consult_default_options / referral_default_options setting, or "". */
    private static String defaultOptions(Store store, JsonObject sender, String type) {
        JsonObject org = store.byId("organisations", Store.intOf(sender, "hospital_id", 0));
        JsonElement s = org == null ? null : org.get("settings");
        if (s == null || !s.isJsonObject()) return "";
        JsonElement o = s.getAsJsonObject().get(type + "_default_options");
        if (o == null || o.isJsonNull()) return "";
        return o.isJsonPrimitive() ? o.getAsString() : o.toString();
    }

    /** The consult of the path or form id, which the user must have sent or received. */
    private static JsonObject consultOf(Request req, int id, int uid) throws ApiError {
        JsonObject c = req.store.byId("consults", id);
        if (c == null || (Store.intOf(c, "sender_id", 0) != uid && Store.intOf(c, "receiver_id", 0) != uid)) {
            throw new ApiError("Consult not found");
        }
        return c;
    }

    /** GET consult/{id}/confirm-receipt: the receiver has read it. Answers {id, receipt_confirmed_at}. */
    static Response confirmReceipt(Request req) throws ApiError {
        int uid = Store.intOf(req.requireUser(), "physician_id", 0);
        int id = AuthApi.parseInt(req.pathParam("id"));
        JsonObject c = consultOf(req, id, uid);
        if (Store.intOf(c, "receiver_id", 0) == uid && Store.stringOf(c, "receipt_confirmed_at") == null) {
            c.addProperty("receipt_confirmed_at", Store.now());
            c.addProperty("updated_at", Store.now());
        }
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        out.add("receipt_confirmed_at", c.get("receipt_confirmed_at"));
        return Response.ok(out);
    }

    /** GET consult/confirm-all-receipts: every unread consult the user received is read. Answers {count}. */
    static Response confirmAll(Request req) throws ApiError {
        int uid = Store.intOf(req.requireUser(), "physician_id", 0);
        int n = 0;
        for (JsonObject c : req.store.rows("consults")) {
            if (Store.intOf(c, "receiver_id", 0) == uid && Store.stringOf(c, "receipt_confirmed_at") == null) {
                c.addProperty("receipt_confirmed_at", Store.now());
                c.addProperty("updated_at", Store.now());
                n++;
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("count", n);
        return Response.ok(out);
    }

    /**
     * Form {consult_id, status}: the receiver answers a pending consult with one of the values of
     * its options' consult_response_actions.action_options. Answers the changed consult.
     */
    static Response changeStatus(Request req) throws ApiError {
        int uid = Store.intOf(req.requireUser(), "physician_id", 0);
        JsonObject c = consultOf(req, req.intParam("consult_id", 0), uid);
        String status = req.param("status", "");
        if (Store.intOf(c, "receiver_id", 0) != uid || !"pending".equals(Store.stringOf(c, "status"))) {
            throw new ApiError("This consult can no longer be answered");
        }
        JsonObject options = null;
        try {
            options = JsonParser.parseString(Store.stringOf(c, "options")).getAsJsonObject();
        } catch (RuntimeException ignored) {
        }
        String title = null;
        JsonObject actions = options == null ? null : options.getAsJsonObject("consult_response_actions");
        JsonArray choices = actions == null ? null : actions.getAsJsonArray("action_options");
        if (choices != null) {
            for (JsonElement e : choices) {
                JsonObject o = e.getAsJsonObject();
                if (status.equals(Store.stringOf(o, "value"))) title = Store.stringOf(o, "title");
            }
        }
        if (title == null) throw new ApiError("Unknown response: " + status);
        c.addProperty("status", status);
        options.addProperty("accepted_status", title);
        options.addProperty("accepted_time", Store.now());
        c.addProperty("options", options.toString());
        c.addProperty("updated_at", Store.now());
        return Response.ok(Store.publicCopy(c));
    }

    /**
     * The links of a consult's html_string (its server-made page): ConsultDetailsBaseActivity.sendResponse
     * posts the link's query as form fields to its path. Form {status}: the receiver's answer to a
     * pending consult. Answers {result: ok, status}.
     */
    static Response respond(Request req) throws ApiError {
        int uid = Store.intOf(req.requireUser(), "physician_id", 0);
        JsonObject c = consultOf(req, AuthApi.parseInt(req.pathParam("id")), uid);
        String status = req.param("status", "");
        if (Store.intOf(c, "receiver_id", 0) != uid || !"pending".equals(Store.stringOf(c, "status"))) {
            throw new ApiError("This consult can no longer be answered");
        }
        if (!status.equals("accepted") && !status.equals("declined")) throw new ApiError("Unknown response: " + status);
        c.addProperty("status", status);
        c.addProperty("updated_at", Store.now());
        JsonObject out = new JsonObject();
        out.addProperty("result", "ok");
        out.addProperty("status", status);
        return Response.ok(out);
    }

    /** Form {id}: takes the consult off the user's history (unread received ones stay). Answers {result: ok}. */
    static Response delete(Request req) throws ApiError {
        int uid = Store.intOf(req.requireUser(), "physician_id", 0);
        JsonObject c = consultOf(req, req.intParam("id", 0), uid);
        if (Store.intOf(c, "sender_id", 0) != uid && Store.stringOf(c, "receipt_confirmed_at") == null) {
            throw new ApiError("Unread consults cannot be deleted.");
        }
        if (!c.has("_deleted_by")) c.add("_deleted_by", new JsonArray());
        if (!Store.contains(c.get("_deleted_by"), uid)) c.getAsJsonArray("_deleted_by").add(uid);
        JsonObject out = new JsonObject();
        out.addProperty("result", "ok");
        return Response.ok(out);
    }

    /** GET user/consult-history: the user's sent and received consults that they have not deleted. */
    static Response history(Request req) throws ApiError {
        int uid = Store.intOf(req.requireUser(), "physician_id", 0);
        JsonArray out = new JsonArray();
        for (JsonObject c : req.store.rows("consults")) {
            if ((Store.intOf(c, "sender_id", 0) == uid || Store.intOf(c, "receiver_id", 0) == uid)
                    && !Store.contains(c.get("_deleted_by"), uid)) {
                out.add(Store.publicCopy(c));
            }
        }
        return Response.ok(out);
    }

    /**
     * The photo sent with the consult (thumb or full image), or else the sender's secure album file
     * of its image_id, to its sender and receiver.
     */
    static Response photo(Request req, String key) throws ApiError {
        int uid = Store.intOf(req.requireUser(), "physician_id", 0);
        JsonObject c = consultOf(req, AuthApi.parseInt(req.pathParam("id")), uid);
        String data = Store.stringOf(c, key);
        JsonObject file = c.has("_image") ? null : req.store.byId("secure_files", Store.intOf(c, "image_id", 0));
        if (file != null && Store.intOf(file, "physician_id", 0) == Store.intOf(c, "sender_id", 0)) {
            data = Store.stringOf(file, file.has(key) ? key : "_image");
        }
        if (data == null) return Response.error(404, "No photo");
        return new Response(200, "image/jpeg", Base64.getDecoder().decode(data));
    }
}
