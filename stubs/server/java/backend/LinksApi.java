package backend;

import com.google.gson.JsonObject;

import java.util.UUID;

/**
 * The token exchange behind util/LinkActions "$token" links: the app calls
 * api.php/{host path}/{oauth path}?grant_type&client_id&client_secret&api_key, api_key being the
 * user's access code, and reads {"access_token"} as plain JSON (no envelope). With the app's
 * default host path "https://portal.example" and oauth path "oauth/v2/token" the call arrives as
 * /api.php/https:/portal.example/oauth/v2/token. Issued tokens are kept in table "oauth_tokens".
 */
final class LinksApi {

    private LinksApi() {
    }

    static void register(Router r) {
        r.get("/api.php/{scheme}/{host}/oauth/v2/token", LinksApi::token);
    }

    static Response token(Request req) throws ApiError {
        JsonObject user = req.store.userByAccessCode(req.param("api_key"));
        if (user == null || !req.store.hasSession(user) || req.param("client_id", "").isEmpty()) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "invalid_client");
            return Response.json(401, error);
        }
        JsonObject row = new JsonObject();
        row.addProperty("physician_id", Store.intOf(user, "physician_id", 0));
        row.addProperty("client_id", req.param("client_id"));
        row.addProperty("access_token", UUID.randomUUID().toString().replace("-", ""));
        req.store.insert("oauth_tokens", row);
        JsonObject out = new JsonObject();
        out.addProperty("access_token", Store.stringOf(row, "access_token"));
        out.addProperty("token_type", "bearer");
        return Response.json(200, out);
    }
}
