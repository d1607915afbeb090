/*
 * Creates Retrofit proxies for the API interfaces against the server URL held by App. Requests run
 * over an OkHttp client with one-minute timeouts that rewrites each request's headers before
 * sending. createApi and createIfV2Api both build from primaryClient. getErrorMessage turns common
 * network exceptions into text for the user.
 */
package com.rennotia.practiceunite.net;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerApi;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.ClientProtocolException;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitFactory {

    /**
     * Every request through this client is rebuilt using ServerApi.addCommonHeaders before it is
     * handed to chain.proceed. Both clients use the same three one-minute settings; keep them in step.
     */
    private static OkHttpClient.Builder primaryClient = new OkHttpClient.Builder()
            .connectTimeout(1L, TimeUnit.MINUTES)
            .readTimeout(1L, TimeUnit.MINUTES)
            .writeTimeout(1L, TimeUnit.MINUTES)
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    Request request = chain.request();
                    // Request.Builder.headers replaces the entire header set, so whatever
                    // addCommonHeaders returns must already include the original headers.
                    // Otherwise they are lost.
                    return chain.proceed(request.newBuilder().headers(ServerApi.addCommonHeaders(request.headers())).build());
                }
            });

    private static OkHttpClient.Builder secondaryClient = new OkHttpClient.Builder()
            .connectTimeout(1L, TimeUnit.MINUTES)
            .readTimeout(1L, TimeUnit.MINUTES)
            .writeTimeout(1L, TimeUnit.MINUTES)
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    Request request = chain.request();
                    // This follows the same pattern as the primary interceptor, but with the
                    // headers from addHospitalHeaders.
                    return chain.proceed(request.newBuilder().headers(ServerApi.addHospitalHeaders(request.headers())).build());
                }
            });

    /**
     * OkHttp adds a UTF-8 charset when the media type has none, so the part's content type becomes
     * multipart/form-data with charset utf-8.
     */
    public static RequestBody createMultipartBody(String text){
        return RequestBody.create(
                MediaType.parse("multipart/form-data"), text);
    }

    /**
     * Each call builds a new client from the shared builder and reads the server URL again, so a
     * changed URL applies to proxies created afterwards. Retrofit requires the base URL to end
     * with a slash.
     */
    public static <S> S createApi(Class<S> serviceClass) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(primaryClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(serviceClass);
    }

    /* Same client as createApi, with "/if-v2/" appended to the base url. */
    public static <S> S createIfV2Api(Class<S> serviceClass) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl() + "/if-v2/")
                .client(primaryClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(serviceClass);
    }

    private static String getBaseUrl() {
        return App.getServerUrl();
    }

    /**
     * Each branch tests a distinct exception class. A null Throwable, or any other type, falls
     * through to the empty string.
     */
    public static String getErrorMessage(Throwable t){
        if (t instanceof ConnectException) {
            return "Unable to connect to PracticeUnite server.";
        } else if (t instanceof UnknownHostException) {
            return "Please check if your device is connected to internet.";
        } else if (t instanceof SocketTimeoutException) {
            return "SocketException";
        } else if (t instanceof ClientProtocolException) {
            return "Could be a 404/500.";
        } else {
            return "";
        }
    }
}
