package backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend (the server behind pref appServerUrl): an HTTPS server on
 * 127.0.0.1 with the self-signed certificate in stubs/server/stub.p12 (keystore password
 * "stubpass", alias "stub", SAN ip:127.0.0.1 and dns:localhost), its state in memory, seeded from
 * stubs/server/data.json.
 *
 * Run alone: java -cp gson-2.10.1.jar:classes backend.Server [port] [data.json] [stub.p12]
 * (defaults 8443, stubs/server/data.json, stubs/server/stub.p12, relative to the working folder).
 * The app then needs pref appServerUrl = "https://127.0.0.1:PORT" (no path, no trailing slash).
 *
 * Endpoints are added per area in the *Api classes, each with a register(Router) method.
 */
public final class Server {

    public static final String KEYSTORE_PASSWORD = "stubpass";

    private final HttpsServer http;
    private final ExecutorService executor;
    private final Store store;
    private final Router router = new Router();
    private volatile boolean logRequests;

    private Server(File dataFile, File keystore, int port) throws Exception {
        store = new Store(dataFile);
        AuthApi.register(router);
        SyncApi.register(router);
        MessagesApi.register(router);
        LinksApi.register(router);
        ConsultApi.register(router);
        OnCallApi.register(router);
        PatientApi.register(router);
        WardApi.register(router);
        LabApi.register(router);
        AccessApi.register(router);
        BulletinApi.register(router);
        EngagementApi.register(router);
        HomeApi.register(router);
        DirectoryApi.register(router);

        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(serverContext(keystore)));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::dispatch);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free one (see getPort). */
    public static Server start(int port, File dataFile, File keystore) throws Exception {
        return new Server(dataFile, keystore, port);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data.json");
        File keystore = new File(args.length > 2 ? args[2] : "stubs/server/stub.p12");
        Server server = start(port, data, keystore);
        server.logRequests = true;
        System.out.println("Backend stand-in listening on " + server.getBaseUrl()
                + " (data " + data.getPath() + "); set pref appServerUrl to that URL. Ctrl-C stops it.");
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** "https://127.0.0.1:PORT", the form pref appServerUrl must have. */
    public String getBaseUrl() {
        return "https://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /**
     * The last one-time password "sent" by if-v2/hosp/send-otp for the uid (the user's physician
     * id as text), or the last one sent to anyone when uid is null. There is no SMS or e-mail.
     */
    public static String lastOtp(String uid) {
        return AuthApi.lastOtp(uid);
    }

    /**
     * Signs a user in without a check-access-code call, for tests that store a signed-in user in
     * the app's database and prefs themselves. Returns false for an unknown access code.
     */
    public boolean signIn(String accessCode, String deviceId) {
        synchronized (store) {
            JsonObject user = store.userByAccessCode(accessCode);
            if (user == null) return false;
            store.openSession(user, deviceId == null ? "" : deviceId);
            return true;
        }
    }

    /** The user's notifications still pending on the server (api.php/user/removependingnotifications clears them). */
    public int pendingNotifications(String accessCode) {
        synchronized (store) {
            return Store.intOf(store.userByAccessCode(accessCode), "_pending_notifications", 0);
        }
    }

    /** The cloak calls placed through asterisk/cloakCall, as JSON text. */
    public String cloakCalls() {
        synchronized (store) {
            return store.table("cloak_calls").toString();
        }
    }

    /** Whether the user of the access code has an open session (signed in, not logged out). */
    public boolean signedIn(String accessCode) {
        synchronized (store) {
            JsonObject user = store.userByAccessCode(accessCode);
            return user != null && store.hasSession(user);
        }
    }

    /** The access requests sent for an organisation (api.php/hospital/{id}/request-access), as JSON text. */
    public String accessRequests(int organisationId) {
        synchronized (store) {
            return store.forOrganisation("access_requests", organisationId).toString();
        }
    }

    /** The procedure scheduling requests (api.php/procedure/{id}/schedule), as JSON text. */
    public String procedureRequests() {
        synchronized (store) {
            return store.table("procedure_requests").toString();
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Response response;
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        try {
            Request req = new Request(exchange, store, this);
            Router.Handler handler = router.find(req.method, req.path, req.pathParams);
            if (handler == null) {
                System.err.println("backend stand-in: no endpoint for " + line);
                response = Response.error(404, "No endpoint for " + req.method + " " + req.path);
            } else {
                synchronized (store) {
                    response = handler.handle(req);
                }
            }
        } catch (ApiError e) {
            response = Response.error(200, e.getMessage());
        } catch (Exception e) {
            System.err.println("backend stand-in: " + line + " failed: " + e);
            e.printStackTrace();
            response = Response.error(500, "Server error: " + e);
        }
        if (logRequests) System.out.println(line + " -> " + response.status);
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        if (response.location != null) exchange.getResponseHeaders().set("Location", response.location);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    /**
     * Server-side TLS from the provider first in line for "TLS": the JDK's, or Conscrypt, which
     * Robolectric puts first in each test (ConscryptMode ON). The JDK's TLS code cannot set itself
     * up once Conscrypt is first (its EC tables fail on Conscrypt's AlgorithmParameters), so the
     * engine is made here, at start, under the provider order in force.
     */
    private static SSLContext serverContext(File keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore.toPath())) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        ctx.createSSLEngine();
        return ctx;
    }
}
