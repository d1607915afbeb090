/*
 * Static helpers that talk to the app's server over three paths. postFormSync sends form posts
 * through a shared OkHttp client whose interceptor attaches the common headers. postParamsForText
 * sends URL-encoded POSTs over HttpsURLConnection with the same headers set directly.
 * downloadBytes does plain GETs that carry none of these headers. Every header set holds a device
 * id, push token, client name, user agent and, when one is stored, a decrypted access code.
 * setAppContext must be called before any header helper runs, because the preference reads and the
 * device id lookup go through the stored context.
 */
package com.rennotia.practiceunite.misc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.util.LinkActions;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;

@SuppressWarnings("unused")
public class ServerApi {

    /**
     * Set only through setAppContext; getDeviceId's ContentResolver call and the preference reads
     * depend on it being non-null.
     */
    private static Context appContext;
    /**
     * Caches the device id after the first lookup, so later header builds skip the preference
     * read.
     */
    private static String udid;
    // adds the common headers to every request sent through this client
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .addInterceptor(new Interceptor() {

                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    Request request = chain.request();
                    // addCommonHeaders throws UnsupportedOperationException when request.headers()
                    // returns null, so such a request fails here instead of going out without
                    // headers.
                    Request newRequest = request.newBuilder().headers(ServerApi.addCommonHeaders(request.headers())).build();
                    // Sends the rebuilt request, which now carries the added headers, on down the
                    // chain.
                    return chain.proceed(newRequest);
                }
            })
            .build();

    public static String buildUrl(String urlPath) {
        return getBaseUrl() + urlPath;
    }

    public static String buildApiUrl(String urlPath) {
        // Server API calls are addressed under "/api.php/"; e.g. the path "login" becomes base +
        // "/api.php/login".
        return getBaseUrl() + "/api.php/" + urlPath;
    }

    private static String getBaseUrl() {
        return App.getServerUrl();
    }

    /**
     * Reads the stream to its end in 8 KB chunks; if memory runs out it returns null rather than
     * throwing, so callers must check for null. The stream is left open.
     */
    public static byte[] readAllBytes(final InputStream is) throws IOException {

        try {
            byte[] buf = new byte[8192];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int read;
            while( (read = is.read(buf)) != -1) {
                baos.write(buf, 0, read);
            }
            return baos.toByteArray();

        }catch (OutOfMemoryError err) {
            return null;

        }
    }

    @SuppressLint("HardwareIds")
    private static String getDeviceId() {
        if(TextUtils.isEmpty(udid)) {
            // Looks first at the stored preference, so the id stays the same across process
            // restarts once it has been saved.
            udid = App.getStringPref("HUTA_IDUD", null, App.getAppContext());

            if(TextUtils.isEmpty(udid)) {
                udid = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                // The raw ANDROID_ID is hashed before use, and the hash is persisted so it is
                // computed only once per install.
                udid = App.computeSha1(udid, true);

                App.setStringPref("HUTA_IDUD", udid, App.getAppContext());
            }
        }
        return udid;
    }

    private static String getHospitalId() {
        // Yields "0" when no hospital id has been stored.
        return String.valueOf( App.getIntPref("hospital_id", 0, appContext ) );
    }

    /**
     * Builds an application/x-www-form-urlencoded body in list order; e.g. [("a","x
     * y"),("b","1&2")] gives "a=x+y&b=1%262". An empty list gives "".
     */
    private static String encodeParams(List<NameValuePair> postParams) throws UnsupportedEncodingException {
        boolean firstParam = true;
        StringBuilder sb = new StringBuilder();
        for (NameValuePair nameValuePair : postParams) {
            if (firstParam) {
                firstParam = false;
            }else{
                sb.append("&");
            }

            sb.append(URLEncoder.encode(nameValuePair.getName(), "UTF-8"))
                    .append("=")
                    .append(URLEncoder.encode(nameValuePair.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Opens a POST to the API path with 30 s connect and 50 s read timeouts and the common
     * headers. When params are given it writes them as the body before returning; with null params
     * no body is written.
     */
    private static javax.net.ssl.HttpsURLConnection openPostConnection(String urlPath, List<NameValuePair> postParams) throws Exception {
        javax.net.ssl.HttpsURLConnection conn = (javax.net.ssl.HttpsURLConnection) new URL(buildApiUrl(urlPath)).openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-length", "0");
        conn.setUseCaches(false);
        conn.setAllowUserInteraction(false);

        conn.setConnectTimeout(30000);
        conn.setReadTimeout(50000);
        setHttpsHeaders(conn);

        if (postParams != null) {
            conn.setDoOutput(true);
            String encodedParams = encodeParams(postParams);
            // URLEncoder output is pure ASCII, so the character count equals the UTF-8 byte count
            // that the fixed-length mode expects.
            conn.setFixedLengthStreamingMode(encodedParams.length());
            OutputStream os = null;
            try {
                os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(encodeParams(postParams));
                writer.flush();
                writer.close();
            } catch (Exception e) {
                // Releases the connection before rethrowing, because the caller never receives it
                // on failure.
                conn.disconnect();
                throw e;
            } finally {
                if (os != null) {
                    os.close();
                }
            }
        }
        return conn;
    }

    /**
     * GET on a non-API URL with the same timeouts; none of the common headers are set here.
     */
    private static HttpURLConnection openGetConnection(String urlPath) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(buildUrl(urlPath)).openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Content-length", "0");
        conn.setUseCaches(false);
        conn.setAllowUserInteraction(false);

        conn.setConnectTimeout(30000);
        conn.setReadTimeout(50000);
        return conn;
    }

    public static String buildUserAgent() {
        // Produces e.g. "os:Android/<sdk>/<model> f:Clinical v:212592121/5.3-212592121
        // u:<userId>@<hospitalId>", with the hospital id taken from CallHelper.
        return "os:Android/" + android.os.Build.VERSION.SDK_INT + "/" + android.os.Build.MODEL
                + " f:" + "Clinical"
                + " v:" + 212592121 + "/" + "5.3-212592121"
                + " u:" + App.getUserId(App.getAppContext())
                + "@" + CallHelper.getHospitalId( App.getAppContext() );
    }

    public static Map<String, String> getCommonHeaders() {
        Map<String, String> params = new HashMap<>();
        params.put("X-UDID", getDeviceId());
        params.put("X-PUSHTOKEN", App.getStringPref("pushToken", "", appContext));
        params.put("X-APPCLIENT", "Android");
        params.put("User-Agent", buildUserAgent());

        String mediAccCode = App.getStringPref("accessCode", "", appContext);

        // The access code header is added only when the stored value is longer than one character
        // and decrypts without error; otherwise it is left out and the stack trace is printed.
        if (mediAccCode.length() > 1) {
            try {
                params.put("X-ACCESSCODE", App.decryptValue(mediAccCode));

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return params;
    }

    /**
     * Adds the values to the given map in place and returns it, or returns a new map when given
     * null; existing "appid" and "build" entries are overwritten.
     */
    public static Map<String, String> addCommonParams(Map<String, String> params) {

        if(params == null) {
            params = new HashMap<>();
        }
        params.put("appid", "com.rennotia.practiceunite");
        params.put("build", String.valueOf(212592121));
        return params;
    }

    public static String buildParamUrl(String url) {
        try {
            if (url != null) {
                // Formats the URL through the url_build_params string resource with the build
                // number and encoded package id. A null URL, or any exception, returns the input
                // unchanged.
                url = App.getAppContext().getString(
                        R.string.url_build_params, url, Integer.valueOf(212592121),
                        URLEncoder.encode("com.rennotia.practiceunite", "UTF-8"));
            }
        }catch (Exception ex) {

        }
        return url;
    }

    public static Headers addCommonHeaders(Headers headers) {
        if (headers == null)
            throw new UnsupportedOperationException("No heads");

        // Headers.Builder.add appends, so a name already present on the request (e.g. User-Agent)
        // ends up with two values rather than being replaced.
        Headers.Builder builder = headers.newBuilder();

        builder.add("X-UDID", getDeviceId())
                .add("X-PUSHTOKEN", App.getStringPref("pushToken", "", appContext))
                .add("X-APPCLIENT", "Android")
                .add("User-Agent", buildUserAgent());

        String mediAccCode = App.getStringPref("accessCode", "", appContext);
        if(mediAccCode.length() > 1) {
            try {
                builder.add("X-ACCESSCODE", App.decryptValue(mediAccCode));

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return builder.build();
    }

    /**
     * setRequestProperty replaces any earlier value of the same name; this must run before the
     * connection is opened or it throws IllegalStateException.
     */
    public static void setHttpHeaders(HttpURLConnection conn) {

        conn.setRequestProperty("X-UDID", getDeviceId());
        conn.setRequestProperty("X-PUSHTOKEN", App.getStringPref("pushToken", "", appContext));
        conn.setRequestProperty("X-APPCLIENT", "Android");
        conn.setRequestProperty("User-Agent", buildUserAgent());

        String mediAccCode = App.getStringPref("accessCode", "", appContext);

        if(mediAccCode.length() > 1) {
            try {
                conn.setRequestProperty("X-ACCESSCODE", App.decryptValue(mediAccCode));

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void setHttpsHeaders(HttpsURLConnection conn) {

        conn.setRequestProperty("X-UDID", getDeviceId());
        conn.setRequestProperty("X-PUSHTOKEN", App.getStringPref("pushToken", "", appContext));
        conn.setRequestProperty("X-APPCLIENT", "Android");
        conn.setRequestProperty("User-Agent", buildUserAgent());

        String mediAccCode = App.getStringPref("accessCode", "", appContext);

        if(mediAccCode.length() > 1) {
            try {
                conn.setRequestProperty("X-ACCESSCODE", App.decryptValue(mediAccCode));

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static Headers addHospitalHeaders(Headers headers) {
        if (headers == null)
            throw new UnsupportedOperationException("No heads");

        Headers.Builder builder = headers.newBuilder();

        // Same set as addCommonHeaders, with X-HID from the stored hospital id placed first.
        builder.add("X-HID", getHospitalId())
                .add("X-UDID", getDeviceId())
                .add("X-PUSHTOKEN", App.getStringPref("pushToken", "", appContext))
                .add("X-APPCLIENT", "Android")
                .add("User-Agent", buildUserAgent());

        String mediAccCode = App.getStringPref("accessCode", "", appContext);

        if(mediAccCode.length() > 1) {
            try {
                builder.add("X-ACCESSCODE", App.decryptValue(mediAccCode));

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return builder.build();
    }

    public static String postParamsForText(String urlPath, List<NameValuePair> params) throws Exception {
        javax.net.ssl.HttpsURLConnection conn = openPostConnection(urlPath, params);

        try {
            // getInputStream throws IOException for HTTP error statuses, so a failing server
            // response reaches the caller as an exception after the finally blocks disconnect.
            final BufferedInputStream it = new BufferedInputStream(conn.getInputStream());
            try {
                ByteArrayOutputStream din = new ByteArrayOutputStream();
                int i;
                // Reads one byte at a time through the buffer, then decodes the whole body as
                // UTF-8 at once, so multi-byte characters are never split.
                while ( (i = it.read()) != -1) {
                    din.write(i);
                }
                return din.toString("UTF-8");
            } finally {
                it.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    public static byte[] downloadBytes(String urlPath) throws Exception {
        HttpURLConnection conn = openGetConnection(urlPath);

        InputStream input = conn.getInputStream();
        // the content length is -1 when the server does not send it
        int contentLength = conn.getContentLength();
        // The content length is only a starting capacity; the stream grows past it when the body
        // is larger, e.g. 5000 reserves 5000 bytes and -1 reserves 1024.
        ByteArrayOutputStream output = new ByteArrayOutputStream(contentLength > 0 ? contentLength : 1024);

        byte[] buffer = new byte[1024];

        // read the whole response into the output stream
        for (;;) {
            int count = input.read(buffer);
            if (count < 0) {
                break;
            }
            output.write(buffer, 0, count);
        }

        input.close();
        output.close();

        return output.toByteArray();
    }

    public static String postFormSync(String urlPath, Map<String, String> values) throws IOException {

        FormBody.Builder formBuilder = new FormBody.Builder();
        if (values != null) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                // With null values the form is sent with no fields.
                formBuilder.add(entry.getKey(), entry.getValue());
            }
        }

        Request.Builder httpRequestBuilder =
                new Request.Builder().url(buildApiUrl(urlPath));

        httpRequestBuilder.post(formBuilder.build());
        Request httpRequest = httpRequestBuilder.build();
        // execute() blocks the calling thread until the response arrives, and the interceptor adds
        // the common headers. Non-2xx responses do not throw, so their bodies are returned like
        // successful ones.
        Response httpResponse = httpClient.newCall(httpRequest).execute();

        return httpResponse.body().string();
    }

    public static void setAppContext(Context appContext) {
        ServerApi.appContext = appContext;
    }

    public static void saveServerUrl(String serverUrl, Context context) {
        // Ignores null, empty and the literal text "null", keeping whatever URL was stored before.
        if (serverUrl == null || serverUrl.length() == 0 ||  serverUrl.equals("null")) return;

        App.setStringPref(
                "appServerUrl", LinkActions.trimTrailingSlashes(serverUrl), context
        );
    }
}
