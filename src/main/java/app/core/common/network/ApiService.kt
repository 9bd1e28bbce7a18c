/*
 * Declares each server call for Retrofit, which builds the implementation and posts every call as
 * a form to the relative path "api" under the base URL that RootApplication picks. The return type
 * decides how a call runs. Observable and Single go through the RxJava2 adapter and send nothing
 * until subscribed. Call is run by the caller's execute or enqueue. Gson turns each answer into
 * the declared wrapper type. Most calls end with the same five fields (method_name, actual_speed,
 * return_type, last_stop_type and wpr), which callers must fill on every call.
 */
package app.core.common.network

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import core.common.base.api.ApiResponse
import core.common.base.api.StatusResponse
import core.common.base.network.ApiResponse2
import io.reactivex.Observable
import io.reactivex.Single
import login.api.model.UserData
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/** The API server's calls: one form POST each, the call named by its "method" field. */
interface ApiService {

    /**
     * Posts exactly the same fields as the first requestObservable overload; only the Kotlin name
     * differs, so the server tells them apart by the method value the caller passes.
     */
    @FormUrlEncoded
    @POST("api")
    fun logout(
        @Field("method") method: String, @Field("session_key") sessionKey: String, @Field("user_id") userId: Int,
        @Field("project") project: String, @Field("device_key") deviceKey: String, @Field("method_name") methodName: String,
        @Field("actual_speed") actualSpeed: String, @Field("return_type") returnType: String,
        @Field("last_stop_type") lastStopType: String, @Field("wpr") WPR: String
    ): Observable<ApiResponse<Any>>

    /**
     * Kotlin picks this overload when the second argument is a String (the session key) and the
     * next one when it is an Int (the user id).
     */
    @FormUrlEncoded
    @POST("api")
    fun requestObservable(
        @Field("method") method: String, @Field("session_key") sessionKey: String, @Field("user_id") userId: Int,
        @Field("project") project: String, @Field("device_key") deviceKey: String, @Field("method_name") methodName: String,
        @Field("actual_speed") actualSpeed: String, @Field("return_type") returnType: String,
        @Field("last_stop_type") lastStopType: String, @Field("wpr") WPR: String
    ): Observable<ApiResponse<Any>>

    /**
     * This overload carries user_name with the old and new password, and sends no session_key or
     * device_key.
     */
    @FormUrlEncoded
    @POST("api")
    fun requestObservable(
        @Field("method") method: String, @Field("user_id") userId: Int, @Field("user_name") userName: String,
        @Field("old_password") oldPassword: String, @Field("new_password") newPassword: String,
        @Field("method_name") methodName: String, @Field("actual_speed") actualSpeed: String,
        @Field("return_type") returnType: String, @Field("last_stop_type") lastStopType: String, @Field("wpr") WPR: String
    ): Observable<ApiResponse<Any>>

    /**
     * Returns a plain Call, so the caller must execute or enqueue it. The Boolean fields go out as
     * the text "true" or "false".
     */
    @FormUrlEncoded
    @POST("api")
    fun login(
        @Field("method") method: String, @Field("user_name") userName: String, @Field("password") password: String,
        @Field("device_id") deviceId: String, @Field("device_token") deviceToken: String,
        @Field("app_version") appVersion: String, @Field("package_name") packageName: String,
        @Field("device_type") deviceType: String, @Field("show_agree_form") showAgreeAndDisAgreeForm: Boolean,
        @Field("is_login_app_version") isLoginAppVersion: Boolean, @Field("application_version") applicationVersion: String,
        @Field("method_name") methodName: String, @Field("actual_speed") actualSpeed: String,
        @Field("return_type") returnType: String, @Field("last_stop_type") lastStopType: String, @Field("wpr") WPR: String
    ): Call<StatusResponse>

    /**
     * Answers with the ApiResponse2 wrapper around a list of UserData, unlike the ApiResponse used
     * by the other calls.
     */
    @FormUrlEncoded
    @POST("api")
    fun callApi(
        @Field("method") method: String, @Field("domain") domain: String, @Field("login") login: String,
        @Field("password") password: String, @Field("time_zone") timeZone: String,
        @Field("app_version") appVersion: String, @Field("package_name") packageName: String,
        @Field("language_code") languageCode: String, @Field("show_agree_form") showAgreeAndDisAgreeForm: Boolean,
        @Field("is_login_app_version") isLoginAppVersion: Boolean, @Field("b2b") b2b: Boolean,
        @Field("method_name") methodName: String, @Field("actual_speed") actualSpeed: String,
        @Field("return_type") returnType: String, @Field("last_stop_type") lastStopType: String, @Field("wpr") WPR: String
    ): Observable<ApiResponse2<ArrayList<UserData>>>

    /**
     * A Single emits one answer or one error. The body stays a raw JsonElement for the caller to
     * take apart.
     */
    @FormUrlEncoded
    @POST("api")
    fun getTrakZeeFilterData(
        @Field("method") method: String, @Field("user_id") userId: Int, @Field("project") project: String
    ): Single<ApiResponse<JsonElement>>

    /**
     * Sends one param and value pair for the user, and answers through a plain Call like login.
     */
    @FormUrlEncoded
    @POST("api")
    fun requestCall(
        @Field("method") method: String, @Field("user_id") userId: Int, @Field("param") param: String,
        @Field("value") value: String, @Field("method_name") methodName: String, @Field("actual_speed") actualSpeed: String,
        @Field("return_type") returnType: String, @Field("last_stop_type") lastStopType: String, @Field("wpr") WPR: String
    ): Call<StatusResponse>

    /**
     * vehicle_id is an Int, while coordinates, validity, mobile and email go out as the caller's
     * text unchanged.
     */
    @FormUrlEncoded
    @POST("api")
    fun getShareLocation(
        @Field("method") method: String, @Field("user_id") userId: Int, @Field("imei") imei: String,
        @Field("coordinates") coordinates: String, @Field("validity") validity: String,
        @Field("vehicle_id") vehicleId: Int, @Field("mobile") mobile: String, @Field("email") email: String,
        @Field("vehicle_type") vehicleType: String
    ): Observable<ApiResponse<JsonObject>>

    /**
     * from_time, to_time and imei are Longs, so they are sent as decimal text.
     */
    @FormUrlEncoded
    @POST("api")
    fun setStreamingStatus(
        @Field("method") method: String, @Field("vehicle_id") vehicleId: Int, @Field("type") type: String,
        @Field("from_time") fromTime: Long, @Field("to_time") toTime: Long, @Field("channel") channel: String,
        @Field("receiver_url") receiverUrl: String, @Field("camera_type") cameraType: String,
        @Field("imei") imei: Long, @Field("auth_token") authToken: String
    ): Observable<ApiResponse<JsonObject>>

    /**
     * Lists recordings for a request id, answering with a raw JsonObject that the caller must
     * parse.
     */
    @FormUrlEncoded
    @POST("api")
    fun getVideoHistoryFileList(
        @Field("method") method: String, @Field("request_id") requestId: Int, @Field("auth_token") authToken: String
    ): Observable<ApiResponse<JsonObject>>
}
