package com.velnenor.sonyselect.internal.net;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * Class responsible for converting the response stream into root object.
 */
public class RootResponseHandler {

    private static final String LOG_TAG = RootResponseHandler.class.getCanonicalName();

    /**
     * Parse and create root from Http request.
     *
     * @param response Http request response.
     * @return root    cms root data.
     * @throws SyncException
     */
    public ServerModel.Root handleResponse(SelectResponse response) throws SyncException{
        ServerModel.Root root = null;
        Gson gson = new Gson();
        // A null response or an empty body returns null whatever the status.
        if (response != null && response.hasContent()) {
            if (response.hasSuccessStatusCode()) {
                try {
                    root = gson.fromJson(response.getContent(), ServerModel.Root.class);
                } catch (JsonSyntaxException e) {
                    // Malformed JSON is only logged, and the caller gets null.
                    Log.w(LOG_TAG, "Failed to get root from json. url:" +
                            response.getRequestUrl() + " Content: " + response.getContent(), e);
                }
            } else if (response.hasAnyErrorStatusCode()) {
                // Only 4xx and 5xx with a body throw. Other non-2xx statuses, such as 304, return
                // null.
                throw new SyncException(response, gson);
            }
        }
        return root;
    }
}
