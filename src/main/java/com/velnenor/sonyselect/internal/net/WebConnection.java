/*
 * Talks to the select server by following links. A root document points to the channel list and
 * the config, the channel list points to channels, and each channel points to item lists whose
 * items are fetched one list at a time. Each request carries query parameters built from
 * DeviceInfo, the SDK version and the client name. Channel requests add device, SIM or country
 * data, and personal requests add the Android id as accountId. getContent drives a full channel
 * sync, using per-list SyncInfo to skip lists marked not to sync, while fetchConfig and
 * setPersonalDataAllowed read and toggle the server's personal-data setting.
 */
package com.velnenor.sonyselect.internal.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.sonyselect.api.SdkVersion;
import com.velnenor.sonyselect.internal.util.DeviceInfo;
import com.velnenor.sonyselect.internal.util.Log;
import com.velnenor.sonyselect.internal.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class WebConnection {

    private static final String LOG_TAG = WebConnection.class.getName();
    private static final String MNC = "mnc";
    private static final String MCC = "mcc";
    private static final String SPN = "spn";
    private static final String CDF = "cdf";
    private static final String CID = "cid";
    private static final String CC = "cc";
    /**
     * Used only to build cache-bypass query parameters when debugging is enabled.
     */
    private Random rnd = new Random();

    private SelectRequestFactory requestFactory;
    private final String client;
    private GeoLocation geoLocation;
    private DeviceInfo deviceInfo;
    private Context context;

    public WebConnection(Context context, String apiKey,
            String clientName, String clientVersion, String... contentTypes) {
        // For clientName "news" and clientVersion "2.1" this is "news/2.1", which is appended
        // after the SDK part of the client parameter.
        this.client = clientName + "/" + clientVersion;
        requestFactory = new SelectRequestFactory(apiKey, contentTypes);
        geoLocation = new GeoLocation();
        deviceInfo = new DeviceInfo(context);
        this.context = context;
    }

    /**
     * Walks the root, then its "channels" link, then the channel whose id equals channelName, then
     * that channel's lists. Returns null when the root can't be fetched or no channel has that id.
     * The etag and the device and version parameters go with the channel request.
     */
    public TransportModel.Channel getContent(String rootUrl, String channelName, Map<String , SyncInfo> syncInfoMap, 
    String etag) throws Exception {
        Log.d(LOG_TAG, "getContent rootUrl: " + rootUrl + " channelId: " + channelName);
        TransportModel.Channel rv = null;
        ServerModel.Root root = fetchRoot(rootUrl);
        if (root == null) {
            Log.e(LOG_TAG, "Failed getting content because failure to fetch root for url: " + rootUrl);
        } else {
            ServerModel.JsonLink channelListLink = root.getLink("channels");
            ServerModel.ChannelList channelList = fetchChannelList(channelListLink.href);
            ServerModel.JsonLink channelLink = channelList.getChannelLinkById(channelName);
            if (channelLink != null) {
                Map<String, String> queryParams = getQueryParameters();
                // Device, SIM or country parameters merged with the client parameter; this one map
                // goes to both fetchChannel and fetchItemLists, and fetchItemLists adds to it
                // again.
                queryParams.putAll(getSDKAndClientVersionsAsQueryParams());
                ServerModel.Channel channel = fetchChannel(channelLink.href,queryParams,etag);
                List<TransportModel.ItemList> itemLists = fetchItemLists(channel, queryParams,syncInfoMap);
                // The channel's modified flag, set by fetchItemLists, and its etag are carried
                // into the result.
                rv = new TransportModel.Channel(channelLink, itemLists,channel.modified,channel.etag);
            }
        }
        return rv;
    }

    public TransportModel.ItemList fetchList(String url, boolean requestPersonal)  
            throws Exception {
        Log.d(LOG_TAG, "fetchList url " + url);
        Map<String, String> queryParams = getSDKAndClientVersionsAsQueryParams();
        // Only personal requests send the account id.
        if (requestPersonal) {
            queryParams.putAll(getAccountIdAsQueryParams());
        }
        SelectRequest req = requestFactory.createRequest(url, queryParams);
        SelectResponse response = req.get();

        ItemListResponseHandler handler = new ItemListResponseHandler();
        ServerModel.JsonList list = handler.handleResponse(response);
        return new TransportModel.ItemList(list);
    }
    
    /**
     * Returns one ItemList per list link, in the channel's list order, numbered from 0. A list
     * whose SyncInfo has doSync false is rebuilt from its link without a request and marked
     * unchanged. Any other list, including one with no SyncInfo entry, is fetched and marked
     * changed.
     */
    private List<TransportModel.ItemList> fetchItemLists(ServerModel.Channel channel, Map<String, String> queryParams, 
            Map<String, SyncInfo> syncInfoMap) throws Exception {
        Log.d(LOG_TAG, "fetchItemLists channel " + channel.name);
        List<TransportModel.ItemList> rv = new ArrayList<TransportModel.ItemList>();
        queryParams.putAll(getSDKAndClientVersionsAsQueryParams());
        
        int order = 0;
        // Reset first, so the channel reports modified only if at least one list was fetched in
        // this pass.
        channel.modified = false;
        for (ServerModel.JsonListLink listLink : channel.lists) {
        	SyncInfo syncInfo = syncInfoMap.get(listLink.getKey());
        	ServerModel.JsonList jsonList = null;
        	if (syncInfo != null && !syncInfo.doSync) {
        		jsonList = new ServerModel.JsonList(listLink);
        		jsonList.changed = false;
        	} else {
        		if (syncInfo != null) {
        			// Copying the stored etag onto the link makes createListItemsRequest send it
        			// as an ETag header.
        			listLink.etag = syncInfo.etag;
        		}
        		jsonList = fetchCompleteItemList(listLink,queryParams);
        		jsonList.changed = true;
        		channel.modified = true;
        	}
        	// With three list links the orders are 0, 1 and 2, whether or not each was fetched.
        	jsonList.order = order++;
        	rv.add(new TransportModel.ItemList(jsonList));
        }
        return rv;
    }

    /**
     * Root requests carry the model, build type and client parameters, but no SIM, country or
     * account data.
     */
    private ServerModel.Root fetchRoot(String url) throws Exception {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.putAll(getModelAsQueryParams());
        queryParams.putAll(getBuildTypeAsQueryParams());
        queryParams.putAll(getSDKAndClientVersionsAsQueryParams());

        SelectRequest req = requestFactory.createRequest(url, queryParams);
        Log.d(LOG_TAG, "fetchRoot url " + req.getUrl());
        SelectResponse selectResponse = req.get();

        RootResponseHandler handler = new RootResponseHandler();
        return handler.handleResponse(selectResponse);
    }

    private ServerModel.ChannelList fetchChannelList(String url) throws Exception {
        Log.d(LOG_TAG, "fetchChannelList url " + url);
        Map<String, String> queryParams = getSDKAndClientVersionsAsQueryParams();
        SelectRequest request = requestFactory.createRequest(url, queryParams);
        SelectResponse response = request.get();
        ChannelListResponseHandler handler = new ChannelListResponseHandler();
        return handler.handleResponse(response);
    }
    
    private ServerModel.Channel fetchChannel(String url, Map<String, String> queryParams, String etag) 
            throws Exception {
        SelectRequest request = requestFactory.createRequest(url, queryParams);
        Log.d(LOG_TAG, "fetchChannel url " + request.getUrl());
        request.addHeader("ETag",etag);
        SelectResponse response = request.get();
        ChannelResponseHandler handler = new ChannelResponseHandler();
        return handler.handleResponse(response);
    }

    private ServerModel.JsonList fetchCompleteItemList(ServerModel.JsonListLink listLink, Map<String, String>queryParams) throws Exception {
        Log.d(LOG_TAG, "fetchItems listLink " + listLink.title);
        SelectRequest request = createListItemsRequest(listLink);
        // A link without an items or personalitems link has no request; the handler makes it a
        // failed list.
        SelectResponse response = request == null ? null : request.get();
        ItemListResponseHandler handler = new ItemListResponseHandler();
        return handler.handleResponse(response);
    }

    /**
     * Returns null when the config call gives no usable answer: a null response, a non-success
     * status or an empty body.
     */
    public TransportModel.Config fetchConfig(String rootUrl) throws Exception {
        ServerModel.Config serverConfig = fetchConfigInternal(rootUrl);
        TransportModel.Config rv = null;
        if (serverConfig != null) {
            rv = new TransportModel.Config(serverConfig);
        }
        return rv;
    }

    /**
     * Posts only when the server's current setting differs from allow, so repeating the same value
     * sends no request. The target is the first "allowpersonaldata" or "disallowpersonaldata" link
     * of the config, and the body carries the account id. A non-success reply raises IOException.
     */
    public void setPersonalDataAllowed(String rootUrl, boolean allow) throws Exception {
        Log.d(LOG_TAG, "Setting personal data, allow = " + allow);
        ServerModel.Config serverConfig = fetchConfigInternal(rootUrl);

        if (serverConfig == null) {
            Log.d(LOG_TAG, "Failed setting personal data, rootUrl = null.");
        } else if (serverConfig.personalDataAllowed != allow) {
            ServerModel.JsonLink personalDataLink;
            if (allow) {
                personalDataLink = ServerModel.getFirstLink(serverConfig.links,
                        "allowpersonaldata");
            } else {
                personalDataLink = ServerModel.getFirstLink(serverConfig.links,
                        "disallowpersonaldata");
            }
            SelectRequest request = requestFactory.createRequest(
                    personalDataLink.href, true);
            SelectResponse response = request.post(getAccountIdAsJson());
            if (!response.hasSuccessStatusCode()) {
                throw new IOException("Could not change personal data allowed state");
            }
        }
    }

    /**
     * Unlike getContent, a missing root throws here instead of returning null. Malformed JSON is
     * logged with the request URL and content and rethrown, while a null response, a failure
     * status or missing content yields null.
     */
    private ServerModel.Config fetchConfigInternal(String rootUrl) throws Exception {
        Log.d(LOG_TAG, "Fetching config for internal url: " + rootUrl);
        ServerModel.Root root = fetchRoot(rootUrl);
        if (root == null) {
            throw new RuntimeException("Failed fetching config internal for url: " + rootUrl);
        } else {
            ServerModel.JsonLink configLink = root.getLink("config");
            Map<String, String> configParams = getAccountIdAsQueryParams();
            configParams.putAll(getSDKAndClientVersionsAsQueryParams());

            SelectRequest request = requestFactory.createRequest(configLink.href, configParams);
            SelectResponse response = request.get();
            ServerModel.Config serverConfig = null;
            if (response != null) {
                if (response.hasSuccessStatusCode() && response.hasContent()) {
                    Gson gson = new Gson();
                    String jsonFromServer = response.getContent();
                    try {
                        serverConfig = gson.fromJson(jsonFromServer,ServerModel.Config.class);
                    } catch (JsonSyntaxException e) {
                        Log.e(LOG_TAG, "Failed to get config from json. url: " + response.getRequestUrl()
                                        + " Content: " + response.getContent(), e);
                        throw e;
                    }
                }
            }
            return serverConfig;
        }
    }

    /**
     * Prefers the "items" link, which gets no extra parameters, over "personalitems", which adds
     * the account id. Returns null when the link is null or has neither rel. An ETag header is
     * added only when a non-empty etag is stored on the link.
     */
    private SelectRequest createListItemsRequest(ServerModel.JsonListLink listLink) {
        SelectRequest req = null;
        Log.d(LOG_TAG, "Create list item request: " + listLink);

        if (listLink != null) {
            String itemUrl = null;
            Map<String, String> itemUrlParams = null;
            if (ServerModel.hasLinkWithRel(listLink.links, "items")) {
                itemUrlParams = new HashMap<String, String>();
                itemUrl = ServerModel.getFirstLink(listLink.links, "items").href;
            } else if (ServerModel.hasLinkWithRel(listLink.links, "personalitems")) {
                itemUrlParams = getAccountIdAsQueryParams();
                itemUrl = ServerModel.getFirstLink(listLink.links, "personalitems").href;
            }
            if (itemUrl == null) {
                Log.d(LOG_TAG, "Couldn't construct request for getting items from list: " + listLink);
            } else {
                req = requestFactory.createRequest(itemUrl, itemUrlParams);
                if (!Utils.isEmpty(listLink.etag)) {
                    req.addHeader("ETag",listLink.etag);
                } 
            }

        }
        return req;
    }

    /**
     * Builds the parameters for channel and list requests: model and build type always, then mcc,
     * mnc and spn when the device has SIM info, otherwise a cc value from GeoLocation if one is
     * found. cid and cdf are added in both cases.
     */
    private Map<String, String> getQueryParameters() {
        Map<String, String> params = new HashMap<String, String>();
        params.putAll(getModelAsQueryParams());
        params.putAll(getBuildTypeAsQueryParams());
        if (deviceInfo.hasSimInfo()) {
            params.put(MCC, deviceInfo.getMcc());
            params.put(MNC, deviceInfo.getMnc());
            params.put(SPN, deviceInfo.getSpn());
        } else {
            Log.d(LOG_TAG, "Device has NO siminfo.");
            String currentCountryCode = geoLocation.getCurrentCountryCode();
            if (Utils.isEmpty(currentCountryCode)) {
                Log.i(LOG_TAG, "No country code found.");
            } else {
                params.put(CC, currentCountryCode);
            }
        }
        params.put(CID, deviceInfo.getCustomerId());
        params.put(CDF, deviceInfo.getCdf());
        return params;
    }

    /**
     * Returns a new map on each call, holding the client parameter, for example
     * "SonySelectSDK/<sdk version> news/2.1", so callers can merge into it freely.
     */
    private Map<String, String> getSDKAndClientVersionsAsQueryParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("client", "SonySelectSDK/" + SdkVersion.getVersion() + " " + this.client);
        // The bypass preference, which defaults to false, is consulted only when DeviceInfo
        // reports debugging enabled.
        if (DeviceInfo.isDebugEnabled()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean bypass = prefs.getBoolean("pref_bypass_server_cache", false);
            if (bypass) {
                // A unique parameter makes the request bypass server caches.
                params.put(
                        "random_param_" + Math.abs(rnd.nextLong()),
                        "random_value_" + Math.abs(rnd.nextLong()));
            }
        }
        return params;
    }

    private Map<String, String> getModelAsQueryParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("model", deviceInfo.getModel());
        return params;
    }
    
    private Map<String,String> getBuildTypeAsQueryParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("androidbuildtype", deviceInfo.getType());
        return params;
    }

    private Map<String, String> getAccountIdAsQueryParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("accountId", deviceInfo.getAndroidId());
        return params;
    }

    /**
     * Builds the POST body by string concatenation, giving {"accountId":"<id>"} with the same id
     * that is sent as a query parameter.
     */
    private String getAccountIdAsJson() {
        return "{\"accountId\":\"" + deviceInfo.getAndroidId() + "\"}";
    }

}
