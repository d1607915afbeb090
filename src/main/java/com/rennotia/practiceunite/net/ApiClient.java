/*
 * Declares the main server's HTTP endpoints as a Retrofit service interface, which RetrofitFactory
 * turns into a working proxy bound to the configured base URL. Each method returns an unexecuted
 * Call<ResponseBody>, so callers choose whether to execute or enqueue it and must parse the raw
 * body themselves. Many methods pair a @FieldMap form body with a @QueryMap, so one request
 * carries parameters both in the body and in the query string. Retrofit rejects a null key or
 * value in either map, so callers must leave such entries out rather than set them to null.
 */
package com.rennotia.practiceunite.net;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface ApiClient {
    /**
     * The request has no body parameter, so Retrofit sends an empty POST body and every value
     * travels in the query string.
     */
    @POST("location/list")
    Call<ResponseBody> changeUserLocation(@QueryMap Map<String, String> params);

    @GET("api.php/user/consult-history")
    Call<ResponseBody> getConsultHistory();

    /**
     * Retrofit inserts int path values with their string form: alertID 42 gives
     * api.php/alert/42/confirm-read.
     */
    @GET("api.php/alert/{alertID}/confirm-read")
    Call<ResponseBody> confirmAlertRead(@Path("alertID") int alertID, @QueryMap Map<String, String> params);

    @FormUrlEncoded
    @POST("api.php/user/check-access-code")
    Call<ResponseBody> checkAuthentication(@QueryMap Map<String, String> params, @FieldMap Map<String, String> params2);

    @FormUrlEncoded
    @POST("hosp/verify-otp")
    Call<ResponseBody> verifyOtp(@FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);

    @FormUrlEncoded
    @POST("hosp/find-user")
    Call<ResponseBody> findUser(@FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);

    @FormUrlEncoded
    @POST("hosp/send-otp")
    Call<ResponseBody> sendOtp(@FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);
    @GET("api.php/hospital")
    Call<ResponseBody> getHospitalList();
    /**
     * Although it submits data, this is a GET, so the feedback text is percent-encoded into the
     * query string next to params.
     */
    @GET("api.php/hospital/{hospitalId}/feedback")
    Call<ResponseBody> submitFeedBack(@Path("hospitalId") int hospitalId,@Query("feedback") String feedback,@QueryMap Map<String, String> params);
    @FormUrlEncoded
    @POST("api.php/user/sync")
    Call<ResponseBody> requestSync(@FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);
    @GET("api.php/user/sync")
    Call<ResponseBody> userSync(@QueryMap Map<String, String> params);
    @FormUrlEncoded
    @POST("physicians/load_more")
    Call<ResponseBody> loadMorePhysicians(@Field("tables") String tables);
    @GET("api.php/user/load-phone-directory")
    Call<ResponseBody> loadPhoneDirectory(@QueryMap Map<String, String> params);
    @GET("api.php/pm/confirm-all-receipts")
    Call<ResponseBody> markReadAllPM(@QueryMap Map<String, String> params);
    @GET("api.php/user/MarkReadAllLabResults")
    Call<ResponseBody> markReadAllLabResult(@QueryMap Map<String, String> params);
    @GET("/api.php/consult/confirm-all-receipts")
    Call<ResponseBody> markReadAllConsults(@QueryMap Map<String, String> params);
    @GET("api.php/pm/broadcast")
    Call<ResponseBody> pmBroadcast(@QueryMap Map<String, String> params);
    /**
     * Each PartMap entry becomes a form part named by its key, and each element of images is added
     * as its own part. Use RetrofitFactory.createMultipartBody for the text values.
     */
    @Multipart
    @POST("api.php/user/{selectedPhysiciansID}/pm")
    Call<ResponseBody> sendPm(@Path("selectedPhysiciansID") int physician, @PartMap Map<String, RequestBody> params, @Part List<MultipartBody.Part> images, @QueryMap Map<String, String> qparams);
    @Multipart
    @POST("api.php/group/SendPm")
    Call<ResponseBody> sendGroupPm(@PartMap Map<String, RequestBody> params, @Part List<MultipartBody.Part> images, @QueryMap Map<String, String> qparams);
    @Multipart
    @POST("api.php/patient/SendPm")
    Call<ResponseBody> sendPatientPm(@PartMap Map<String, RequestBody> params, @Part List<MultipartBody.Part> images, @QueryMap Map<String, String> qparams);
    @GET("api.php/pm/{selectedMessageID}/recall-message")
    Call<ResponseBody> recallMessage(@Path("selectedMessageID") int messageId, @QueryMap Map<String, String> params);
    /**
     * Retrofit treats each overload as a separate endpoint. This GET takes query parameters, while
     * the POST overload below sends only the message id as a form field to a different path.
     */
    @GET("api.php/pm/markThreadRead")
    Call<ResponseBody> pmMarkRead(@QueryMap Map<String, String> params);
    @FormUrlEncoded
    @POST("api.php/pm/confirm-receipt")
    Call<ResponseBody> pmMarkRead(@Field("id") int messageId);
    @FormUrlEncoded
    @POST("api.php/h911/pushByPhone")
    Call<ResponseBody> sendH911Message(@Field("message") String message, @Field("location") String location);

    @GET("api.php/h911/getRecipients")
    Call<ResponseBody> getRecipientsList();

    @FormUrlEncoded
    @POST
    Call<ResponseBody> userLogout(@Url String url, @Field("reason") String reason);

    @GET
    Call<ResponseBody> downloadFileWithDynamicUrlSync(@Url String fileUrl,  @QueryMap Map<String, String> params);

    /**
     * Both createConsult overloads post to the same path. This one sends a multipart body with
     * attachments and extra query parameters, and the next sends a plain form body.
     */
    @Multipart
    @POST("consult/create")
    Call<ResponseBody> createConsult(@PartMap Map<String, RequestBody> params, @Part List<MultipartBody.Part> images, @QueryMap Map<String, String> qparams);

    @FormUrlEncoded
    @POST("consult/create")
    Call<ResponseBody> createConsult(@FieldMap Map<String, String> params);
    @FormUrlEncoded
    @POST("consult/changeStatus")
    Call<ResponseBody> changeConsultStatus(@Field("consult_id") int consultId,@Field("status") String status);

    /**
     * The caller supplies the full or relative link, and the params are added to its query string.
     */
    @GET
    Call<ResponseBody> callDynamicLink(@Url String link, @QueryMap Map<String, String> params);
    /**
     * This overload has no body parameter, so the POST body is empty. The form-encoded overload
     * further down sends fields as well.
     */
    @POST
    Call<ResponseBody> callPostLink(@Url String link, @QueryMap Map<String, String> params);

    /**
     * This is a POST with no parameters at all, so nothing but the common headers identifies the
     * caller.
     */
    @POST("patient/getpatienttaskdetails")
    Call<ResponseBody> getPatientsList();

    /**
     * This uses the same path as getConsultHistory but adds query parameters.
     */
    @GET("api.php/user/consult-history")
    Call<ResponseBody> consultHistory(@QueryMap Map<String, String> params);


    @GET("api.php/consult/{consultID}/confirm-receipt")
    Call<ResponseBody> confirmConsultReceipt(@Path("consultID") int consultID, @QueryMap Map<String, String> params);

    /**
     * The int is sent as text, e.g. 1 gives is_ceo_connect=1 in the body.
     */
    @FormUrlEncoded
    @POST("api.php/user/pm-history")
    Call<ResponseBody> getPmHistory(@Field("is_ceo_connect") int isCeoConnect);

    @FormUrlEncoded
    @POST("api.php/consult/delete")
    Call<ResponseBody> deleteConsult(@Field("id") int consultHistoryId);

    @POST("hospital/pre_auth_settings")
    Call<ResponseBody> getPinHandlingSetting();

    @Multipart
    @POST("api.php/user/logs")
    Call<ResponseBody> sendUserLogs(@PartMap Map<String, RequestBody> params, @Part List<MultipartBody.Part> images, @QueryMap Map<String, String> qparams);
    @Multipart
    @POST("api.php/user/SetSelfie")
    Call<ResponseBody> setSelfie(@Part MultipartBody.Part image, @Part MultipartBody.Part selfie1, @QueryMap Map<String, String> qparams);

    @FormUrlEncoded
    @POST("api.php/hospital/{hospitalID}/request-access")
    Call<ResponseBody> requestAccess(@Path("hospitalID") int alertID, @FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);

    @FormUrlEncoded
    @POST("api.php/special-interest/add")
    Call<ResponseBody> addSpecialInterest(@FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);

    @GET("api.php/special-interest/{itemID}/remove")
    Call<ResponseBody> specialInterestRemove(@Path("itemID") int itemID, @QueryMap Map<String, String> params2);


    @GET("api.php/insurance-plan/{insuranceID}/add")
    Call<ResponseBody> insurancePlanAdd(@Path("insuranceID") int itemID, @QueryMap Map<String, String> params2);

    @GET("api.php/insurance-plan/{insuranceID}/remove")
    Call<ResponseBody> insurancePlanRemove(@Path("insuranceID") int itemID, @QueryMap Map<String, String> params2);

    @FormUrlEncoded
    @POST("api.php/user/getPhysicianGroup")
    Call<ResponseBody> getGroupPhysician(@FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);

    @FormUrlEncoded
    @POST("api.php/user/getPatients")
    Call<ResponseBody> getPatients(@FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);

    @FormUrlEncoded
    @POST("oncall/myoncall")
    Call<ResponseBody> getMyOnCall(@Field("month") String month, @Field("year") String year);


    @FormUrlEncoded
    @POST("api.php/user/getUsers")
    Call<ResponseBody> getUsers(@FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);

    /**
     * This uses the same path as getUsers but sends only the ids field and no query map.
     */
    @FormUrlEncoded
    @POST("api.php/user/getUsers")
    Call<ResponseBody> getUsersWithIds(@Field("ids") String ids);

    @FormUrlEncoded
    @POST("api.php/on-call/schedule")
    Call<ResponseBody> onCallSchedule(@FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);

    @FormUrlEncoded
    @POST("api.php/patient/{patientID}")
    Call<ResponseBody> patientDetail(@Path("patientID") int patientID, @FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);

    @FormUrlEncoded
    @POST("api.php/beds/{roomID}/setStatus")
    Call<ResponseBody> roomStatus(@Path("roomID") int roomID, @FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);

    /**
     * This is an empty POST whose effect depends on the endpoint path alone.
     */
    @POST("patient/markallpatientsunseen")
    Call<ResponseBody> markAllPatientsAsUnSeen();
    @FormUrlEncoded
    @POST("patient/markpatientseen")
    Call<ResponseBody> markPatientSeen(@Field("patient_id") int patientID);

    @FormUrlEncoded
    @POST("pm/mark_seen")
    Call<ResponseBody> markSeen(@Field("message_id") int messageID);

    @FormUrlEncoded
    @POST("component/clear_count")
    Call<ResponseBody> resetBadgeForComponent(@Field("compId") int compId);

    @GET("api.php/procedure/{procedureID}/schedule")
    Call<ResponseBody> procedureSchedule(@Path("procedureID") int procedureID, @QueryMap Map<String, String> params);

    @FormUrlEncoded
    @POST("asterisk/cloakCall")
    Call<ResponseBody> cloakCall(@FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);

    @GET("api.php/surveyquestion/{surveyQuestionID}/confirm-read")
    Call<ResponseBody> getSurveyQuestionRead(@Path("surveyQuestionID") int surveyQuestionID, @QueryMap Map<String, String> params);

    @SuppressWarnings("unused")
    @GET("api.php/news/{newsID}/confirm-read")
    Call<ResponseBody> confirmNewsViewed(@Path("newsID") int newsID, @QueryMap Map<String, String> params);

    @GET("api.php/event/{eventID}/confirm-viewed")
    Call<ResponseBody> confirmEventViewed(@Path("eventID") int eventID, @QueryMap Map<String, String> params);

    /**
     * The RSVP value goes in the query string next to params. A null rsvp_status is omitted from
     * the URL.
     */
    @SuppressWarnings("unused")
    @GET("api.php/event/{eventID}/rsvp")
    Call<ResponseBody> rsvpStatus(@Path("eventID") int eventID, @Query("rsvp_status") String rsvp_status, @QueryMap Map<String, String> params);

    @SuppressWarnings("unused")
    @FormUrlEncoded
    @POST("user/setlocation")
    Call<ResponseBody> setUserLocation(@FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);

    @GET("api.php/user/searchPhysician")
    Call<ResponseBody> searchPhysician(@QueryMap Map<String, String> params);

    @GET("api.php/group/participants")
    Call<ResponseBody> groupParticipants(@QueryMap Map<String, String> params);
    @FormUrlEncoded
    @POST("api.php/group/exitGroup")
    Call<ResponseBody> exitGroup(@FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);
    @FormUrlEncoded
    @POST("api.php/group/createGroup")
    Call<ResponseBody> createGroup(@FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);
    @FormUrlEncoded
    @POST("api.php/group/saveGroup")
    Call<ResponseBody> saveGroup(@FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);

    /**
     * This is the form-encoded counterpart of callPostLink above: fields go in the body and
     * params2 in the query string of the given link.
     */
    @FormUrlEncoded
    @POST
    Call<ResponseBody> callPostLink(@Url String link, @FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);

    /**
     * Only form fields are sent to the caller-given link, and no query map is added.
     */
    @FormUrlEncoded
    @POST
    Call<ResponseBody> consultResponse(@Url String link, @FieldMap Map<String, String> params);
}
