package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * On call: who is on call in one category at a time (POST api.php/on-call/schedule) and the
 * signed-in user's own on-call shifts of one month (POST if-v2/oncall/myoncall). Both read the
 * on_call_schedules table of data.json: {id, hospital_id, category_id, physician_id, start, end},
 * start and end in "yyyy-MM-dd HH:mm:ss"; the categories are the on_call_categories table that the
 * sync sends as "on-call".
 */
final class OnCallApi {

    private OnCallApi() {
    }

    static void register(Router r) {
        r.post("/api.php/on-call/schedule", OnCallApi::schedule);
        r.post("/if-v2/oncall/myoncall", OnCallApi::myOnCall);
    }

    /**
     * Form {id: category id, date: "yyyy-MM-dd HH:mm:ss"}: answers {"data": [physician, ...]}, the
     * physicians whose shift in that category covers the date, in shift order.
     */
    static Response schedule(Request req) throws ApiError {
        req.requireUser();
        int categoryId = req.intParam("id", 0);
        String date = req.param("date", Store.now());
        JsonArray data = new JsonArray();
        for (JsonObject s : req.store.rows("on_call_schedules")) {
            if (Store.intOf(s, "category_id", 0) != categoryId) continue;
            if (date.compareTo(Store.stringOf(s, "start")) < 0 || date.compareTo(Store.stringOf(s, "end")) >= 0) continue;
            JsonObject p = req.store.byId("physicians", Store.intOf(s, "physician_id", 0));
            if (p != null) data.add(Store.publicCopy(p));
        }
        JsonObject out = new JsonObject();
        out.add("data", data);
        return Response.ok(out);
    }

    /**
     * Form {month: 1-12, year}: answers [{category name: [{start_time, end_time, agency_name,
     * location_name, name}]}], one object per category, for the user's shifts that overlap the
     * month. Times are "HHmm"; name is the shift's period.
     */
    static Response myOnCall(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        int uid = Store.intOf(user, "physician_id", 0);
        int month = req.intParam("month", 0);
        int year = req.intParam("year", 0);
        if (month < 1 || month > 12 || year <= 0) throw new ApiError("Invalid month or year");
        String from = String.format("%04d-%02d-01 00:00:00", year, month);
        String to = month == 12 ? String.format("%04d-01-01 00:00:00", year + 1)
                : String.format("%04d-%02d-01 00:00:00", year, month + 1);

        Map<String, JsonArray> byCategory = new LinkedHashMap<>();
        for (JsonObject s : req.store.rows("on_call_schedules")) {
            if (Store.intOf(s, "physician_id", 0) != uid) continue;
            String start = Store.stringOf(s, "start");
            String end = Store.stringOf(s, "end");
            if (start.compareTo(to) >= 0 || end.compareTo(from) <= 0) continue;
            JsonObject category = req.store.byId("on_call_categories", Store.intOf(s, "category_id", 0));
            if (category == null) continue;
            JsonObject location = req.store.byId("agency_locations", Store.intOf(category, "location_id", 0));
            JsonObject entry = new JsonObject();
            entry.addProperty("start_time", start.substring(11, 13) + start.substring(14, 16));
            entry.addProperty("end_time", end.substring(11, 13) + end.substring(14, 16));
            String agency = Store.stringOf(category, "agency_name");
            entry.addProperty("agency_name", agency == null ? "" : agency);
            String locationName = location == null ? null : Store.stringOf(location, "name");
            entry.addProperty("location_name", locationName == null ? "" : locationName);
            entry.addProperty("name", start.substring(0, 16) + " - " + end.substring(0, 16));
            byCategory.computeIfAbsent(Store.stringOf(category, "name"), k -> new JsonArray()).add(entry);
        }
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonArray> e : byCategory.entrySet()) {
            JsonObject o = new JsonObject();
            o.add(e.getKey(), e.getValue());
            out.add(o);
        }
        return Response.ok(out);
    }
}
