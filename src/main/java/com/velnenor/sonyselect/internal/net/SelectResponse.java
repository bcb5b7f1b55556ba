package com.velnenor.sonyselect.internal.net;

import com.velnenor.sonyselect.internal.util.Utils;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The class represents the response from a Select Server.
 */
public class SelectResponse {

    /**
     * Value used when the response gives no retry time.
     */
    public static final int SYNC_TIME_NONE = -1;

    public static final Pattern MAX_AGE_PATTERN = Pattern.compile("max-age=(\\d+)");
    /**
     * "no-cache" anywhere in the header wins over max-age. "no-cache, max-age=300" gives 0;
     * "public, max-age=300" gives 300.
     */
    public static final Pattern NO_CACHE = Pattern.compile("no-cache");

    private final String url;
    private final int statusCode;
    private final String content;
    /**
     * Must not be null, because getLastHeader reads it directly. Lookups use the exact key text,
     * such as "ETag".
     */
    private final Map<String, List<String>> headerFields;


    /**
     * Constructor for a select response
     *
     * @param url the url we got this response from
     * @param statusCode http status code for the response
     * @param content the content of the response
     * @param headerFields headers sent from the server in the response
     */
    public SelectResponse(String url, int statusCode, String content,
                          Map<String, List<String>> headerFields) {
        this.url = url;
        this.statusCode = statusCode;
        this.content = content;
        this.headerFields = headerFields;
    }

    /**
     * Check if the response has content to be parsed
     *
     * @return true is not empty
     */
    public boolean hasContent() {
        return !Utils.isEmpty(content);
    }

    /**
     * Get the requested Url
     *
     * @return a String representation of the URL sent in the request
     */
    public String getRequestUrl() {
        return url;
    }

    /**
     * Get the content of the response
     *
     * @return a String that is the content of the response
     */
    public String getContent() {
        return content;
    }

    /**
     * Get the last set E-Tag header
     *
     * @return the e-tag header for this response
     */
    public String getEtagHeader() {
        return getLastHeader("ETag");
    }

    public int getMaxAgeHeader(int defaultValue) {
        String cacheHeader = getLastHeader("Cache-Control");
        return parseMaxAgeHeader(cacheHeader, defaultValue);
    }

    public int parseMaxAgeHeader(String value, int defaultValue) {
        if (!Utils.isEmpty(value)) {
            Matcher mNoCache = NO_CACHE.matcher(value);
            if (mNoCache.find()) {
                defaultValue = 0;
            } else {
                Matcher mMaxAge = MAX_AGE_PATTERN.matcher(value);
                if (mMaxAge.find()) {
                    // Only the first max-age match is used. Unparseable digits keep the default.
                    defaultValue = Utils.parseInt(mMaxAge.group(1), defaultValue);
                }
            }
        }
        return defaultValue;
    }

    public int getRetryAfterHeader() {
        // An absent header gives SYNC_TIME_NONE.
        return Utils.parseInt(getLastHeader("Retry-After"), SYNC_TIME_NONE);
    }

    private String getLastHeader(String headerKey){
        String lastHeader = null;
        // For a repeated header, the last value wins.
        if(headerFields.containsKey(headerKey)) {
            List<String> headerValues = headerFields.get(headerKey);
            if (!Utils.isEmpty(headerValues))
                lastHeader = headerValues.get(headerValues.size() - 1);
        }
        return lastHeader;
    }

    /**
     * Check if the HTTP response code is a success response or not.
     *
     * @return true if success status code false otherwise.
     */
    public boolean hasSuccessStatusCode() {
        return getStatusCode() >= 200 && getStatusCode() < 300;
    }

    /**
     * Check if the HTTP response code is an error response or not.
     *
     * @return true if error status code false otherwise.
     */
    public boolean hasAnyErrorStatusCode() {
        // 1xx codes, and 3xx codes other than 304, match none of these status checks.
        return getStatusCode() >= 400 && getStatusCode() < 600;
    }

    /**
     * Check if the HTTP response code is an not modified response.
     *
     * @return true if not modified status false otherwise.
     */
    public boolean hasNotModifiedStatusCode(){
        return getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED;
    }

    /**
     * Check if the HTTP response code is a 'pending' response or not.
     *
     * @return true if pending status code false otherwise.
     */
    public boolean hasPendingStatusCode(){
        // 202 also satisfies hasSuccessStatusCode(), so callers must test pending first.
        return getStatusCode() == HttpURLConnection.HTTP_ACCEPTED;
    }

    private int getStatusCode() {
        return this.statusCode;
    }
}
