package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * News read receipts, event views and RSVPs, survey-question read receipts and survey answers
 * (api.php/news, api.php/event, api.php/surveyquestion, api.php/hospital/{id}/feedback). What a
 * user did is kept on the row under "_per_user" (physician id to the row's per-user fields, e.g.
 * read_at, viewed_at, answered_at) or "_rsvps", and the sync lays it over the row it sends that
 * user (forUser). The app reads only whether a body came back, so each answers {"response": "ok"}.
 */
final class BulletinApi {

    private BulletinApi() {
    }

    static void register(Router r) {
        r.get("/api.php/news/{id}/confirm-read", req -> stamp(req, "news", "read_at"));
        r.get("/api.php/event/{id}/confirm-viewed", req -> stamp(req, "events", "viewed_at"));
        r.get("/api.php/surveyquestion/{id}/confirm-read", req -> stamp(req, "questions", "read_at"));
        r.get("/api.php/event/{id}/rsvp", BulletinApi::rsvp);
        r.get("/api.php/hospital/{id}/feedback", BulletinApi::feedback);
    }

    /** Sets the user's per-user field (read_at, viewed_at) of the row to now. */
    private static Response stamp(Request req, String table, String field) throws ApiError {
        JsonObject user = req.requireUser();
        JsonObject row = rowOf(req, table, user);
        perUser(row, user).addProperty(field, Store.now());
        return Response.ok("ok");
    }

    /** Query rsvp_status: 0 yes, 1 maybe, 2 no (CalendarEventActivity.sendRsvp*). */
    private static Response rsvp(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        JsonObject event = rowOf(req, "events", user);
        int status = req.intParam("rsvp_status", -1);
        if (status < 0 || status > 2) throw new ApiError("Invalid RSVP status");
        if (!event.has("_rsvps") || !event.get("_rsvps").isJsonObject()) event.add("_rsvps", new JsonObject());
        event.getAsJsonObject("_rsvps").addProperty(physicianId(user), status);
        return Response.ok("ok");
    }

    /**
     * Query feedback: a JSON object text of question id to answer, e.g. {"2":"Yes"}. Each answer
     * is kept under the question's "_answers" and the question marked answered for the user.
     */
    private static Response feedback(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        JsonObject org = req.store.organisationOf(user);
        if (Store.intOf(org, "id", 0) != Integer.parseInt(req.pathParam("id"))) throw new ApiError("Invalid hospital");
        JsonObject answers;
        try {
            answers = JsonParser.parseString(req.param("feedback", "")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError("Invalid feedback");
        }
        for (Map.Entry<String, JsonElement> a : answers.entrySet()) {
            JsonObject q;
            try {
                q = req.store.byId("questions", Integer.parseInt(a.getKey()));
            } catch (NumberFormatException e) {
                q = null;
            }
            if (q == null || Store.intOf(q, "hospital_id", Store.intOf(org, "id", 0)) != Store.intOf(org, "id", 0)) {
                throw new ApiError("Unknown question " + a.getKey());
            }
            if (!q.has("_answers")) q.add("_answers", new JsonObject());
            q.getAsJsonObject("_answers").add(physicianId(user), a.getValue().deepCopy());
            perUser(q, user).addProperty("answered_at", Store.now());
        }
        return Response.ok("ok");
    }

    /** The rows of an organisation's table as the user sees them: their per-user fields laid over. */
    static JsonArray forUser(Store store, String table, int orgId, int uid) {
        JsonArray out = new JsonArray();
        for (JsonObject row : store.forOrganisation(table, orgId)) out.add(forUser(row, uid));
        return out;
    }

    static JsonObject forUser(JsonObject row, int uid) {
        JsonObject copy = Store.publicCopy(row);
        JsonElement all = row.get("_per_user");
        if (all != null && all.isJsonObject() && all.getAsJsonObject().has(String.valueOf(uid))) {
            for (Map.Entry<String, JsonElement> e : all.getAsJsonObject().getAsJsonObject(String.valueOf(uid)).entrySet()) {
                copy.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        return copy;
    }

    private static JsonObject rowOf(Request req, String table, JsonObject user) throws ApiError {
        JsonObject row;
        try {
            row = req.store.byId(table, Integer.parseInt(req.pathParam("id")));
        } catch (NumberFormatException e) {
            row = null;
        }
        int orgId = Store.intOf(req.store.organisationOf(user), "id", 0);
        if (row == null || Store.intOf(row, "hospital_id", orgId) != orgId) throw new ApiError("Not found");
        return row;
    }

    private static JsonObject perUser(JsonObject row, JsonObject user) {
        if (!row.has("_per_user") || !row.get("_per_user").isJsonObject()) row.add("_per_user", new JsonObject());
        JsonObject all = row.getAsJsonObject("_per_user");
        if (!all.has(physicianId(user))) all.add(physicianId(user), new JsonObject());
        return all.getAsJsonObject(physicianId(user));
    }

    private static String physicianId(JsonObject user) {
        return String.valueOf(Store.intOf(user, "physician_id", 0));
    }
}
