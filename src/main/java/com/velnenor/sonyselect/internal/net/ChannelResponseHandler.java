/*
 * Turns a server response into a channel. A 2xx body is parsed and stamped with its ETag and
 * modified = true. A 304 yields an empty channel marked unmodified, so the caller keeps its cached
 * copy. A 4xx or 5xx response becomes a SyncException.
 */
package com.velnenor.sonyselect.internal.net;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * Class responsible for converting the response stream into a channel.
 */
public class ChannelResponseHandler {

    private static final String LOG_TAG = ChannelResponseHandler.class.getName();

    /**
     * Parse and create a channel from Http request.
     *
     * @param response    Http request response.
     * @return channel    channel data.
     * @throws Exception
     */
    public ServerModel.Channel handleResponse(SelectResponse response) throws Exception {
        Gson gson = new Gson();
        // Starts as an empty channel, which is what a null response or a 2xx without a body
        // returns.
        ServerModel.Channel channel = new ServerModel.Channel();
        if (response != null) {
            String etag = response.getEtagHeader();
            if (response.hasSuccessStatusCode()) {
                if (response.hasContent()) {
                    try {
                        channel = gson.fromJson(response.getContent(), ServerModel.Channel.class);
                    } catch (JsonSyntaxException e) {
                        Log.w(LOG_TAG, "Failed to get channel from json. url: " +
                                response.getRequestUrl() + " Content: " + response.getContent(), e);
                        // Unlike the channel list handler, a malformed body is logged and then
                        // rethrown rather than turned into a null result.
                        throw e;
                    }
                    channel.etag = etag;
                    channel.modified = true;
                }
            } else if (response.hasNotModifiedStatusCode()) {
                Log.d(LOG_TAG, "Found not modified channel, use cached channel.");
                channel.modified = false;
            } else if (response.hasAnyErrorStatusCode()) {
                throw new SyncException(response, gson);
            }
        }
        return channel;
    }

}
