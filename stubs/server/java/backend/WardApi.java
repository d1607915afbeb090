package backend;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

/**
 * Rooms and beds (POST api.php/beds/{id}/setStatus, the beds table the sync sends) and procedure
 * scheduling requests (GET api.php/procedure/{id}/schedule, kept in the procedure_requests table).
 */
final class WardApi {

    /** The keys of RoomCursorAdapter.statuses. */
    private static final List<String> BED_STATUSES = Arrays.asList("clean", "dirty", "isolation", "stat",
            "contaminated", "in-progress", "notready", "occupied", "pending");

    private static final String[] PATIENT_FIELDS = {"patient_first_name", "patient_last_name",
            "patient_birthdate", "patient_ssn", "patient_phone", "patient_email", "special_instructions"};

    private WardApi() {
    }

    static void register(Router r) {
        r.post("/api.php/beds/{id}/setStatus", WardApi::setBedStatus);
        r.get("/api.php/procedure/{id}/schedule", WardApi::scheduleProcedure);
    }

    /** Form {bed_status, comments}: stores both on the user's organisation's bed, answers the bed. */
    static Response setBedStatus(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        JsonObject bed = ofUsersOrganisation(req, user, "beds", req.pathParam("id"), "Room not found");
        String status = req.param("bed_status");
        if (!BED_STATUSES.contains(status)) throw new ApiError("Unknown bed status");
        bed.addProperty("bed_status", status);
        bed.addProperty("comments", req.param("comments", ""));
        bed.addProperty("updated_at", Store.now());
        return Response.ok(Store.publicCopy(bed));
    }

    /**
     * Query {patient_first_name, patient_last_name, patient_birthdate, patient_ssn, patient_phone,
     * [patient_email], special_instructions}: keeps the request, answers it with its id.
     */
    static Response scheduleProcedure(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        JsonObject procedure = ofUsersOrganisation(req, user, "procedures", req.pathParam("id"), "Procedure not found");
        JsonObject row = new JsonObject();
        row.addProperty("procedure_id", Store.intOf(procedure, "id", 0));
        row.addProperty("requested_by", Store.intOf(user, "physician_id", 0));
        for (String key : PATIENT_FIELDS) {
            String v = req.param(key);
            if (v != null) row.addProperty(key, v);
        }
        return Response.ok(Store.publicCopy(req.store.insert("procedure_requests", row)));
    }

    private static JsonObject ofUsersOrganisation(Request req, JsonObject user, String table, String id, String missing)
            throws ApiError {
        int orgId = Store.intOf(req.store.organisationOf(user), "id", 0);
        try {
            JsonObject row = req.store.byId(table, Integer.parseInt(id));
            if (row != null && Store.intOf(row, "hospital_id", orgId) == orgId) return row;
        } catch (NumberFormatException ignored) {
        }
        throw new ApiError(missing);
    }
}
