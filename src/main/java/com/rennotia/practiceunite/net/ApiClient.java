package com.rennotia.practiceunite.net;

import g.a0;
import g.c0;
import g.v;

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
     * POST with no body: params travel only in the query string. The path has no api.php/ prefix,
     * unlike most endpoints here.
     */
    @POST("location/list")
    Call<c0> changeUserLocation(@QueryMap Map<String, String> params);

    /**
     * Same endpoint as consultHistory, sent without any query parameters.
     */
    @GET("api.php/user/consult-history")
    Call<c0> getConsultHistory();

    @GET("api.php/alert/{alertID}/confirm-read")
    Call<c0> confirmAlertRead(@Path("alertID") int alertID, @QueryMap Map<String, String> params);

    @FormUrlEncoded
    @POST("api.php/user/check-access-code")
    Call<c0> checkAuthentication(@QueryMap Map<String, String> params, @FieldMap Map<String, String> params2);

    @FormUrlEncoded
    @POST("hosp/verify-otp")
    Call<c0> verifyOtp(@FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);

    @FormUrlEncoded
    @POST("hosp/find-user")
    Call<c0> findUser(@FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);

    @FormUrlEncoded
    @POST("hosp/send-otp")
    Call<c0> sendOtp(@FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);
    @GET("api.php/hospital")
    Call<c0> getHospitalList();
    /**
     * A GET, so the feedback text is URL-encoded into the query string rather than sent in a body.
     * A null feedback leaves the parameter out.
     */
    @GET("api.php/hospital/{hospitalId}/feedback")
    Call<c0> submitFeedBack(@Path("hospitalId") int hospitalId,@Query("feedback") String feedback,@QueryMap Map<String, String> params);
    @FormUrlEncoded
    @POST("api.php/user/sync")
    Call<c0> requestSync(@FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);
    @GET("api.php/user/sync")
    Call<c0> userSync(@QueryMap Map<String, String> params);
    @FormUrlEncoded
    @POST("physicians/load_more")
    Call<c0> loadMorePhysicians(@Field("tables") String tables);
    @GET("api.php/user/load-phone-directory")
    Call<c0> loadPhoneDirectory(@QueryMap Map<String, String> params);
    @GET("api.php/pm/confirm-all-receipts")
    Call<c0> markReadAllPM(@QueryMap Map<String, String> params);
    @GET("api.php/user/MarkReadAllLabResults")
    Call<c0> markReadAllLabResult(@QueryMap Map<String, String> params);
    /**
     * The leading slash makes this path resolve from the host root, so any path in the base URL is
     * dropped, unlike the endpoints around it.
     */
    @GET("/api.php/consult/confirm-all-receipts")
    Call<c0> markReadAllConsults(@QueryMap Map<String, String> params);
    @GET("api.php/pm/broadcast")
    Call<c0> pmBroadcast(@QueryMap Map<String, String> params);
    @Multipart
    @POST("api.php/user/{selectedPhysiciansID}/pm")
    Call<c0> sendPm(@Path("selectedPhysiciansID") int physician, @PartMap Map<String, a0> params, @Part List<v.b_2> images, @QueryMap Map<String, String> qparams);
    @Multipart
    @POST("api.php/group/SendPm")
    Call<c0> sendGroupPm(@PartMap Map<String, a0> params, @Part List<v.b_2> images, @QueryMap Map<String, String> qparams);
    @Multipart
    @POST("api.php/patient/SendPm")
    Call<c0> sendPatientPm(@PartMap Map<String, a0> params, @Part List<v.b_2> images, @QueryMap Map<String, String> qparams);
    @GET("api.php/pm/{selectedMessageID}/recall-message")
    Call<c0> recallMessage(@Path("selectedMessageID") int messageId, @QueryMap Map<String, String> params);
    @GET("api.php/pm/markThreadRead")
    Call<c0> pmMarkRead(@QueryMap Map<String, String> params);
    /**
     * Overload of the GET above, with another method and path: it confirms a single message by id
     * in a form body.
     */
    @FormUrlEncoded
    @POST("api.php/pm/confirm-receipt")
    Call<c0> pmMarkRead(@Field("id") int messageId);
    @FormUrlEncoded
    @POST("api.php/h911/pushByPhone")
    Call<c0> sendH911Message(@Field("message") String message, @Field("location") String location);

    @GET("api.php/h911/getRecipients")
    Call<c0> getRecipientsList();

    @FormUrlEncoded
    @POST
    Call<c0> userLogout(@Url String url, @Field("reason") String reason);

    @GET
    Call<c0> downloadFileWithDynamicUrlSync(@Url String fileUrl,  @QueryMap Map<String, String> params);

    @Multipart
    @POST("consult/create")
    Call<c0> createConsult(@PartMap Map<String, a0> params, @Part List<v.b_2> images, @QueryMap Map<String, String> qparams);

    /**
     * Same path as the multipart overload above. This one sends a form body with no files and no
     * query parameters.
     */
    @FormUrlEncoded
    @POST("consult/create")
    Call<c0> createConsult(@FieldMap Map<String, String> params);
    @FormUrlEncoded
    @POST("consult/changeStatus")
    Call<c0> changeConsultStatus(@Field("consult_id") int consultId,@Field("status") String status);

    @GET
    Call<c0> callDynamicLink(@Url String link, @QueryMap Map<String, String> params);
    /**
     * No body: params go only in the query string. The overload further down also sends a form
     * body.
     */
    @POST
    Call<c0> callPostLink(@Url String link, @QueryMap Map<String, String> params);

    /**
     * POST with no parameters and an empty body.
     */
    @POST("patient/getpatienttaskdetails")
    Call<c0> getPatientsList();

    @GET("api.php/user/consult-history")
    Call<c0> consultHistory(@QueryMap Map<String, String> params);


    @GET("api.php/consult/{consultID}/confirm-receipt")
    Call<c0> confirmConsultReceipt(@Path("consultID") int consultID, @QueryMap Map<String, String> params);

    @FormUrlEncoded
    @POST("api.php/user/pm-history")
    Call<c0> getPmHistory(@Field("is_ceo_connect") int isCeoConnect);

    @FormUrlEncoded
    @POST("api.php/consult/delete")
    Call<c0> deleteConsult(@Field("id") int consultHistoryId);

    @POST("hospital/pre_auth_settings")
    Call<c0> getPinHandlingSetting();

    @Multipart
    @POST("api.php/user/logs")
    Call<c0> sendUserLogs(@PartMap Map<String, a0> params, @Part List<v.b_2> images, @QueryMap Map<String, String> qparams);
    /**
     * Two unnamed parts, each added whole. A null one is skipped. If both are null the multipart
     * body has no parts and cannot be built.
     */
    @Multipart
    @POST("api.php/user/SetSelfie")
    Call<c0> setSelfie(@Part v.b_2 image, @Part v.b_2 selfie1, @QueryMap Map<String, String> qparams);

    @FormUrlEncoded
    @POST("api.php/hospital/{hospitalID}/request-access")
    Call<c0> requestAccess(@Path("hospitalID") int alertID, @FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);

    @FormUrlEncoded
    @POST("api.php/special-interest/add")
    Call<c0> addSpecialInterest(@FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);

    @GET("api.php/special-interest/{itemID}/remove")
    Call<c0> specialInterestRemove(@Path("itemID") int itemID, @QueryMap Map<String, String> params2);


    @GET("api.php/insurance-plan/{insuranceID}/add")
    Call<c0> insurancePlanAdd(@Path("insuranceID") int itemID, @QueryMap Map<String, String> params2);

    @GET("api.php/insurance-plan/{insuranceID}/remove")
    Call<c0> insurancePlanRemove(@Path("insuranceID") int itemID, @QueryMap Map<String, String> params2);

    @FormUrlEncoded
    @POST("api.php/user/getPhysicianGroup")
    Call<c0> getGroupPhysician(@FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);

    @FormUrlEncoded
    @POST("api.php/user/getPatients")
    Call<c0> getPatients(@FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);

    @FormUrlEncoded
    @POST("oncall/myoncall")
    Call<c0> getMyOnCall(@Field("month") String month, @Field("year") String year);


    @FormUrlEncoded
    @POST("api.php/user/getUsers")
    Call<c0> getUsers(@FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);

    /**
     * Same endpoint as getUsers, with only the ids field and no query parameters.
     */
    @FormUrlEncoded
    @POST("api.php/user/getUsers")
    Call<c0> getUsersWithIds(@Field("ids") String ids);

    @FormUrlEncoded
    @POST("api.php/on-call/schedule")
    Call<c0> onCallSchedule(@FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);

    @FormUrlEncoded
    @POST("api.php/patient/{patientID}")
    Call<c0> patientDetail(@Path("patientID") int patientID, @FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);

    @FormUrlEncoded
    @POST("api.php/beds/{roomID}/setStatus")
    Call<c0> roomStatus(@Path("roomID") int roomID, @FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);

    @POST("patient/markallpatientsunseen")
    Call<c0> markAllPatientsAsUnSeen();
    @FormUrlEncoded
    @POST("patient/markpatientseen")
    Call<c0> markPatientSeen(@Field("patient_id") int patientID);

    @FormUrlEncoded
    @POST("pm/mark_seen")
    Call<c0> markSeen(@Field("message_id") int messageID);

    @FormUrlEncoded
    @POST("component/clear_count")
    Call<c0> resetBadgeForComponent(@Field("compId") int compId);

    @GET("api.php/procedure/{procedureID}/schedule")
    Call<c0> procedureSchedule(@Path("procedureID") int procedureID, @QueryMap Map<String, String> params);

    @FormUrlEncoded
    @POST("asterisk/cloakCall")
    Call<c0> cloakCall(@FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);

    @GET("api.php/surveyquestion/{surveyQuestionID}/confirm-read")
    Call<c0> getSurveyQuestionRead(@Path("surveyQuestionID") int surveyQuestionID, @QueryMap Map<String, String> params);

    @SuppressWarnings("unused")
    @GET("api.php/news/{newsID}/confirm-read")
    Call<c0> confirmNewsViewed(@Path("newsID") int newsID, @QueryMap Map<String, String> params);

    @GET("api.php/event/{eventID}/confirm-viewed")
    Call<c0> confirmEventViewed(@Path("eventID") int eventID, @QueryMap Map<String, String> params);

    /**
     * A null rsvp_status leaves the parameter out of the URL.
     */
    @SuppressWarnings("unused")
    @GET("api.php/event/{eventID}/rsvp")
    Call<c0> rsvpStatus(@Path("eventID") int eventID, @Query("rsvp_status") String rsvp_status, @QueryMap Map<String, String> params);

    @SuppressWarnings("unused")
    @FormUrlEncoded
    @POST("user/setlocation")
    Call<c0> setUserLocation(@FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);

    @GET("api.php/user/searchPhysician")
    Call<c0> searchPhysician(@QueryMap Map<String, String> params);

    @GET("api.php/group/participants")
    Call<c0> groupParticipants(@QueryMap Map<String, String> params);
    @FormUrlEncoded
    @POST("api.php/group/exitGroup")
    Call<c0> exitGroup(@FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);
    @FormUrlEncoded
    @POST("api.php/group/createGroup")
    Call<c0> createGroup(@FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);
    @FormUrlEncoded
    @POST("api.php/group/saveGroup")
    Call<c0> saveGroup(@FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);

    @FormUrlEncoded
    @POST
    Call<c0> callPostLink(@Url String link, @FieldMap Map<String, String> params, @QueryMap Map<String, String> params2);

    @FormUrlEncoded
    @POST
    Call<c0> consultResponse(@Url String link, @FieldMap Map<String, String> params);
}
