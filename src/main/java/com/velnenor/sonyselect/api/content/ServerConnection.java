package com.velnenor.sonyselect.api.content;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.sonyselect.internal.net.TransportModel;
import com.velnenor.sonyselect.internal.net.WebConnection;
import com.velnenor.sonyselect.internal.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides access to the methods needed for manipulating data available at the server.
 */
public class ServerConnection {

    private static final String LOG_TAG = ServerConnection.class.getName();

    private final Context context;

    private final String apiKey;

    private final String clientName;

    private final String clientVersion;

    /**
     * Creates an instance of ServerConnection.
     *
     * @param context Android Context.
     * @param apiKey The API key used for making the Sony Select web requests.
     * @param clientName The client name.
     * @param clientVersion The client version.
     */
    public ServerConnection(Context context, String apiKey, String clientName,
            String clientVersion) {
        this.context = context;
        this.apiKey = apiKey;
        this.clientName = clientName;
        this.clientVersion = clientVersion;
    }

    /**
     * Fetches the config for the given URL.
     *
     * @param configUrl The config root url.
     * @return true if personal data is allowed, false otherwise.
     */
    public boolean isPersonalDataAllowed(final String configUrl) throws Exception {
        // A new WebConnection is made per call, and failures propagate to the caller.
        final WebConnection web = new WebConnection(context, apiKey, clientName, clientVersion);
        final TransportModel.Config config = web.fetchConfig(configUrl);
        return config.personalDataAllowed;
    }

    /**
     * Updates the personal data policy with the provided url.
     *
     * @param configUrl The config root url.
     * @param allowPersonalData The allowPersonalData flag to set on the server.
     */
    public void setPersonalDataAllowed(final String configUrl, final boolean allowPersonalData)
            throws Exception {
        final WebConnection web = new WebConnection(context, apiKey, clientName, clientVersion);
        web.setPersonalDataAllowed(configUrl, allowPersonalData);
    }

    /**
     * Fetches an ItemList object.
     *
     * @param listUrl The url to fetch from.
     * @param contentTypes The types of content the ItemList should contain.
     * @param clazz The content class for the type of content in the ItemList.
     * @param <T> The type of the Item of the list.
     * @return The retrieved ItemList.
     */
    public <T extends Item> ItemList<T> getList(final String listUrl,
            final String[] contentTypes,
            final Class<T> clazz, boolean optimizedRequest) {
        final WebConnection web = new WebConnection(context, apiKey, clientName, clientVersion,
                contentTypes);

        ItemListInfo listInfo = null;
        List<T> items = null;
        // Any exception is logged and swallowed. If fetchList fails, info and items both stay
        // null. If only the item conversion fails, the info is set but items stay null.
        try {
            final TransportModel.ItemList list = web.fetchList(listUrl, optimizedRequest);
            listInfo = convertToItemListInfo(list);
            items = convertItems(list, clazz);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed getting list for url: " + listUrl, e);
        }

        return new ItemList<T>(listInfo, items);
    }

    private ItemListInfo convertToItemListInfo(final TransportModel.ItemList list) {
        final ItemListInfo itemListInfo;

        // A failed list gives an info that is not valid, with maxAge 0 and no key or title.
        if (list.failed) {
            itemListInfo = new ItemListInfo(false);
        } else {
            // Types are flattened with Arrays.toString, so {"a","b"} becomes "[a, b]".
            itemListInfo = new ItemListInfo(list.maxAge, list.key, list.trackingName,
                            list.title, Arrays.toString(list.types));
        }

        return itemListInfo;
    }

    private <T extends Item> List<T> convertItems(final TransportModel.ItemList list,
            final Class<T> clazz) {

        final List<T> items = new ArrayList<T>();
        final Gson gson = new Gson();
        for (TransportModel.Item transportItem : list.items) {
            final T item;

            try {
                // id and listId are not set here, so they keep their Java default of 0.
                item = gson.fromJson(transportItem.json, clazz);
            } catch (JsonSyntaxException e) {
                Log.e(LOG_TAG, "Failed to get item from json. Content: " + transportItem.json, e);
                // Rethrown so that one bad item aborts the whole list. getList catches it and
                // returns the ItemList with null items.
                throw e;
            }

            items.add(item);
        }

        return items;
    }
}
