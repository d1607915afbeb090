package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Lab results: they are messages (pms) to the user from the senders that a home component of the
 * user's organisation names in a menu item "physician" (value = the sender's id).
 * GET api.php/user/MarkReadAllLabResults confirms them all; POST api.php/user/pm-history answers
 * the user's messages again, as the app reloads them after that.
 */
final class LabApi {

    private LabApi() {
    }

    static void register(Router r) {
        r.get("/api.php/user/MarkReadAllLabResults", LabApi::markAllRead);
        r.post("/api.php/user/pm-history", LabApi::history);
    }

    static Response markAllRead(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        int uid = Store.intOf(user, "physician_id", 0);
        Set<Integer> labs = labSenders(req.store.organisationOf(user));
        String now = Store.now();
        int n = 0;
        for (JsonObject pm : req.store.rows("pms")) {
            if (Store.intOf(pm, "receiver_id", 0) != uid || !labs.contains(Store.intOf(pm, "sender_id", 0))) continue;
            if (pm.has("receipt_confirmed_at") && !pm.get("receipt_confirmed_at").isJsonNull()) continue;
            pm.addProperty("receipt_confirmed_at", now);
            pm.addProperty("updated_at", now);
            n++;
        }
        return Response.ok(n + " lab results marked as read");
    }

    /** Form {is_ceo_connect: 0|1}: the messages the user sent or received, of that kind. */
    static Response history(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        int uid = Store.intOf(user, "physician_id", 0);
        boolean ceo = "1".equals(req.param("is_ceo_connect"));
        JsonArray out = new JsonArray();
        for (JsonObject pm : req.store.rows("pms")) {
            if (Store.intOf(pm, "sender_id", 0) != uid && Store.intOf(pm, "receiver_id", 0) != uid) continue;
            boolean isCeo = pm.has("is_ceo_connect") && pm.get("is_ceo_connect").getAsBoolean();
            if (isCeo == ceo) out.add(Store.publicCopy(pm));
        }
        return Response.ok(out);
    }

    private static Set<Integer> labSenders(JsonObject org) {
        Set<Integer> ids = new HashSet<>();
        JsonElement components = org == null ? null : org.get("components");
        if (components == null || !components.isJsonArray()) return ids;
        for (JsonElement c : components.getAsJsonArray()) {
            JsonElement items = c.getAsJsonObject().get("menu_items");
            if (items == null || !items.isJsonArray()) continue;
            for (JsonElement i : items.getAsJsonArray()) {
                JsonObject item = i.getAsJsonObject();
                if (!"physician".equals(Store.stringOf(item, "name"))) continue;
                try {
                    ids.add(Integer.parseInt(Store.stringOf(item, "value")));
                } catch (RuntimeException ignored) {
                }
            }
        }
        return ids;
    }
}
