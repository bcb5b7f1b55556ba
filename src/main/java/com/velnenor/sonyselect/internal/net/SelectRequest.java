package com.velnenor.sonyselect.internal.net;

import android.util.Log;

import com.velnenor.sonyselect.internal.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * A class to simplify HTTP request to the Select server.
 */
public class SelectRequest {
    private static final String LOG_TAG = SelectRequest.class.getCanonicalName();

    /**
     * Timeout of one http connection and read response
     */
    private static final int CONNECTION_TIMEOUT_MILLIS = 30000;
    /**
     * The connect and read limits apply separately. The read limit bounds each blocking read, not
     * the whole body.
     */
    private static final int READ_TIMEOUT_MILLIS = 30000;

    private final String url;
    /**
     * Held by reference, so addHeader writes into the map that was passed in. The factory supplies
     * a new map per request.
     */
    private final Map<String,String> headers;

    /**
     * Constructor for a Select Request
     *
     * @param url to the server to fetch content
     * @param headers the http headers to send with the request
     */
    SelectRequest(String url, Map<String, String> headers) {
        this.url = url;
        this.headers = headers;
    }

    /**
     * Getter for the url
     *
     * @return url The URL that was used to create the select request
     */
    public String getUrl() {
        return url;
    }

    /**
     * Getter for the headers set
     *
     * @return headers A Map with the headers for the select request
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Add a specific header to the request header Map
     *
     * @param key the header name to add
     * @param value the header content to add with this key
     */
    public void addHeader(String key, String value) {
        // Headers are applied when connecting, so they must be added before post() or get().
        headers.put(key, value);
    }

    /**
     * Do a POST to the server and return the response.
     *
     * @param postdata data for post request
     * @return response to post request to server.
     */
    public SelectResponse post(String postdata) throws IOException {
        Log.d(getClass().getName(), "Posting data: " + postdata);
        HttpURLConnection connection = null;
        try {
            connection = connectToServer("POST");

            // The body must be written before getResponseCode(), because reading the status sends
            // the request.
            if (postdata != null)
                writeData(connection, postdata);

            int statusCode = connection.getResponseCode();
            Log.d(getClass().getName(), "Got status code " +
                    statusCode + " when accessing " + url);

            // Non-2xx bodies are read too, from the error stream, and returned to the caller.
            String content = getContentBody(connection);
            if (statusCode != HttpURLConnection.HTTP_OK)
                Log.w(LOG_TAG, "getContentBody: " + content);
            return new SelectResponse(url, statusCode, content, connection.getHeaderFields());
        } catch (final Exception e) {
            Log.d(getClass().getName(), "Got exception in POST request to server.", e);
            throw new IOException("Got exception in POST request to server.", e);
        } finally {
            // The body is fully read into a String before closing, so the response holds no open
            // stream.
            Utils.closeSilently(connection);
        }
    }

    /**
     * Do a GET to the server and return the response.
     *
     * @throws IOException
     * @return response to GET request to server.
     */
    public SelectResponse get() throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = connectToServer("GET");

            int statusCode = connection.getResponseCode();
            Log.d(getClass().getName(), "Got status code " +
                    statusCode + " when accessing " + url);

            String content = getContentBody(connection);
            if (statusCode != HttpURLConnection.HTTP_OK)
                Log.w(LOG_TAG, "getContentBody: " + content);
            return new SelectResponse(url, statusCode,
                    content, connection.getHeaderFields());
        } catch (final Exception e) {
            Log.d(getClass().getName(), "Got exception in GET request to server.", e);
            throw new IOException("Got exception in GET request to server.",e);
        } finally {
            Utils.closeSilently(connection);
        }
    }

    /**
     * Connect to server from a specific url.
     *
     * @param requestMethod GET or POST
     * @return a http url connection to the server.
     */
    private HttpURLConnection connectToServer(String requestMethod) throws IOException {
        // A malformed URL throws MalformedURLException, an IOException, which post() and get()
        // wrap.
        URL serverUrl = new URL(this.url);
        Log.d(LOG_TAG, "Connecting to server with url: " + serverUrl);
        HttpURLConnection connection = (HttpURLConnection) serverUrl.openConnection();
        connection.setRequestMethod(requestMethod);
        connection.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);
        connection.setReadTimeout(READ_TIMEOUT_MILLIS);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // The api key is not written to the log
                String loggedValue = "Api-Key".equals(entry.getKey()) ? "<hidden>" : entry.getValue();
                Log.v(LOG_TAG, "Adding request property(header). key:" +
                        entry.getKey()+ " value:" + loggedValue);
                connection.addRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        return connection;
    }

    /**
     * Write the given string %data to the http url connection.
     *
     * @param connection server connection to write data to
     * @param data string data to write to server connection.
     */
    private void writeData(HttpURLConnection connection, String data) throws IOException {
        OutputStreamWriter out = null;
        // Output must be enabled before getOutputStream(). Otherwise HttpURLConnection refuses to
        // write.
        connection.setDoOutput(true);
        try {
            out = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
            out.append(data);
            out.flush();
        } finally {
            Utils.closeSilently(out);
        }
    }

    /**
     * Extract the content from the given server connection
     *
     * @param urlConnection server connection
     * @return content received from server connection
     */
    private String getContentBody(HttpURLConnection urlConnection) throws IOException {
        BufferedReader reader = null;
        try {
            StringBuilder result = new StringBuilder();
            String line;
            // HttpURLConnection caches the status, so this second call sends no new request.
            int statusCode = urlConnection.getResponseCode();
            // Bodies of 4xx and 5xx responses are only reachable through getErrorStream().
            // getInputStream() throws for them.
            InputStream inputStream = (hasSuccessStatusCode(statusCode))
                    ? urlConnection.getInputStream() : urlConnection.getErrorStream();
            // A response without a body (a 304, or an error without one) has no error stream.
            if (inputStream == null) {
                return "";
            }
            reader = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = reader.readLine()) != null) {
                // readLine() strips line breaks, so multi-line bodies are joined without
                // separators. JSON survives this.
                result.append(line);
            }
            return result.toString();
        } finally {
            Utils.closeSilently(reader);
        }
    }

    /**
     * Check if the HTTP response code is a success response or not.
     *
     * @param statusCode HTTP response code
     * @return true if success status code false otherwise.
     */
    private boolean hasSuccessStatusCode(int statusCode) {
        // Same 2xx range as SelectResponse.hasSuccessStatusCode().
        return statusCode >= 200 && statusCode < 300;
    }
}
