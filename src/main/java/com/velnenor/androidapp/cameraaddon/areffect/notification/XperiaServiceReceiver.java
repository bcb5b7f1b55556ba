/*
 * Records whether the device's services feature was switched on or off, storing 1 or 0 under
 * "activated_xperia_service". On deactivation it also erases the stored UUIDs and push token
 * state, so the next GcmRegister call registers from scratch.
 */
package com.velnenor.androidapp.cameraaddon.areffect.notification;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class XperiaServiceReceiver extends BroadcastReceiver {

    private static final String ACTION_ACTIVATE_SERVICE = "com.velnenor.xperiaservices.intent.action.ACTION_ACTIVATE_SERVICE";
    private static final String ACTION_DEACTIVATE_SERVICE = "com.velnenor.xperiaservices.intent.action.ACTION_DEACTIVATE_SERVICE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Intents with any other action are ignored.
        if (ACTION_ACTIVATE_SERVICE.equals(action)) {
            updateStatus(context, true);
        } else if (ACTION_DEACTIVATE_SERVICE.equals(action)) {
            updateStatus(context, false);
            removeTrackingId(context);
        }
    }

    /**
     * commit writes synchronously, so the status is saved before onReceive returns.
     */
    @SuppressLint("CommitPrefEdits")
    private void updateStatus(Context context, boolean isAccepted) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(
                "general_shared_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("activated_xperia_service", isAccepted ? 1 : 0);
        editor.commit();
    }

    /**
     * Removing "gcm_token" makes GcmRegister start registration again. Removing
     * "gcm_token_refresh" restores its default of true, so GcmRegistrationService deletes the old
     * token before fetching a new one. PREF_UUID is cleared from both preference files.
     */
    private void removeTrackingId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "general_shared_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("PREF_UUID");
        editor.remove("gcm_token");
        editor.remove("gcm_token_refresh");
        editor.apply();

        prefs = context.getSharedPreferences("uuid_preferences", Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.remove("PREF_UUID");
        editor.apply();
    }
}
