/*
 * Handles incoming push messages and posts a notification for the message's URL only when the
 * device meets the message's optional constraints. onMessageReceived parses the data bundle into a
 * GcmMessage, requires a non-empty id and url, then runs checkConstraints. checkConstraints runs
 * four checks in turn: packages that must be installed, packages that must be absent, themes that
 * must be present, and themes that must be absent. Each check treats a missing or empty list as
 * satisfied. Theme checks compare the listed package names against the theme entries reported by
 * StandardApi.
 */
package com.velnenor.androidapp.cameraaddon.areffect.notification;

import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.velnenor.androidapp.cameraaddon.areffect.Util;
import com.velnenor.areffect.StandardApi;
import com.velnenor.areffect.StandardApi.ThemeEntry;
import com.velnenor.areffect.StandardApiFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmMessageListenerService extends GcmListenerService {
    /**
     * ID, URL and CONSTRAINTS are keys of the message bundle; the four app and theme keys are
     * looked up inside the JSON object held in the constraints string.
     */
    private static final String ID = "id";
    private static final String URL = "url";
    private static final String APP_IN = "app_in";
    private static final String APP_OUT = "app_out";
    private static final String THEME_IN = "theme_in";
    private static final String THEME_OUT = "theme_out";
    private static final String CONSTRAINTS = "constraints";

    /**
     * Parsed message; each array stays null when its key is absent from the constraints, and the
     * checks treat null and empty arrays the same, as no constraint.
     */
    private static class GcmMessage {
        String mId;
        String mUrl;
        JSONArray mAppIn;
        JSONArray mAppOut;
        JSONArray mThemeIn;
        JSONArray mThemeOut;
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Util.debugLog("onMessageReceived");

        if (data != null) {
            Util.debugLog(data.toString());

            // A null result means the constraints string was not valid JSON or held a non-array
            // value, so the whole message is dropped without a notification.
            GcmMessage msg = parseJsonMessage(data);
            if (msg != null) {
                Util.debugLog("id = " + msg.mId);
                Util.debugLog("url = " + msg.mUrl);
                Util.debugLog("app_in = " + msg.mAppIn);
                Util.debugLog("app_out = " + msg.mAppOut);
                Util.debugLog("theme_in = " + msg.mThemeIn);
                Util.debugLog("theme_out = " + msg.mThemeOut);

                // The id is only checked for presence here; the notification is built from the url
                // alone.
                if (! (TextUtils.isEmpty(msg.mId) || TextUtils.isEmpty(msg.mUrl)) &&
                        checkConstraints(msg)) {
                    NotificationSender sender = new NotificationSender(this, msg.mUrl);
                    sender.send();
                }
            }
        }
    }

    /**
     * Example: constraints {"app_in":["a.b"],"theme_out":["c.d"]} gives mAppIn ["a.b"], mThemeOut
     * ["c.d"] and null for the other two, and id or url are null when their keys are missing.
     */
    private GcmMessage parseJsonMessage(Bundle data) {
        GcmMessage message = null;
        try {
            message = new GcmMessage();

            message.mId = data.getString(ID);
            message.mUrl = data.getString(URL);

            String constraints = data.getString(CONSTRAINTS);
            if (constraints != null) {
                JSONObject constraintsObject = new JSONObject(constraints);
                if (constraintsObject.has(APP_IN)) {
                    message.mAppIn = constraintsObject.getJSONArray(APP_IN);
                }
                if (constraintsObject.has(APP_OUT)) {
                    message.mAppOut = constraintsObject.getJSONArray(APP_OUT);
                }
                if (constraintsObject.has(THEME_IN)) {
                    message.mThemeIn = constraintsObject.getJSONArray(THEME_IN);
                }
                if (constraintsObject.has(THEME_OUT)) {
                    message.mThemeOut = constraintsObject.getJSONArray(THEME_OUT);
                }
            }
        } catch (JSONException e) {
            Log.e("AR_effect", "Failed to parse GCM json message", e);
            message = null;
        }
        return message;
    }

    private boolean checkConstraints(GcmMessage gcmMessage) {
        // The && chain short-circuits, so a failed package check skips checkThemes and no
        // StandardApi instance is created.
        return checkInstalledPackages(gcmMessage.mAppIn) &&
                checkNotInstalledPackages(gcmMessage.mAppOut) &&
                checkThemes(gcmMessage.mThemeIn, gcmMessage.mThemeOut);
    }

    /**
     * Returns true only if every listed package is installed; for ["x","y"] with y missing, the
     * NameNotFoundException on y breaks the loop and result stays false.
     */
    private boolean checkInstalledPackages(JSONArray appIn) {
        boolean result = false;
        if (appIn == null || appIn.length() == 0) {
            result = true;
        } else {
            PackageManager pm = getPackageManager();
            int length = appIn.length();
            for (int i = 0; i < length; i++) {
                String pkg = null;
                try {
                    pkg = appIn.getString(i);
                    // getApplicationInfo throws NameNotFoundException when the package is not
                    // installed; the returned info itself is not used.
                    pm.getApplicationInfo(pkg, 0);
                } catch (JSONException e) {
                    // An unreadable entry is skipped
                    Log.e("AR_effect", "Failed to parse GCM json message", e);
                } catch (NameNotFoundException e) {
                    Util.debugLog(APP_IN + ": " + pkg + " is not installed");
                    break;
                }
                // result turns true only when the loop reaches the last index without breaking.
                // Because a JSONException does not break, an unreadable entry, even the last one,
                // still lets the check pass.
                if (i + 1 == length) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns true only if none of the listed packages is installed. Here an unreadable entry
     * breaks the loop and fails the check, unlike in checkInstalledPackages.
     */
    private boolean checkNotInstalledPackages(JSONArray appOut) {
        boolean result = false;
        if (appOut == null || appOut.length() == 0) {
            result = true;
        } else {
            PackageManager pm = getPackageManager();
            int length = appOut.length();
            for (int i = 0; i < length; i++) {
                try {
                    String pkg = appOut.getString(i);
                    // Reaching the next line means the package exists, so the loop breaks with
                    // result still false.
                    pm.getApplicationInfo(pkg, 0);
                    Util.debugLog(APP_OUT + ": " + pkg + " is installed");
                    break;
                } catch (JSONException e) {
                    Log.e("AR_effect", "Failed to parse GCM json message", e);
                    break;
                } catch (NameNotFoundException e) {
                    // Not installed, go on with the next package
                }
                if (i + 1 == length) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * When both theme lists are empty, the check succeeds without creating a StandardApi.
     */
    private boolean checkThemes(JSONArray themeIn, JSONArray themeOut) {
        boolean result = false;
        if ((themeIn == null || themeIn.length() == 0)
                && (themeOut == null || themeOut.length() == 0)) {
            result = true;
        } else {
            StandardApi standardApi = StandardApiFactory.create(this);
            // The theme count is read once and shared by both sub-checks, which look entries up by
            // index 0 to count minus one.
            int numOfThemes = standardApi.getNumberOfThemes();
            if (checkInstalledThemes(standardApi, numOfThemes, themeIn)
                    && checkNotInstalledThemes(standardApi, numOfThemes, themeOut)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Each package in themeIn must equal the mPackageName of some theme entry. The check scans all
     * entries for every package, so its cost is the number of listed packages times the number of
     * themes.
     */
    private boolean checkInstalledThemes(StandardApi standardApi, int numOfThemes,
            JSONArray themeIn) {
        boolean result = false;
        if (themeIn == null || themeIn.length() == 0) {
            result = true;
        } else {
            try {
                int length = themeIn.length();
                for (int i = 0; i < length; i++) {
                    String pkg = themeIn.getString(i);
                    boolean found = false;
                    for (int j = 0; j < numOfThemes; j++) {
                        ThemeEntry entry = standardApi.getThemeEntry(j);
                        if (pkg.equals(entry.mPackageName)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        Util.debugLog(THEME_IN + ": " + pkg + " is not installed");
                        break;
                    }
                    if (i + 1 == length) {
                        result = true;
                    }
                }
            } catch (JSONException e) {
                // A JSONException leaves result false, so an unreadable entry fails the check.
                Log.e("AR_effect", "Failed to parse GCM json message", e);
            }
        }
        return result;
    }

    /**
     * Succeeds only when no package in themeOut matches any theme entry; a JSONException also
     * leaves the result false.
     */
    private boolean checkNotInstalledThemes(StandardApi standardApi, int numOfThemes,
            JSONArray themeOut) {
        boolean result = false;
        if (themeOut == null || themeOut.length() == 0) {
            result = true;
        } else {
            try {
                int length = themeOut.length();
                for (int i = 0; i < length; i++) {
                    String pkg = themeOut.getString(i);
                    for (int j = 0; j < numOfThemes; j++) {
                        ThemeEntry entry = standardApi.getThemeEntry(j);
                        if (pkg.equals(entry.mPackageName)) {
                            Util.debugLog(THEME_OUT + ": " + pkg + " is installed");
                            // result is still false at this point, so a single installed theme
                            // fails the whole check.
                            return result;
                        }
                    }
                    if (i + 1 == length) {
                        result = true;
                    }
                }
            } catch (JSONException e) {
                Log.e("AR_effect", "Failed to parse GCM json message", e);
            }
        }
        return result;
    }
}
