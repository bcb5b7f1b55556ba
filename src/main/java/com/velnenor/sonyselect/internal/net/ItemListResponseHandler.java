/*
 * Converts a server response into a JSON item list. handleResponse picks a case by status code,
 * and parseItemList copies the ETag, max-age and Retry-After onto the list and keys it by a hash
 * of the request URL. Only a 2xx with a body gets its items parsed, each keeping its raw JSON.
 * Pending and not-modified responses keep only metadata, and every other outcome yields an empty
 * list flagged failed.
 */
package com.velnenor.sonyselect.internal.net;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.velnenor.sonyselect.api.content.ItemListInfo;
import com.velnenor.sonyselect.internal.util.Log;
import com.velnenor.sonyselect.internal.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class responsible for converting the response stream into a json list object.
 */
public class ItemListResponseHandler {

    private static final String LOG_TAG = ItemListResponseHandler.class.getName();

    /**
     * Parse and create an item list from responseBody.
     *
     * @param response     Response body from the server.
     * @return extracted   item list.
     * @throws SyncException
     */
    public ServerModel.JsonList handleResponse(SelectResponse response) throws SyncException {
        ServerModel.JsonList itemList;
        if (response != null) {
            String requestUrl = response.getRequestUrl();
            // This check must come before the general 2xx check, because 202 also lies in 200-299;
            // otherwise a pending list with a body would have its items parsed.
            if (response.hasPendingStatusCode()) {
                Log.d(LOG_TAG, "Found pending list: " + requestUrl);
                itemList = parseItemList(response, false);
            } else if (response.hasSuccessStatusCode() && response.hasContent()) {
                itemList = parseItemList(response, true);
            } else if (response.hasNotModifiedStatusCode()) {
                Log.d(LOG_TAG, "Found not modified list, use cached list: " + requestUrl);
                // Only headers are read here, so the empty item list plus changed = false tells
                // the caller to keep its cached items.
                itemList = parseItemList(response, false);
                itemList.changed = false;
            } else if (response.hasAnyErrorStatusCode()) {
                Log.d(LOG_TAG, "Found error when getting list: " + requestUrl);
                itemList = new ServerModel.JsonList(null);
                itemList.failed = true;
            } else {
                // Reached for a 2xx with an empty body, such as 204, and for 1xx and 3xx codes
                // other than 304.
                Log.d(LOG_TAG, "Found \"This-should-never-happen\" list: " + requestUrl);
                itemList = new ServerModel.JsonList(null);
                itemList.failed = true;
            }
        } else {
            itemList = new ServerModel.JsonList(null);
            itemList.failed = true;
        }
        if (itemList == null || itemList.items == null) {
            Log.d(LOG_TAG, "List is empty/null.");
        } else {
            Log.d(LOG_TAG, "List contains: " + itemList.items.size() + " items.");
        }
        return itemList;
    }

    /**
     * Parse the content of the server response into json list object.
     *
     * @param response         server response body.
     * @param findChildObjects parse underlying child objects or not.
     * @return itemList        Json list object.
     */
    private ServerModel.JsonList parseItemList(SelectResponse response, boolean findChildObjects) {
        ServerModel.JsonList itemList;
        try {
            Gson gson = new Gson();
            String content = response.getContent();
            String requestUrl = response.getRequestUrl();
            itemList = gson.fromJson(content, ServerModel.JsonList.class);
            // An empty body (a 202 pending list, a 304) parses to null.
            if (itemList == null) {
                itemList = new ServerModel.JsonList(null);
            }
            itemList.etag = response.getEtagHeader();
            // Without Cache-Control the list lives DEFAULT_MAX_AGE (600) seconds. "no-cache" gives 0.
            itemList.maxAge = response.getMaxAgeHeader(ItemListInfo.DEFAULT_MAX_AGE);
            // Read as an integer, falling back to SelectResponse.SYNC_TIME_NONE (-1).
            itemList.retryAfter = response.getRetryAfterHeader();
            itemList.key = Utils.calculateHash(requestUrl);
            // Any items Gson filled in are discarded, so the list holds only the items rebuilt
            // below and stays empty when findChildObjects is false.
            if (itemList.items == null) {
                itemList.items = new ArrayList<ServerModel.JsonItem>();
            } else {
                itemList.items.clear();
            }
            if (findChildObjects) {
                // The body is parsed again as a tree so each element of the items array can be
                // converted on its own and its exact JSON text kept in item.json.
                JsonParser parser = new JsonParser();
                JsonElement rootObject = parser.parse(content);
                JsonArray jsonItemArray = ((JsonObject) rootObject).getAsJsonArray("items");
                Iterator<JsonElement> iter;
                if (jsonItemArray != null) {
                    iter = jsonItemArray.iterator();
                } else {
                    // A body without an items array gives an empty list rather than a failure.
                    iter = new Utils.EmptyIterator<JsonElement>();
                }
                while (iter.hasNext()) {
                    JsonElement e = iter.next();
                    ServerModel.JsonItem item = gson.fromJson(e, ServerModel.JsonItem.class);
                    item.json = e.toString();
                    itemList.items.add(item);
                }
            }
        } catch (JsonSyntaxException e) {
            String requestUrl = response.getRequestUrl();
            Log.e(LOG_TAG, "Couldn't parse json list. url: "
                    + requestUrl + " content: " + response.getContent(), e);
            // A syntax error in either parse replaces the whole list, metadata included, with an
            // empty failed one.
            itemList = new ServerModel.JsonList(null);
            itemList.failed = true;
        }
        return itemList;
    }

}
