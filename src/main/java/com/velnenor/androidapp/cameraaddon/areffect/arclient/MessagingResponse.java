package com.velnenor.androidapp.cameraaddon.areffect.arclient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to encapsulate Retrofit responses of messaging.
 */
public class MessagingResponse {

    /**
     * The converter fills these fields by name from the response keys, so renaming a field stops
     * it from being filled.
     */
    private String html;
    /**
     * This is boxed, so it stays null when the response omits the key. Callers that unbox it must
     * check for null first.
     */
    private Boolean alive;
    private int error;
    private String balloon;
    private String constraints;
    private String options;

    private static final String MESSAGE = "message";

    private static final String TRACE = "trace";
    private static final String TRACE_LABEL = "label";

    /** In messaging, web message should be open when user click */
    public static final String OPEN = "open";
    /** In messaging, web message should be hide when user click back button */
    public static final String BACK_KEY = "back_key";

    /**
     * Class to encapsulate Retrofit responses of messaging api.
     */
    MessagingResponse() {

    }

    /**
     * Returns true if balloon should be displayed.
     *
     * @return the alive flag value.
     */
    public Boolean getAlive() {
        return alive;
    }

    /**
     * Returns the error status of the response.
     *
     * @return the error code.
     */
    public int getError() {
        return error;
    }

    /**
     * Returns the HTML string to be displayed in the webview.
     *
     * @return the HTML string to be displayed by the webview.
     */
    public String getHtml() {
        return html;
    }

    /**
     * Returns the balloon message.
     *
     * @return the balloon message.
     */
    public String getBalloon() {
        return balloon;
    }

    /**
     * Returns the constraints of the message.
     *
     *@return the constraints as string.
     */
    public String getConstraints() {
        return constraints;
    }

    /**
     * Returns the options of the message.
     *
     *@return the options as string.
     */
    public String getOptions() {
        return options;
    }

    /**
     * Extracts a constraint associated to a key.
     *
     * @param constraints the whole constraints set without {@code null} value.
     * @param key the key for which we want the constraint, without {@code null} value.
     *
     * @return the constraint if existing, {@code null} otherwise.
     */
    public static String getConstraint(final String constraints, final String key) {
        String result = null;
        // Null or empty constraints give null without parsing. A missing key or malformed JSON
        // also gives null. A non-string value is returned in text form, e.g. 3 becomes "3".
        if (constraints != null && !"".equals(constraints)) {
            try {
                result = new JSONObject(constraints).getString(key);
            } catch (JSONException e) {
                // do nothing
            }
        }
        return result;
    }

    /**
     * Extracts a constraint array associated to a key.
     *
     * @param constraints the whole constraints set without {@code null} value.
     * @param key the key for which we want the constraint, without {@code null} value.
     *
     * @return the constraint as an array of string if existing, {@code null} otherwise.
     */
    public static String[] getConstraintArray(final String constraints, final String key) {
        String[] result = null;
        if (constraints != null && !"".equals(constraints)) {
            try {
                JSONObject jsonObject = new JSONObject(constraints);
                JSONArray jsonArray = jsonObject.getJSONArray(key);
                // An empty JSON array gives a zero-length array, not null.
                result = new String[jsonArray.length()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = jsonArray.getString(i);
                }
            } catch (JSONException e) {
                // A parse failure, missing key, non-array value or unreadable element gives null,
                // never a partly filled array.
                result = null;
            }
        }
        return result;
    }

    /**
     * Extracts a trace message associated to a touch event.
     *
     * @param options the options of the message
     * @param key the key for which we want the constraint.
     *
     * @return the option as an array of string {@code label}
     * and {@code message} if existing, {@code null} otherwise.
     */
    public static String[] getOption(final String options, final String key) {
        String[] result = null;
        // Null or empty options give null without parsing, as for the constraints.
        if (options != null && !"".equals(options)) {
            try {
                // Expected shape: {"trace": {key: {"label": ..., "message": ...}}}. result[0] is
                // the label and result[1] the message. Missing either one gives null.
                final JSONObject traceObject = new JSONObject(options).getJSONObject(TRACE);
                final JSONObject jsonElement = traceObject.getJSONObject(key);

                result = new String[]{
                        jsonElement.getString(TRACE_LABEL),
                        jsonElement.getString(MESSAGE)};
            } catch (JSONException e) {
                // do nothing
            }
        }
        return result;
    }
}
