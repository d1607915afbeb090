package com.rennotia.practiceunite;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.SyncerService;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.util.AuthUtil;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import backend.Server;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

/**
 * Starts the backend stand-in (stubs/server) in this test JVM, once, on a free port of 127.0.0.1,
 * makes the JVM trust its self-signed certificate, and points the app at it.
 *
 * Use: TestBackend.useIn(RuntimeEnvironment.getApplication()) before the screen under test is
 * started. App.onCreate seeds pref appServerUrl only when the key is absent and every caller reads
 * the pref at call time, so writing it after the Application exists is enough.
 */
public final class TestBackend {

    private static Server server;

    private TestBackend() {
    }

    /** The stand-in's URL in the form pref appServerUrl takes: "https://127.0.0.1:PORT". */
    public static synchronized String url() {
        return server().getBaseUrl();
    }

    public static synchronized Server server() {
        if (server == null) {
            try {
                File dir = serverDir();
                trust(new File(dir, "stub.p12"));
                retrofitCallbacksOnMainThread();
                server = Server.start(0, new File(dir, "data.json"), new File(dir, "stub.p12"));
            } catch (Exception e) {
                throw new IllegalStateException("Could not start the backend stand-in", e);
            }
        }
        return server;
    }

    /** Starts the stand-in if needed and writes its URL into pref appServerUrl of PU_PREFS. */
    public static String useIn(Context context) {
        // LocalBroadcastManager keeps one static instance for the JVM: without this, the receivers
        // of an earlier test's screens would still answer this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        String url = url();
        context.getSharedPreferences("PU_PREFS", 0).edit().putString("appServerUrl", url).commit();
        return url;
    }

    /**
     * Signs a user in the way the app does after the sign-in screen (check-access-code, the
     * access code stored, the user saved by AuthUtil.loginFromJson), then runs one sync as
     * SyncerService does its queued work. Returns the check-access-code response.
     */
    public static JSONObject signIn(Context context, String accessCode) throws Exception {
        useIn(context);
        Map<String, String> body = new HashMap<>();
        body.put("access_code", accessCode);
        body.put("hid", "");
        ResponseBody raw = RetrofitFactory.createApi(ApiClient.class).checkAuthentication(body, body).execute().body();
        JSONObject response = new JSONObject(raw.string()).getJSONObject("response");
        App.setStringPref("accessCode", App.encryptValue(accessCode), context);
        AuthUtil.loginFromJson(response.getJSONObject("user"), App.getDatabaseHelper());
        sync();
        return response;
    }

    /** Runs SyncerService's work, as the app queues it (Robolectric runs no jobs). */
    public static void sync() {
        SyncerService service = Robolectric.buildService(SyncerService.class).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onHandleWork",
                ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idles the main looper until the condition holds (Retrofit and the loaders answer from other
     * threads); fails after 5 s.
     */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 5000;
        try {
            while (true) {
                ShadowLooper.idleMainLooper();
                if (condition.call()) return;
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met within 5 s; toast: " + ShadowToast.getTextOfLatestToast());
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits up to 5 s for the app's loaders and AsyncTasks and its Retrofit calls to end, running
     * what they hand to the main thread. For an @After: a result that reached the main looper
     * after a test would run in the next test's set-up, before its Application exists.
     */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        OkHttpClient.Builder client = ReflectionHelpers.getStaticField(RetrofitFactory.class, "primaryClient");
        Dispatcher calls = client.build().dispatcher();
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            if (tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() && calls.runningCallsCount() == 0
                    && Shadows.shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            Thread.sleep(20);
        }
    }

    /**
     * HttpsURLConnection (ServerApi.postParamsForText) uses the default socket factory; OkHttp
     * (RetrofitFactory, ServerApi's client), given no socket factory, builds its trust manager
     * from TrustManagerFactory.init((KeyStore) null), which reads javax.net.ssl.trustStore when
     * the client is built. So a client built before this call trusts only the JDK's store: the
     * Maven build should set these properties for the test JVM too.
     */
    private static void trust(File keystore) throws Exception {
        System.setProperty("javax.net.ssl.trustStore", keystore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", Server.KEYSTORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore.toPath())) {
            ks.load(in, Server.KEYSTORE_PASSWORD.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    /**
     * Retrofit hands its callbacks to the main thread only on an Android VM (java.vm.name
     * "Dalvik"), which it reads once, when its Platform class loads; on the JVM it runs them on
     * OkHttp's threads, where the app's callbacks cannot touch views or show toasts. So its
     * Platform is loaded here under that name (OkHttp's own Platform first, under the real one),
     * and the callbacks run, as on a device, when a test idles the main looper.
     */
    private static void retrofitCallbacksOnMainThread() throws Exception {
        okhttp3.internal.platform.Platform.get();
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, TestBackend.class.getClassLoader());
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /** stubs/server of the project: found from the working folder or one of its parents. */
    private static File serverDir() {
        for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File candidate = new File(d, "stubs/server");
            if (new File(candidate, "data.json").isFile()) return candidate;
        }
        throw new IllegalStateException("stubs/server/data.json not found above " + System.getProperty("user.dir"));
    }
}
