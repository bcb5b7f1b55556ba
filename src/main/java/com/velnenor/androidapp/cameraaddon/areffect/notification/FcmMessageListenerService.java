/*
 * Handles incoming Firebase data messages that request a notification. onMessageReceived parses
 * the data map into an FcmMessage, requires a non-empty id and url, then runs checkConstraints;
 * only if that passes is the url handed to NotificationSender. The optional "constraints" entry is
 * a JSON object holding arrays of package names that must be installed or absent, and theme
 * package names that must or must not be among the themes StandardApi reports. A missing or empty
 * array imposes no condition, and checks stop at the first failure.
 */
package com.velnenor.androidapp.cameraaddon.areffect.notification;

import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velnenor.androidapp.cameraaddon.areffect.Util;
import com.velnenor.areffect.StandardApi;
import com.velnenor.areffect.StandardApiFactory;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service for receiving FCM message.
 */
public class FcmMessageListenerService extends FirebaseMessagingService {
    /**
     * Keys read directly from the message's data map.
     */
    private static final String ID = "id";
    private static final String URL = "url";
    /**
     * Its value is a JSON object string, not a nested map.
     */
    private static final String CONSTRAINTS = "constraints";

    /**
     * Keys inside the constraints object, each mapping to a JSON array of package names.
     */
    private static final String APP_IN = "app_in";
    private static final String APP_OUT = "app_out";
    private static final String THEME_IN = "theme_in";
    private static final String THEME_OUT = "theme_out";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Util.debugLog("onMessageReceived");

        Map<String, String> data = message.getData();
        if (data == null) {
            return;
        }
        Util.debugLog(data.toString());

        // Null when the constraints JSON cannot be parsed; the whole message is then dropped.
        FcmMessage fcmMessage = parseMessage(data);
        if (fcmMessage == null) {
            return;
        }

        Util.debugLog("id = " + fcmMessage.mId);
        Util.debugLog("url = " + fcmMessage.mUrl);
        Util.debugLog("app_in = " + fcmMessage.mAppIn);
        Util.debugLog("app_out = " + fcmMessage.mAppOut);
        Util.debugLog("theme_in = " + fcmMessage.mThemeIn);
        Util.debugLog("theme_out = " + fcmMessage.mThemeOut);

        // The id is only checked and logged; the url is what gets used.
        if (TextUtils.isEmpty(fcmMessage.mId) || TextUtils.isEmpty(fcmMessage.mUrl)) {
            return;
        }

        if (!checkConstraints(fcmMessage)) {
            return;
        }

