/*
 * Sends messaging, feedback, trace and registration calls to the AR effect server through the
 * Retrofit interface held by a ServerApiConnector. Each public entry point first checks that the
 * connector has both an interface and a UUID. If either is missing, the call is dropped without
 * any callback. Otherwise the work is posted to a main-thread Handler, and the Retrofit callback
 * passes the result to the caller's MessagingCallback where one is given. Only request() also
 * stores the event and theme name on the connector before sending.
 */
package com.velnenor.androidapp.cameraaddon.areffect.arclient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This class represents the AR Effect messaging API.
 */
public class AppMessaging {

    /**
     * Gets notified when a requested message is returned.
     */
    public interface MessagingCallback {

        /**
         * This method is called when a response is received from the server.
         *
         * @param response The response that the server returned.
         */
        void onResponse(MessagingResponse response);

        /**
         * This method is called when the message failed.
         */
        void onFailure();
    }

    /**
     * Tag used by the Log.e calls that report failed feedback, trace and message requests.
     */
    private static String TAG = "MessagingClient";

    /**
     * Bound to the main looper, so every server call below is issued on the main thread, whichever
     * thread called the public method.
     */
    private final Handler mHandler;
    private final ServerApiConnector mServerApiConnector;


    public AppMessaging(Context coreContext, Context context, AppMessagingParameterGetter getter) {
        // Built once per instance and shared by all four request methods, so they see the same
        // interface and UUID state.
        mServerApiConnector = new ServerApiConnector(
                coreContext, context, getter);
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The precondition is checked on the calling thread, but getInterface() is read again inside
     * the posted Runnable when it later runs on the main thread.
     */
    public void request(final String event, final String themeName, final MessagingCallback callback) {
        if (mServerApiConnector.getInterface() != null && mServerApiConnector.hasUuid()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Event and theme name are set on the connector before requestMessage is
                    // issued. All three steps run in the same Runnable, so this order always
                    // holds.
                    mServerApiConnector.setEvent(event);
                    mServerApiConnector.setThemeName(themeName);
                    mServerApiConnector.getInterface().requestMessage(event, new Callback<MessagingResponse>() {
                        @Override
                        public void success(MessagingResponse messagingResponse, Response response) {
                            // Only the parsed body is forwarded; the raw Retrofit Response is
                            // dropped.
                            callback.onResponse(messagingResponse);
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            // The error is logged here and not passed on, so the caller's
                            // onFailure receives no detail about the cause.
                            Log.e(TAG, "Message request has failed: " + retrofitError);
                            callback.onFailure();
                        }
                    });
                }
            });
        }
    }

    /**
     * Package-private and fire-and-forget: there is no callback parameter, success is ignored and
     * a failure is only logged.
     */
    void feedback(final String fid, final String value) {
        if (mServerApiConnector.getInterface() != null && mServerApiConnector.hasUuid()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mServerApiConnector.getInterface().feedback(fid, value, new Callback<MessagingResponse>() {
                        @Override
                        public void success(MessagingResponse messagingResponse, Response response) {
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            Log.e(TAG, "feedback delivering has failed:  " + retrofitError);
                        }
                    });
                }
            });
        }
    }

    /**
     * Follows the same pattern as feedback(): the call is posted to the main thread, the response
     * is ignored and a failure is logged under TAG.
     */
    public void trace(final String key, final String value) {
        if (mServerApiConnector.getInterface() != null && mServerApiConnector.hasUuid()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mServerApiConnector.getInterface().trace(key, value, new Callback<MessagingResponse>() {
                        @Override
                        public void success(MessagingResponse messagingResponse, Response response) {
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            Log.e(TAG, "tracing has failed:  " + retrofitError);
                        }
                    });
                }
            });
        }
    }

    /**
     * As in request(), a server failure here reaches the caller through onFailure(). If the
     * precondition is not met, neither callback method runs.
     */
    public void register(final String googleCloudMessagingToken, final MessagingCallback callback) {
        if (mServerApiConnector.getInterface() != null && mServerApiConnector.hasUuid()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mServerApiConnector.getInterface().register(googleCloudMessagingToken, new Callback<MessagingResponse>() {
                        @Override
                        public void success(MessagingResponse messagingResponse, Response response) {
                            callback.onResponse(messagingResponse);
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            // Unlike request(), this failure is not logged; it is only reported
                            // through onFailure.
                            callback.onFailure();
                        }
                    });
                }
            });
        }
    }
}
