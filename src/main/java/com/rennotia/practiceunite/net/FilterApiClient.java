/*
 * Declares Retrofit calls for a filter service: a keyword lookup on one property and a result
 * query driven by caller-built criteria.
 */
package com.rennotia.practiceunite.net;

import okhttp3.ResponseBody;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface FilterApiClient {

    @SuppressWarnings("unused")
    @FormUrlEncoded
    @POST("filter/searchFor")
    Call<ResponseBody> searchFor(@Field("property") String property,@Field("keyword") String keyword);

    /**
     * With encoded = true, map keys and values are sent exactly as given, so the caller must
     * percent-encode them. The limit field is encoded normally.
     */
    @FormUrlEncoded
    @POST("filter/getResults")
    Call<ResponseBody> getResults(@FieldMap(encoded = true) Map<String, String> params, @SuppressWarnings("SameParameterValue") @Field("limit") int limit);
}