        // Reached only when all constraints pass.
        NotificationSender sender = new NotificationSender(this, fcmMessage.mUrl);
        sender.send();
    }

    /**
     * Values are cast to String, and missing keys leave fields null. For example,
     * {"app_in":["a.b"]} sets only mAppIn. A key holding a non-array value throws JSONException,
     * and the whole message becomes null.
     */
    private FcmMessage parseMessage(Map data) {
        try {
            FcmMessage message = new FcmMessage();
            message.mId = (String) data.get(ID);
            message.mUrl = (String) data.get(URL);

            String jsonConstraints = (String) data.get(CONSTRAINTS);
            if (jsonConstraints != null) {
                JSONObject constraints = new JSONObject(jsonConstraints);

                if (constraints.has(APP_IN)) {
                    message.mAppIn = constraints.getJSONArray(APP_IN);
                }
                if (constraints.has(APP_OUT)) {
                    message.mAppOut = constraints.getJSONArray(APP_OUT);
                }
                if (constraints.has(THEME_IN)) {
                    message.mThemeIn = constraints.getJSONArray(THEME_IN);
                }
                if (constraints.has(THEME_OUT)) {
                    message.mThemeOut = constraints.getJSONArray(THEME_OUT);
                }
            }
            return message;
        } catch (JSONException e) {
            Log.e("AR_effect", "Failed to parse FCM json message", e);
        }
        return null;
    }

    /**
     * Plain holder; a null array means that constraint was absent.
     */
    private static class FcmMessage {
        String mId;
        String mUrl;
        JSONArray mAppIn;
        JSONArray mAppOut;
        JSONArray mThemeIn;
        JSONArray mThemeOut;
    }

    /**
     * Order is app_in, then app_out, then themes; the first failing check ends evaluation.
     */
    private boolean checkConstraints(FcmMessage fcmMessage) {
        if (!checkInstalledPackages(fcmMessage.mAppIn)) {
            return false;
        }
        if (!checkNotInstalledPackages(fcmMessage.mAppOut)) {
            return false;
        }
        if (!checkThemes(fcmMessage.mThemeIn, fcmMessage.mThemeOut)) {
            return false;
        }
        return true;
    }

    /**
     * Every listed package must be installed; getApplicationInfo throws NameNotFoundException for
     * a missing one. With ["x","y"] and only x installed, the check returns false at y. An entry
     * whose read throws JSONException is logged and skipped, and the loop continues.
     */
    private boolean checkInstalledPackages(JSONArray packages) {
        if (packages == null || packages.length() == 0) {
            return true;
        }

        PackageManager pm = getPackageManager();
        int size = packages.length();
        for (int i = 0; i < size; i++) {
            String packageName = null;
            try {
                packageName = packages.getString(i);
                pm.getApplicationInfo(packageName, 0);
            } catch (JSONException e) {
                Log.e("AR_effect", "Failed to parse FCM json message", e);
            } catch (PackageManager.NameNotFoundException e) {
                Util.debugLog("app_in: " + packageName + " is not installed");
                return false;
            }
        }
        return true;
    }

    /**
     * Fails as soon as any listed package is installed. Unlike checkInstalledPackages, a
     * JSONException while reading an entry also fails the check.
     */
    private boolean checkNotInstalledPackages(JSONArray packages) {
        if (packages == null || packages.length() == 0) {
            return true;
        }

        PackageManager pm = getPackageManager();
        int size = packages.length();
        for (int i = 0; i < size; i++) {
            String packageName = null;
            try {
                packageName = packages.getString(i);
                pm.getApplicationInfo(packageName, 0);
                Util.debugLog("app_out: " + packageName + " is installed");
                return false;
            } catch (JSONException e) {
                Log.e("AR_effect", "Failed to parse FCM json message", e);
                return false;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed, check the next one
            }
        }
        return true;
    }

    /**
     * Returns early so StandardApi is not created when neither theme array has entries.
     */
    private boolean checkThemes(JSONArray themeIn, JSONArray themeOut) {
        if ((themeIn == null || themeIn.length() == 0)
                && (themeOut == null || themeOut.length() == 0)) {
            return true;
        }

        StandardApi standardApi = StandardApiFactory.create(this);
        // The theme count is read once and shared by both passes.
        int numberOfThemes = standardApi.getNumberOfThemes();
        boolean result = checkInstalledThemes(standardApi, numberOfThemes, themeIn);
        // The && skips the theme_out pass once theme_in has failed.
        result = result && checkNotInstalledThemes(standardApi, numberOfThemes, themeOut);
        return result;
    }

    /**
     * Each listed name must equal mPackageName of some entry at indexes 0 to numberOfThemes-1,
     * found by linear search. For example, with entries "p1","p2" and theme_in ["p2"], the match
     * at index 1 keeps installed true. Any JSONException fails the check.
     */
    private boolean checkInstalledThemes(StandardApi standardApi, int numberOfThemes,
                                         JSONArray themes) {
        if (themes == null || themes.length() == 0) {
            return true;
        }

        try {
            int size = themes.length();
            for (int i = 0; i < size; i++) {
                String packageName = themes.getString(i);
                boolean installed = false;
                for (int index = 0; index < numberOfThemes; index++) {
                    if (packageName.equals(standardApi.getThemeEntry(index).mPackageName)) {
                        installed = true;
                        break;
                    }
                }
                if (!installed) {
                    Util.debugLog("theme_in: " + packageName + " is not installed");
                    return false;
                }
            }
        } catch (JSONException e) {
            Log.e("AR_effect", "Failed to parse FCM json message", e);
            return false;
        }
        return true;
    }

    /**
     * Fails on the first listed name that matches any theme entry's mPackageName; a JSONException
     * also fails it.
     */
    private boolean checkNotInstalledThemes(StandardApi standardApi, int numberOfThemes,
                                         JSONArray themes) {
        if (themes == null || themes.length() == 0) {
            return true;
        }

        try {
            int size = themes.length();
            for (int i = 0; i < size; i++) {
                String packageName = themes.getString(i);
                for (int index = 0; index < numberOfThemes; index++) {
                    if (packageName.equals(standardApi.getThemeEntry(index).mPackageName)) {
                        Util.debugLog("theme_out: " + packageName + " is installed");
                        return false;
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("AR_effect", "Failed to parse FCM json message", e);
            return false;
        }
        return true;
    }
}
