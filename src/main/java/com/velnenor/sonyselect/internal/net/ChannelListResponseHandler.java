package com.velnenor.sonyselect.internal.net;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * Class responsible for converting the response stream into a channel list.
 */
public class ChannelListResponseHandler {

    private static final String LOG_TAG = ChannelListResponseHandler.class.getCanonicalName();

    /**
     * Parse and create channelList from Http request.
     *
     * @param response     Http request response.
     * @return channelList Channel list data.
     * @throws SyncException
     */
    public ServerModel.ChannelList handleResponse(SelectResponse response) throws SyncException {
        Gson gson = new Gson();
        ServerModel.ChannelList channelList = null;
        // A null response or an empty body returns null whatever the status, so an error without a
        // body is never thrown.
        if (response != null && response.hasContent()) {
            if (response.hasSuccessStatusCode()) {
                try {
                    channelList = gson.fromJson(response.getContent(), ServerModel.ChannelList.class);
                } catch (JsonSyntaxException e) {
                    // Malformed JSON is only logged, and the caller gets null.
                    Log.w(LOG_TAG, "Failed to get channelList from json. url: " +
                            response.getRequestUrl() + " Content: " + response.getContent(), e);
                }
                if (channelList != null) {
                    // The ETag is attached only when parsing produced a list.
                    channelList.etag = response.getEtagHeader();
                }
            } else if (response.hasAnyErrorStatusCode()) {
                // Only 4xx and 5xx throw. Other statuses, such as 304, return null.
                throw new SyncException(response, gson);
            }
        }
        return channelList;
    }

}
