/*
 * Starts push registration only if Google Play services are usable and no token is stored yet
 * under "gcm_token" in "general_shared_preferences". That key is written or cleared by
 * GcmRegistrationService.
 */
package com.velnenor.androidapp.cameraaddon.areffect.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.velnenor.androidapp.cameraaddon.areffect.Util;
import com.velnenor.androidapp.cameraaddon.areffect.ga.GaManager;

public class GcmRegister {
    public static void register(Activity activity, Context coreContext) {
        if (checkGooglePlayServices(activity)) {
            SharedPreferences prefs = coreContext.getSharedPreferences(
                    "general_shared_preferences", Context.MODE_PRIVATE);
            String token = prefs.getString("gcm_token", null);
            // A stored token means registration already succeeded, so the service is not started
            // again. Clearing the key lets the next call register anew.
            if (token == null) {
                Intent intent = new Intent(coreContext, GcmRegistrationService.class);
                coreContext.startService(intent);
            }
        }
    }

    private static boolean checkGooglePlayServices(Activity activity) {
        boolean result;
        // China builds skip the availability check and never register.
        if (Util.isChinaVersion()) {
            Util.debugLog("GCM registration failed for China version");
            result = false;

        } else {
            GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
            int resultCode = gaa.isGooglePlayServicesAvailable(activity);
            if (resultCode == ConnectionResult.SUCCESS) {
                result = true;

            } else {
                // When services are unavailable, the system error notification is shown, and an
                // analytics event is sent only when the result code maps to a positive value.
                gaa.showErrorNotification(activity, resultCode);
                result = false;

                int value = GaManager.getGpsErrorValue(resultCode);
                if (value > 0) {
                    Util.sendGpsErrorEventGa(value);
                }
            }
        }
        return result;
    }
}
