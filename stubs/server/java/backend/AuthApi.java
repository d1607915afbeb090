package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Organisation list, sign-in (access code or user name + password), the one-time-password way to
 * recover an access code, setting the PIN, and logout.
 *
 * The app has no session token: after sign-in it sends the user's access code in the X-ACCESSCODE
 * header of every call (ServerApi.addCommonHeaders). So a session here is "this access code is
 * signed in"; sign-in opens it, logout ends it, and calls that need a user refuse without one.
 */
final class AuthApi {

    private AuthApi() {
    }

    static void register(Router r) {
        r.get("/api.php/hospital", AuthApi::organisations);
        r.post("/api.php/user/check-access-code", AuthApi::checkAccessCode);
        r.post("/if-v2/hosp/find-user", AuthApi::findUser);
        r.post("/if-v2/hosp/send-otp", AuthApi::sendOtp);
        r.post("/if-v2/hosp/verify-otp", AuthApi::verifyOtp);
        r.post("/api.php/user/setpin", AuthApi::setPin);
        r.post("/api.php/user/logout", AuthApi::logout);
    }

    /** One pending one-time password. */
    private static final class Otp {
        final String code;
        final long expiresAt;
        int wrongTries;

        Otp(String code, long expiresAt) {
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    /** Five minutes, as the app's OTP screen counts down. */
    private static final long OTP_LIFETIME_MS = 5 * 60 * 1000L;
    private static final int OTP_MAX_WRONG = 3;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** uid to its pending code; static so tests can read what was "sent" (there is no SMS). */
    private static final Map<String, Otp> PENDING_OTPS = new HashMap<>();
    private static String lastOtp;

    static synchronized String lastOtp(String uid) {
        if (uid == null) return lastOtp;
        Otp otp = PENDING_OTPS.get(uid);
        return otp == null ? null : otp.code;
    }

    // ---- GET api.php/hospital ---------------------------------------------------------------

    /** The organisations the login screen offers: [{id, name, logo, city, state, api_url, access}]. */
    static Response organisations(Request req) {
        JsonArray list = new JsonArray();
        for (JsonObject org : req.store.rows("organisations")) {
            list.add(publicOrganisation(org, req));
        }
        return Response.ok(list);
    }

    /**
     * api_url is this server's own address: LoginActivity and SyncerService store it as the
     * server URL, so it must keep the app here.
     */
    static JsonObject publicOrganisation(JsonObject org, Request req) {
        JsonObject o = new JsonObject();
        for (String key : new String[] {"id", "name", "logo", "city", "state", "access"}) {
            if (org.has(key)) o.add(key, org.get(key));
        }
        o.addProperty("api_url", req.baseUrl());
        return o;
    }

    // ---- POST api.php/user/check-access-code ------------------------------------------------

    /**
     * Form {access_code, hid} (LoginActivity, AccessRequestActivity) or {username, password, hid}
     * (LoginActivity's user name login). Answers {user: {physician fields, access_code, pin},
     * hospital: {...}} and opens the session; a wrong credential answers {"error": text}.
     */
    static Response checkAccessCode(Request req) throws ApiError {
        String code = req.param("access_code");
        String username = req.param("username");
        JsonObject user;
        if (code != null && !code.trim().isEmpty()) {
            user = req.store.userByAccessCode(code);
            if (user == null) throw new ApiError("Invalid access code.");
        } else if (username != null && !username.trim().isEmpty()) {
            user = req.store.userByUsername(username);
            String password = req.form.get("password");
            if (user == null || password == null || !password.equals(Store.stringOf(user, "password"))) {
                throw new ApiError("Invalid username or password.");
            }
        } else {
            throw new ApiError("Please, enter your access code!");
        }

        JsonObject org = req.store.organisationOf(user);
        String hid = req.param("hid", "").trim();
        if (org == null || (!hid.isEmpty() && !hid.equals(String.valueOf(Store.intOf(org, "id", 0))))) {
            throw new ApiError("This account does not belong to the selected organization.");
        }

        req.store.openSession(user, req.deviceId());

        JsonObject payload = new JsonObject();
        payload.add("user", loginUser(req.store, user));
        payload.add("hospital", publicOrganisation(org, req));
        return Response.ok(payload);
    }

    /** The physician record plus what sign-in adds: access_code and pin (JSON null when unset). */
    static JsonObject loginUser(Store store, JsonObject user) {
        JsonObject o = Store.publicCopy(store.physicianOf(user));
        o.addProperty("access_code", Store.stringOf(user, "access_code"));
        String pin = Store.stringOf(user, "pin");
        if (pin == null) o.add("pin", JsonNull.INSTANCE); else o.addProperty("pin", pin);
        return o;
    }

    // ---- POST if-v2/hosp/find-user, send-otp, verify-otp ------------------------------------

    /** Form {hid, email}: answers {uid, email, cell}, the contact points masked (null if none). */
    static Response findUser(Request req) throws ApiError {
        JsonObject user = req.store.userByEmail(req.param("email"));
        JsonObject org = user == null ? null : req.store.organisationOf(user);
        String hid = req.param("hid", "").trim();
        if (org == null || (!hid.isEmpty() && !hid.equals(String.valueOf(Store.intOf(org, "id", 0))))) {
            throw new ApiError("No account was found for this email address.");
        }
        JsonObject o = new JsonObject();
        o.addProperty("uid", String.valueOf(Store.intOf(user, "physician_id", 0)));
        o.addProperty("email", mask(Store.stringOf(user, "email"), true));
        o.addProperty("cell", mask(Store.stringOf(user, "cell"), false));
        return Response.ok(o);
    }

    /** Form {uid, option: email|cell}: makes a new 6-digit code and answers {message}. */
    static Response sendOtp(Request req) throws ApiError {
        String uid = req.param("uid", "");
        JsonObject user = req.store.userById(parseInt(uid));
        if (user == null) throw new ApiError("Unknown account.");
        boolean byEmail = "email".equals(req.param("option"));
        String to = Store.stringOf(user, byEmail ? "email" : "cell");
        if (to == null) throw new ApiError("This account has no " + (byEmail ? "email address." : "cell number."));

        String code = String.format("%06d", RANDOM.nextInt(1000000));
        synchronized (AuthApi.class) {
            PENDING_OTPS.put(uid, new Otp(code, System.currentTimeMillis() + OTP_LIFETIME_MS));
            lastOtp = code;
        }
        JsonObject o = new JsonObject();
        o.addProperty("message", "A one-time password has been sent to " + mask(to, byEmail) + ".");
        return Response.ok(o);
    }

    /**
     * Form {hid, uid, otp}: answers {accessCode} on the right code, {retry: true} on a wrong one,
     * {contact_support: true} after three wrong ones and {request_new: true} when no code is
     * pending or it has expired.
     */
    static Response verifyOtp(Request req) {
        String uid = req.param("uid", "");
        String given = req.param("otp", "").trim();
        JsonObject o = new JsonObject();
        synchronized (AuthApi.class) {
            Otp otp = PENDING_OTPS.get(uid);
            JsonObject user = req.store.userById(parseInt(uid));
            if (otp == null || user == null || System.currentTimeMillis() > otp.expiresAt) {
                PENDING_OTPS.remove(uid);
                o.addProperty("request_new", true);
            } else if (otp.code.equals(given)) {
                PENDING_OTPS.remove(uid);
                o.addProperty("accessCode", Store.stringOf(user, "access_code"));
            } else if (++otp.wrongTries >= OTP_MAX_WRONG) {
                PENDING_OTPS.remove(uid);
                o.addProperty("contact_support", true);
            } else {
                o.addProperty("retry", true);
            }
        }
        return Response.ok(o);
    }

    // ---- POST api.php/user/setpin -----------------------------------------------------------

    /** Form {pin} (SetPinActivity): stores the signed-in user's PIN, sent back by later syncs. */
    static Response setPin(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        String pin = req.param("pin", "").trim();
        if (!pin.matches("\\d{4,8}")) throw new ApiError("The PIN must be 4 to 8 digits.");
        user.addProperty("pin", pin);
        JsonObject o = new JsonObject();
        o.addProperty("message", "PIN updated.");
        return Response.ok(o);
    }

    // ---- POST api.php/user/logout -----------------------------------------------------------

    /**
     * Form {reason} (App.logoutRemotely: "user_logout", "pin_failure"); the query the app's
     * url_build_params adds is ignored. Ends the session of the X-ACCESSCODE user; when that header
     * is missing (AuthUtil.logout clears the stored code while this call is still queued) it ends
     * the sessions opened from the same X-UDID.
     */
    static Response logout(Request req) throws ApiError {
        JsonObject user = req.store.userByAccessCode(req.header("X-ACCESSCODE"));
        if (user != null && req.store.hasSession(user)) {
            req.store.endSession(user);
        } else if (req.header("X-ACCESSCODE") != null || req.store.endSessionsOfDevice(req.deviceId()) == 0) {
            throw new ApiError("Authentication required!");
        }
        JsonObject o = new JsonObject();
        o.addProperty("message", "Logged out.");
        o.addProperty("reason", req.param("reason", ""));
        return Response.ok(o);
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** The number in s, or -1 where s holds none (no row has that id). */
    static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /** "a****@host" for an address, "******0111" for a number; null stays null. */
    private static String mask(String value, boolean email) {
        if (value == null) return null;
        if (email) {
            int at = value.indexOf('@');
            if (at <= 1) return value;
            return value.charAt(0) + "****" + value.substring(at);
        }
        if (value.length() <= 4) return value;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length() - 4; i++) sb.append('*');
        return sb.append(value.substring(value.length() - 4)).toString();
    }
}
