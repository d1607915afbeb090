package backend;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

/**
 * What the sign-in screens reach besides AuthApi: the organisation's web login page (LoginActivity
 * opens /hosp-login/{id} in a browser tab and waits for the return link; LoginHelpActivity opens the
 * same page as /saml/saml_login, for a user of any organisation), the request-access page and form
 * (LoginActivity's button, RequestAccessActivity) and the log upload of the developer tools (SyncSettingsActivity).
 */
final class AccessApi {

    private AccessApi() {
    }

    static void register(Router r) {
        r.get("/hosp-login/{id}", AccessApi::webLoginPage);
        r.post("/hosp-login/{id}", AccessApi::webLogin);
        r.get("/saml/saml_login", AccessApi::webLoginPage);
        r.post("/saml/saml_login", AccessApi::webLogin);
        r.get("/access-request/mobile/{id}", AccessApi::requestAccessPage);
        r.post("/api.php/hospital/{id}/request-access", AccessApi::requestAccess);
        r.post("/api.php/user/logs", AccessApi::logs);
    }

    // ---- GET/POST hosp-login/{id} -----------------------------------------------------------

    /**
     * The web login form. The app's tab sends the scheme of its return link in the UH-AUTH-REDIRECT
     * header; the form carries it on to the POST.
     */
    static Response webLoginPage(Request req) {
        return page(req, null);
    }

    /**
     * Form {username, password, redirect}: on the organisation's user (any organisation's at
     * saml/saml_login) with that password, answers
     * a redirect to "<redirect>://login?access_code=CODE" (LoginActivity.handleWebLoginReturn);
     * otherwise the form again with the error.
     */
    static Response webLogin(Request req) {
        JsonObject user = req.store.userByUsername(req.param("username"));
        String password = req.form.get("password");
        JsonObject userOrg = user == null ? null : req.store.organisationOf(user);
        String id = req.pathParam("id");
        JsonObject org = id == null ? userOrg : req.store.byId("organisations", AuthApi.parseInt(id));
        if (org == null || userOrg != org || password == null || !password.equals(Store.stringOf(user, "password"))) {
            return page(req, "Invalid username or password.");
        }
        String scheme = req.param("redirect", req.header("UH-AUTH-REDIRECT"));
        if (scheme == null || scheme.isEmpty()) return page(req, "No return link was given by the app.");
        Response r = new Response(302, "text/html; charset=utf-8", new byte[0]);
        r.location = scheme + "://login?access_code=" + Store.stringOf(user, "access_code");
        return r;
    }

    private static Response page(Request req, String error) {
        String redirect = req.param("redirect", req.header("UH-AUTH-REDIRECT"));
        String html = "<html><body><form method=\"post\">"
                + (error == null ? "" : "<p>" + PatientApi.esc(error) + "</p>")
                + "<input name=\"username\"/><input name=\"password\" type=\"password\"/>"
                + "<input type=\"hidden\" name=\"redirect\" value=\"" + PatientApi.esc(redirect) + "\"/>"
                + "<button type=\"submit\">Sign in</button></form></body></html>";
        return PatientApi.html(html);
    }

    // ---- POST api.php/hospital/{id}/request-access ------------------------------------------

    /**
     * The request-access page the login screen opens in a browser (R.string.access_request_url):
     * the form of RequestAccessActivity, posting to request-access below. For -1 (no organisation
     * chosen: the public dashboard, LoginHelpActivity) the organisations to pick, each a link to its page.
     */
    static Response requestAccessPage(Request req) throws ApiError {
        JsonObject org = req.store.byId("organisations", AuthApi.parseInt(req.pathParam("id")));
        if ("-1".equals(req.pathParam("id"))) {
            StringBuilder html = new StringBuilder("<html><body><p>Request access to</p><ul>");
            for (JsonObject o : req.store.rows("organisations")) {
                html.append("<li><a href=\"/access-request/mobile/").append(Store.intOf(o, "id", 0)).append("\">")
                        .append(PatientApi.esc(Store.stringOf(o, "name"))).append("</a></li>");
            }
            return PatientApi.html(html.append("</ul></body></html>").toString());
        }
        if (org == null) throw new ApiError("Unknown organization.");
        String html = "<html><body><p>Request access to " + PatientApi.esc(Store.stringOf(org, "name")) + "</p>"
                + "<form method=\"post\" action=\"/api.php/hospital/" + Store.intOf(org, "id", 0) + "/request-access\">"
                + "<input name=\"first_name\"/><input name=\"last_name\"/><input name=\"email\"/>"
                + "<button type=\"submit\">Send</button></form></body></html>";
        return PatientApi.html(html);
    }

    /** Form {first_name, last_name, email}: stored for the organisation's administrators. */
    static Response requestAccess(Request req) throws ApiError {
        int orgId = AuthApi.parseInt(req.pathParam("id"));
        if (req.store.byId("organisations", orgId) == null) throw new ApiError("Unknown organization.");
        JsonObject row = new JsonObject();
        row.addProperty("hospital_id", orgId);
        for (String key : new String[] {"first_name", "last_name", "email"}) {
            String v = req.param(key, "").trim();
            if (v.isEmpty()) throw new ApiError("Please, fill all required fields");
            row.addProperty(key, v);
        }
        req.store.insert("access_requests", row);
        JsonObject o = new JsonObject();
        o.addProperty("message", "Your request has been sent.");
        return Response.ok(o);
    }

    // ---- POST api.php/user/logs -------------------------------------------------------------

    /** Multipart {user_id, logs (file)}: kept per device. */
    static Response logs(Request req) throws ApiError {
        if (req.files.isEmpty()) throw new ApiError("No log file was sent.");
        JsonObject row = new JsonObject();
        row.addProperty("user_id", req.param("user_id", "0"));
        row.addProperty("device", req.deviceId());
        row.addProperty("log", new String(req.files.get(0).data, StandardCharsets.UTF_8));
        req.store.insert("user_logs", row);
        JsonObject o = new JsonObject();
        o.addProperty("message", "Logs received.");
        return Response.ok(o);
    }
}
