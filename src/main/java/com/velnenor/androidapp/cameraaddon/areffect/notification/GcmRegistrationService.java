/*
 * Runs registration on the IntentService worker thread. It picks a sender id, obtains an instance
 * ID token, and reports the token to the server through AppMessaging, together with a snapshot of
 * the installed themes. The AppMessaging callback then stores the token in "gcm_token", or removes
 * it on failure. A missing sender id or token also clears "gcm_token", so GcmRegister will start
 * the service again on its next call.
 */
package com.velnenor.androidapp.cameraaddon.areffect.notification;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.velnenor.androidapp.cameraaddon.areffect.PreferencesProvider;
import com.velnenor.androidapp.cameraaddon.areffect.R;
import com.velnenor.androidapp.cameraaddon.areffect.Util;
import com.velnenor.androidapp.cameraaddon.areffect.arclient.AppMessaging;
import com.velnenor.androidapp.cameraaddon.areffect.arclient.AppMessagingParameterGetter;
import com.velnenor.androidapp.cameraaddon.areffect.arclient.MessagingResponse;
import com.velnenor.areffect.StandardApi;
import com.velnenor.areffect.StandardApi.ThemeEntry;
import com.velnenor.areffect.StandardApiFactory;

import java.io.IOException;
import java.util.TreeSet;

public class GcmRegistrationService extends IntentService {
    private static final String NAME = "GcmRegistrationService";
    /**
     * Sender id used on user builds, and on other builds when no server preference is available.
     */
    private static final String PRODUCTION_SENDER_ID = "YOUR_GCM_SENDER_ID";

