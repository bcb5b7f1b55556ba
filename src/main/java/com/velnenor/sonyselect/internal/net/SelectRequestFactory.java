package com.velnenor.sonyselect.internal.net;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.velnenor.sonyselect.internal.util.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A class for creating {@link SelectRequest} with the correct headers set
 */
public class SelectRequestFactory {

    private static final String LOG_TAG = SelectRequestFactory.class.getName();

    /**
     * The Accept-type to be used when Select Sync is retrieving data from Select Server
     */
    private static final String ACCEPT = "application/vnd.sonymobile.select+";
    /**
     * Falls back to "" when the property is absent.
     */
    private static final String JAVA_VERSION = System.getProperty("java.vm.version", "");
    private static final String ANDROID_VERSION = Build.VERSION.RELEASE;
    private static final String DEVICE = Build.MODEL;
    /**
     * Spaces are removed so the manufacturer stays a single token before "/".
     */
    private static final String MANUFACTURER = Build.MANUFACTURER.replace(" ", "");
    private static final String BUILD_ID = Build.ID;

    /**
     * User-agent in the form Dalvik/&lt;vm version&gt;(Linux; U; Android &lt;release&gt;;
     * &lt;model&gt; &lt;manufacturer&gt;/&lt;build id&gt;)
     */
    private static final String USER_AGENT = "Dalvik/" + JAVA_VERSION +
            "(Linux; U; Android " + ANDROID_VERSION + "; " + DEVICE +
            " " + MANUFACTURER + "/" + BUILD_ID + ")";

    private final String apiKey;
    private final String contentTypes;

    /**
     * @param apiKey The api key to use when talking to Select Server
     */
    public SelectRequestFactory(String apiKey, String... requestContentTypes) {
        this.apiKey = apiKey;
        if (Utils.isEmpty(requestContentTypes)) {
            this.contentTypes = ACCEPT + "json";
        } else {
            String typesAsString = Arrays.toString(requestContentTypes);
            // Whitespace inside a type name is removed too.
            typesAsString = typesAsString.replaceAll("[\\[\\]\\s]", "");
            typesAsString = typesAsString.replaceAll(",", "+");
            this.contentTypes = ACCEPT + typesAsString + "+json";
        }
    }

    /**
     * Creates a select request for the given URL
     *
     * @param url the url for the select request to use
     * @return SelectRequest returns a SelectRequest with the Select Server headers set.
     */
    public SelectRequest createRequest(String url) {
        return createRequest(url, false);
    }

    /**
     * Creates a select request for the given URL
     *
     * @param url the url for the select request to use
     * @param forceHeaderContentTypeInsteadOfAccept use content-type header instead of accept header
     * @return SelectRequest returns a SelectRequest with the Select Server headers set.
     */
    public SelectRequest createRequest(String url, boolean forceHeaderContentTypeInsteadOfAccept) {
        Map<String, String> headers = buildHeaders(forceHeaderContentTypeInsteadOfAccept);
        return new SelectRequest(url, headers);
    }

    /**
     * Creates a select request for the given URL
     *
     * @param url the url for the select request to use
     * @param queryParams A Mapping of key, value pairs to add as query parameters to the url
     * @return SelectRequest returns a SelectRequest with the Select Server headers set.
     */
    public SelectRequest createRequest(String url, Map<String, String> queryParams) {
        String requestUrl = url;
        // Without query parameters the URL is used unchanged.
        if (!Utils.isEmpty(queryParams)) {
            requestUrl = addQueryParamsToUrl(url, queryParams);
        }
        // This overload always sends Accept, never Content-Type.
        return createRequest(requestUrl);
    }

    private String addQueryParamsToUrl(String url, Map<String, String> queryParams) {
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> queryParam : queryParams.entrySet()) {
            // Uri.Builder encodes each key and value and appends them after any query already in
            // the URL.
            uriBuilder.appendQueryParameter(queryParam.getKey(), queryParam.getValue());
        }
        return uriBuilder.build().toString();
    }

    private Map<String,String> buildHeaders(boolean forceHeaderContentTypeInsteadOfAccept) {
        // A new map per request keeps addHeader on one request out of the others.
        Map<String, String> headers = new HashMap<String, String>();
        setUserAgentHeader(headers);
        // Exactly one of Content-Type or Accept is sent, both carrying the same value.
        if (forceHeaderContentTypeInsteadOfAccept) {
            setContentTypeHeader(headers, contentTypes);
        } else {
            setAcceptHeader(headers, contentTypes);
        }
        // The default locale is read per request, so a locale change applies to later requests.
        setAcceptLanguageHeader(headers, Locale.getDefault());
        setAuthorizationHeader(headers, apiKey);
        return headers;
    }

    private void setUserAgentHeader(Map<String,String> headers){
        Log.v(LOG_TAG, "Setting select requests User-Agent: " + USER_AGENT);
        headers.put("User-Agent", USER_AGENT);
    }
    private void setAcceptHeader(Map<String,String> headers, String acceptedContentTypes) {
        headers.put("Accept", acceptedContentTypes);
    }

    private void setContentTypeHeader(Map<String,String> headers, String acceptedContentTypes) {
        headers.put("Content-Type", acceptedContentTypes);
    }

    private void setAuthorizationHeader(Map<String,String> headers, String apiKey) {
        // SelectRequest hides the value of exactly "Api-Key" in its logs. Renaming the header here
        // would expose the key.
        headers.put("Api-Key", apiKey);
    }

    private void setAcceptLanguageHeader(Map<String,String> headers, Locale locale){
        // Locale en/US gives "en_US", with an underscore. Without a language the header is
        // omitted, and a country alone is ignored.
        String acceptlang = null;
        String lang = locale.getLanguage();
        String country = locale.getCountry();
        if(!Utils.isEmpty(lang))
            acceptlang = lang;
        if(!Utils.isEmpty(acceptlang)) {
            if(!Utils.isEmpty(country)) {
                acceptlang = acceptlang + "_" + country;
            }
            Log.v(LOG_TAG, "Setting select requests Accept-Language: " + acceptlang);
            headers.put("Accept-Language", acceptlang);
        }
    }
}
