package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;

/**
 * What a handler answers. JSON answers use the envelope that misc/ServerResponse reads:
 * {"request_completed_at": "yyyy-MM-dd HH:mm:ss" (UTC), "response": ...} or {..., "error": text}.
 */
final class Response {

    /** Nulls are written out: the app tells a JSON null ("pin": null) from a missing key. */
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    final int status;
    final String contentType;
    final byte[] body;
    /** Set for a redirect (a web page's answer); Server.dispatch sends it as the Location header. */
    String location;

    Response(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    static Response ok(JsonElement payload) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("request_completed_at", Store.now());
        envelope.add("response", payload);
        return json(200, envelope);
    }

    static Response ok(String message) {
        return ok(new JsonPrimitive(message));
    }

    static Response error(int status, String message) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("request_completed_at", Store.now());
        envelope.addProperty("error", message);
        return json(status, envelope);
    }

    static Response json(int status, JsonElement json) {
        return new Response(status, "application/json; charset=utf-8",
                GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }
}