    public GcmRegistrationService() {
        super(NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String senderId = getSenderId();
        Util.debugLog("senderId = " + senderId);

        if (TextUtils.isEmpty(senderId)) {
            // Removing the stored token keeps GcmRegister from treating the device as registered.
            updatePreferencesOnUiThread(null);
        } else {
            String token = getToken(senderId);
            Util.debugLog("token = " + token);
            if (token == null) {
                updatePreferencesOnUiThread(null);
            } else {
                AppMessagingParameterGetter parameterGetter = createAppMessagingParameterGetter();
                sendTokenToServer(token, parameterGetter);
            }
        }
    }

    /**
     * The "gcm_token_refresh" flag defaults to true, so the first run deletes any existing token
     * before requesting one. The flag is then cleared so that later runs only fetch.
     */
    private String getToken(String senderId) {
        String token = null;
        InstanceID instanceID = InstanceID.getInstance(this);

        SharedPreferences prefs = getSharedPreferences(
                "general_shared_preferences", MODE_PRIVATE);
        if (prefs.getBoolean("gcm_token_refresh", true)) {
            Util.debugLog("deleteToken");
            try {
                instanceID.deleteToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            } catch (IOException e) {
                Log.e("AR_effect", "Failed to delete registration token", e);
                // The early return leaves "gcm_token_refresh" set, so the next run attempts the
                // deletion again; null makes the caller remove the stored token.
                return token;
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("gcm_token_refresh", false);
            editor.apply();
        }

        try {
            token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        } catch (IOException e) {
            Log.e("AR_effect", "Failed to obtain a registration token", e);
        }
        return token;
    }

    /**
     * The theme count and theme list are read once here and captured as constants, so the getter
     * reports this snapshot even if themes change later.
     */
    private AppMessagingParameterGetter createAppMessagingParameterGetter() {
        StandardApi standardApi = StandardApiFactory.create(this);
        final int numberOfThemes = standardApi.getNumberOfThemes();
        final String myThemes = getMyThemes(standardApi, numberOfThemes);

        return new AppMessagingParameterGetter() {

            @Override
            public String onGetThemeName() {
                return "Default";
            }

            @Override
            public String onGetMyThemes() {
                return myThemes;
            }

            @Override
            public int onGetThemesNumber() {
                return numberOfThemes;
            }

            @Override
            public String onGetCameraType() {
                return "";
            }

            @Override
            public boolean onIsAvailableHandAreaDetection() {
                return false;
            }

            @Override
            public int onGetFaceCount() {
                return 0;
            }
        };
    }

    /**
     * Builds a sorted, de-duplicated, semicolon-joined list of theme package names; entries b.pkg,
     * a.pkg, b.pkg give "a.pkg;b.pkg".
     */
    public String getMyThemes(StandardApi standardApi, int numberOfThemes) {
        String myThemes;
        // With zero themes the builder would be empty and substring(0, -1) would throw, so this
        // case returns "" directly.
        if (numberOfThemes == 0) {
            myThemes = "";
        } else {
            TreeSet<String> packageSet = new TreeSet<String>();
            for (int i = 0; i < numberOfThemes; i++) {
                ThemeEntry entry = standardApi.getThemeEntry(i);
                packageSet.add(entry.mPackageName);
            }

            StringBuilder sb = new StringBuilder();
            for (String packageName : packageSet) {
                sb.append(packageName).append(';');
            }
            // Drops the trailing ';' appended after the last name.
            myThemes = sb.substring(0, sb.length() - 1);
        }
        return myThemes;
    }

    /**
     * Stores the token on a server response and removes it on failure; the thread these callbacks
     * run on is chosen by AppMessaging.
     */
    private void sendTokenToServer(final String token,
            AppMessagingParameterGetter parameterGetter) {
        AppMessaging appMessaging = new AppMessaging(this, this, parameterGetter);
        appMessaging.register(token, new AppMessaging.MessagingCallback() {
            @Override
            public void onResponse(MessagingResponse messagingResponse) {
                updatePreferences(token);
            }

            @Override
            public void onFailure() {
                updatePreferences(null);
            }
        });
    }

    /**
     * On non-user builds the server choice is read from a debug preferences provider. The chosen
     * URL selects the sender id at the same index in a parallel resource array.
     */
    private String getSenderId() {
        String senderId = null;
        if (Build.TYPE.equals("user")) {
            senderId = PRODUCTION_SENDER_ID;
        } else {
            Cursor cursor = getContentResolver().query(
                    PreferencesProvider.DEBUG_CONTENT_URI, null, null, null, null);
            if (cursor == null) {
                senderId = PRODUCTION_SENDER_ID;
            } else {
                String url = null;
                // Rows are key/value pairs; the scan stops at the first row whose key is
                // "list_preference".
                if (cursor.moveToFirst()) {
                    int indexKey = cursor.getColumnIndex("key");
                    int indexValue = cursor.getColumnIndex("value");
                    do {
                        String key = cursor.getString(indexKey);
                        if ("list_preference".equals(key)) {
                            url = cursor.getString(indexValue);
                            break;
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();

                if (url != null) {
                    String[] urls = getResources().getStringArray(
                            R.array.entryvalues_server_list_preference);
                    String[] senderIds = getResources().getStringArray(R.array.sender_id_list);
                    // A URL not found in the array leaves senderId null, which onHandleIntent
                    // treats as empty and answers by removing the stored token.
                    for (int i = 0; i < urls.length; i++) {
                        if (urls[i].equals(url)) {
                            senderId = senderIds[i];
                            break;
                        }
                    }
                } else {
                    senderId = PRODUCTION_SENDER_ID;
                }
            }
        }
        return senderId;
    }

    /**
     * A null token removes the key rather than storing null, which matches the null check in
     * GcmRegister.
     */
    private void updatePreferences(String token) {
        SharedPreferences prefs = getSharedPreferences(
                "general_shared_preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (token == null) {
            editor.remove("gcm_token");
        } else {
            editor.putString("gcm_token", token);
        }
        editor.apply();
    }

    private void updatePreferencesOnUiThread(final String token) {
        // Posts the write to the main thread instead of running it on the service's worker thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                updatePreferences(token);
            }
        });
    }
}
