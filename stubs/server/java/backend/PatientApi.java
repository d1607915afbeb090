package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Patients: the care team (GET api.php/user/getPatients, POST api.php/patient/addMembers and
 * exitGroup), saving a patient's text fields (POST api.php/patient/{id}), the rounding list's "seen"
 * marks (if-v2/patient/markpatientseen, markallpatientsunseen) and the task states the patients
 * list shows (if-v2/patient/gettaskcountforpatient, getpatienttaskdetails). A user reaches only
 * the patients whose "physicians" list holds them, as in the sync. Open tasks are the
 * patient_tasks table: {id, patient_id, title, priority: "task"|"stat", done}. The patients list's
 * filter groups are the patient_groups table {id, hospital_id, name}; a patient belongs to the
 * group its "group" names. A patient's "privs" is what its care team may do on the care-team screen
 * (MucGroupInfoActivity): 1 leave it, 2 add members, 4 remove others.
 */
final class PatientApi {

    private static final String[] EDITABLE = {"notes", "issues", "lab", "meds", "hpi", "location"};

    private PatientApi() {
    }

    static void register(Router r) {
        r.get("/api.php/user/getPatients", PatientApi::patients);
        r.post("/api.php/patient/addMembers", PatientApi::addMembers);
        r.post("/api.php/patient/exitGroup", PatientApi::exitGroup);
        r.post("/api.php/patient/{id}", PatientApi::save);
        r.post("/if-v2/patient/markpatientseen", PatientApi::markSeen);
        r.post("/if-v2/patient/markallpatientsunseen", PatientApi::markAllUnseen);
        r.any("/if-v2/patient/gettaskcountforpatient", PatientApi::taskStates);
        r.post("/if-v2/patient/getpatienttaskdetails", PatientApi::patientsAndTaskStates);
        r.post("/if-v2/patient/admingroupsinsecuritygroups", PatientApi::groups);
        r.post("/if-v2/patient/patientsbyadmingroup", PatientApi::patientsOfGroup);
        r.get("/view-to-do-patient-task-mobile", PatientApi::tasksPage);
        r.get("/view-patient-task/mobile/{id}", PatientApi::tasksPage);
        r.get("/pub/patient-info-update/mobile/{id}", PatientApi::infoPage);
    }

    /** The user's patient with that id, or "Patient not found". */
    private static JsonObject patientOf(Request req, JsonObject user, int id) throws ApiError {
        JsonObject p = req.store.byId("patients", id);
        if (p == null || p.has("deleted_at") && !p.get("deleted_at").isJsonNull()
                || !Store.contains(p.get("physicians"), Store.intOf(user, "physician_id", 0))) {
            throw new ApiError("Patient not found");
        }
        return p;
    }

    /** Form {notes, issues, lab, meds, hpi, location}: stores them, answers the patient. */
    static Response save(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        JsonObject p = patientOf(req, user, parse(req.pathParam("id")));
        for (String key : EDITABLE) {
            String v = req.param(key);
            if (v != null) p.addProperty(key, v);
        }
        p.addProperty("last_updated_by", Store.intOf(user, "physician_id", 0));
        p.addProperty("updated_at", Store.now());
        return Response.ok(Store.publicCopy(p));
    }

    /** Query {patient_ids} (JSON array text): the user's patients among them, as the sync sends them. */
    static Response patients(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        JsonArray out = new JsonArray();
        for (int id : MessagesApi.ids(req.param("patient_ids", "[]"))) {
            JsonObject p = req.store.byId("patients", id);
            if (p != null && Store.contains(p.get("physicians"), Store.intOf(user, "physician_id", 0))) out.add(Store.publicCopy(p));
        }
        return Response.ok(out);
    }

    /** Form {patient_id, ids (JSON array text)}: the whole new care team; its new physicians join. Answers the patient. */
    static Response addMembers(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        JsonObject p = careTeamOf(req, user, 2);
        JsonArray team = p.getAsJsonArray("physicians");
        for (int id : MessagesApi.ids(req.param("ids", "[]"))) {
            JsonObject physician = req.store.byId("physicians", id);
            if (physician != null && Store.intOf(physician, "hospital_id", 0) == Store.intOf(p, "hospital_id", 0)
                    && !Store.contains(team, id)) team.add(id);
        }
        p.addProperty("updated_at", Store.now());
        return Response.ok(Store.publicCopy(p));
    }

    /** Form {patient_id, ids (JSON array text)}: those leave the care team (the user alone for "exit"). Answers the patient. */
    static Response exitGroup(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        List<Integer> leaving = MessagesApi.ids(req.param("ids", "[]"));
        boolean exit = leaving.size() == 1 && leaving.get(0) == Store.intOf(user, "physician_id", 0);
        JsonObject p = careTeamOf(req, user, exit ? 1 : 4);
        JsonArray kept = new JsonArray();
        for (JsonElement id : p.getAsJsonArray("physicians")) {
            if (!leaving.contains(id.getAsInt())) kept.add(id);
        }
        p.add("physicians", kept);
        p.addProperty("updated_at", Store.now());
        return Response.ok(Store.publicCopy(p));
    }

    /** The user's patient of form field patient_id, whose privs allow the change. */
    private static JsonObject careTeamOf(Request req, JsonObject user, int privilege) throws ApiError {
        JsonObject p = patientOf(req, user, req.intParam("patient_id", 0));
        if ((Store.intOf(p, "privs", 0) & privilege) == 0) throw new ApiError("You cannot change this patient's care team");
        return p;
    }

