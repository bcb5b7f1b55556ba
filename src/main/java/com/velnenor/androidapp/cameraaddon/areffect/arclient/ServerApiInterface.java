package com.velnenor.androidapp.cameraaddon.areffect.arclient;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * The Retrofit messaging interface.
 */
interface ServerApiInterface {

    /**
     * This is prefixed to every path below, so changing it moves all four endpoints at once.
     */
    String API_VERSION = "v1";

    /**
     * Request balloon message to server.
     *
     * @param event    the event that caused balloon message to be shown.
     * @param callback callback that receives the balloon message.
     */
    @GET("/" + API_VERSION + "/messaging/{event}")
    void requestMessage(@Path("event") String event, Callback<MessagingResponse> callback);

    /**
     * Register a device token.
     *
     * @param token    the device token.
     * @param callback asynchronous callback.
     */
    @FormUrlEncoded
    @POST("/" + API_VERSION + "/register")
    void register(@Field("device_token") String token, Callback<MessagingResponse> callback);

    /**
     * Send trace information.
     *
     * @param label    the identifier of the trace.
     * @param message the description of the trace.
     * @param callback asynchronous callback.
     */
    @FormUrlEncoded
    @POST("/" + API_VERSION + "/trace/{label}")
    void trace(@Path("label") String label, @Field("message") String message,
               Callback<MessagingResponse> callback);

    /**
     * Send user feedback information.
     *
     * @param id    the identifier of the feedback.
     * @param value the value of the feedback.
     * @param callback asynchronous callback.
     */
    @FormUrlEncoded
    @POST("/" + API_VERSION + "/feedback/{id}")
    void feedback(@Path("id") String id, @Field("value") String value,
               Callback<MessagingResponse> callback);

}
