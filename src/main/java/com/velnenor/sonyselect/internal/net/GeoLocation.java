/*
 * Finds the country code by requesting a fixed geo IP URL and reading its X-Country response
 * header, returning null when the request fails or the header is missing.
 */
package com.velnenor.sonyselect.internal.net;

import com.velnenor.sonyselect.internal.util.Log;
import com.velnenor.sonyselect.internal.util.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Class handling the geo specific things.
 */
public class GeoLocation {

    private static final String LOG_TAG = GeoLocation.class.getName();
    private static final String GEOIP_URL = "http://geoip.example";

    String getCurrentCountryCode() {
        String countryCode = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(GEOIP_URL);
            connection = (HttpURLConnection)url.openConnection();
            // Reading a header makes the connection send the request, so no explicit connect call
            // is needed.
            countryCode = connection.getHeaderField("X-Country");
        } catch (IOException e) {
            Log.d(LOG_TAG, "Couldn't fetch geo IP data", e);
        } finally {
            Utils.closeSilently(connection);
        }
        return countryCode;
    }
}