    /** Form {patient_id}: sets last_seen_date to now, answers the patient. */
    static Response markSeen(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        JsonObject p = patientOf(req, user, req.intParam("patient_id", 0));
        p.addProperty("last_seen_date", Store.now());
        p.addProperty("updated_at", Store.now());
        return Response.ok(Store.publicCopy(p));
    }

    /** Clears last_seen_date of every patient of the user. */
    static Response markAllUnseen(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        int uid = Store.intOf(user, "physician_id", 0);
        for (JsonObject p : req.store.rows("patients")) {
            if (Store.contains(p.get("physicians"), uid)) {
                p.add("last_seen_date", JsonNull.INSTANCE);
                p.addProperty("updated_at", Store.now());
            }
        }
        return Response.ok("ok");
    }

    static Response taskStates(Request req) throws ApiError {
        return Response.ok(states(req, req.requireUser()));
    }

    /** Answers {patients: [the user's patients], status: {patient id: "stat"|"task"}}. */
    static Response patientsAndTaskStates(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        int uid = Store.intOf(user, "physician_id", 0);
        JsonArray patients = new JsonArray();
        for (JsonObject p : req.store.rows("patients")) {
            if (Store.contains(p.get("physicians"), uid)) patients.add(Store.publicCopy(p));
        }
        JsonObject out = new JsonObject();
        out.add("patients", patients);
        out.add("status", states(req, user));
        return Response.ok(out);
    }

    /** The organisation's patient groups: [{id, name}]. */
    static Response groups(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        int orgId = Store.intOf(req.store.organisationOf(user), "id", 0);
        JsonArray out = new JsonArray();
        for (JsonObject g : req.store.forOrganisation("patient_groups", orgId)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(Store.intOf(g, "id", 0)));
            o.addProperty("name", Store.stringOf(g, "name"));
            out.add(o);
        }
        return Response.ok(out);
    }

    /** Form {group_id}: the user's patients in that group, [{id, first_name, last_name}]. */
    static Response patientsOfGroup(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        int uid = Store.intOf(user, "physician_id", 0);
        int orgId = Store.intOf(req.store.organisationOf(user), "id", 0);
        JsonObject group = req.store.byId("patient_groups", req.intParam("group_id", 0));
        if (group == null || Store.intOf(group, "hospital_id", orgId) != orgId) throw new ApiError("Group not found");
        JsonArray out = new JsonArray();
        for (JsonObject p : req.store.rows("patients")) {
            if (!Store.contains(p.get("physicians"), uid)) continue;
            if (!Store.stringOf(group, "name").equals(Store.stringOf(p, "group"))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", Store.intOf(p, "id", 0));
            o.addProperty("first_name", Store.stringOf(p, "first_name"));
            o.addProperty("last_name", Store.stringOf(p, "last_name"));
            out.add(o);
        }
        return Response.ok(out);
    }

    /** Per patient of the user with open tasks: "stat" when any is stat, else "task". */
    private static JsonObject states(Request req, JsonObject user) {
        int uid = Store.intOf(user, "physician_id", 0);
        JsonObject out = new JsonObject();
        for (JsonObject t : req.store.rows("patient_tasks")) {
            JsonObject p = req.store.byId("patients", Store.intOf(t, "patient_id", 0));
            if (p == null || !Store.contains(p.get("physicians"), uid)) continue;
            if (t.has("done") && t.get("done").getAsBoolean()) continue;
            String key = String.valueOf(Store.intOf(p, "id", 0));
            if (!"stat".equals(Store.stringOf(out, key))) out.addProperty(key, Store.stringOf(t, "priority"));
        }
        return out;
    }

    /** The web pages the app opens in a WebView (headers of ServerApi.getCommonHeaders). */
    static Response tasksPage(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        String only = req.pathParam("id");
        StringBuilder html = new StringBuilder("<html><body><h3>Open tasks</h3><ul>");
        for (JsonObject t : req.store.rows("patient_tasks")) {
            if (t.has("done") && t.get("done").getAsBoolean()) continue;
            JsonObject p = req.store.byId("patients", Store.intOf(t, "patient_id", 0));
            if (p == null || !Store.contains(p.get("physicians"), Store.intOf(user, "physician_id", 0))) continue;
            if (only != null && parse(only) != Store.intOf(p, "id", 0)) continue;
            html.append("<li>").append(esc(Store.stringOf(p, "last_name") + ", " + Store.stringOf(p, "first_name")))
                    .append(": ").append(esc(Store.stringOf(t, "title"))).append(" (").append(esc(Store.stringOf(t, "priority")))
                    .append(")</li>");
        }
        return html(html.append("</ul></body></html>").toString());
    }

    static Response infoPage(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        JsonObject p = patientOf(req, user, parse(req.pathParam("id")));
        StringBuilder html = new StringBuilder("<html><body><h3>")
                .append(esc(Store.stringOf(p, "last_name") + ", " + Store.stringOf(p, "first_name"))).append("</h3><dl>");
        for (String key : new String[] {"birthdate", "location", "issues", "hpi", "lab", "meds", "notes"}) {
            html.append("<dt>").append(key).append("</dt><dd>").append(esc(Store.stringOf(p, key))).append("</dd>");
        }
        return html(html.append("</dl></body></html>").toString());
    }

    static Response html(String text) {
        return new Response(200, "text/html; charset=utf-8", text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
