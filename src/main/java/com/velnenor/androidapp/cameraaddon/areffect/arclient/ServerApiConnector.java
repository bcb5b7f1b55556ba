package com.velnenor.androidapp.cameraaddon.areffect.arclient;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.velnenor.androidapp.cameraaddon.areffect.PreferencesProvider;
import com.velnenor.androidapp.cameraaddon.areffect.Util;
import com.velnenor.androidapp.cameraaddon.areffect.notification.CertificatePinningHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.Request;
import retrofit.client.UrlConnectionClient;

/**
 * Helper class to connect with the ARE server(s).
 */
class ServerApiConnector {
    private final Context mAppContext;

    private final AppMessagingParameterGetter mParameterGetter;

    /**
     * This one formatter is shared by every intercepted request, and SimpleDateFormat must not be
     * used by two threads at once. Pattern "Z" gives the offset as e.g. "+0900" for UTC+9.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat(TIMEZONE_FORMAT, Locale.US);
    private final String mUuid;
    private final ServerApiInterface mApi;
    private final String mAndroidId;
    private final boolean mShouldSendAndroidId;
    private String mThemeName;
    private String mEvent;

    private static final String XPERIA_SERVICE_PACKAGE_NAME = "com.velnenor.xperiaservices";
    private static final String PRODUCTION_API_HOST = "https://api.server.example";
    private static final String TIMEZONE_FORMAT = "Z";

    /**
     * Creates a Retrofit connector with the given parameter getter and the ARSDK core context.
     *
     * @param coreContext  the context on which to start the activity.
     * @param appContext the context of the application itself.
     * @param parameterGetter return addtional parameters for url query.
     */
    public ServerApiConnector(final Context coreContext,
                                       final Context appContext,
                                       final AppMessagingParameterGetter parameterGetter) {
        mAppContext = appContext;
        mParameterGetter = parameterGetter;
        Map<String, Object> debugMap = getPreferencesMap(coreContext,
                PreferencesProvider.DEBUG_CONTENT_URI);
        Map<String, Object> uuidMap = getPreferencesMap(coreContext,
                PreferencesProvider.UUID_CONTENT_URI);
        // The debug provider may move the host on non-user builds. When it cannot be queried, the
        // production host is used.
        String url = getHostUrl(debugMap);
        boolean isEnabledDebugLog = getEnabledDebugLog(debugMap);
        mApi = createRestAdapter(coreContext, url, isEnabledDebugLog);

        if (uuidMap != null) {
            // The UUID is null when the provider is unreadable or has no entry. The cast assumes
            // the value was stored as a string.
            mUuid = (String)uuidMap.get(UuidBackupAgent.PREF_UUID);
        } else {
            mUuid = null;
        }

        // This is decided once per connector. Later changes to the package or the provider flag
        // take effect only in a new connector.
        mShouldSendAndroidId = shouldSendAndroidId(appContext);
        mAndroidId = Settings.Secure.getString(coreContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the Retrofit messaging interface to use to send requests to the server
     * this adapter is connected to.
     *
     * @return the api interface.
     */
    public ServerApiInterface getInterface() {
        return mApi;
    }

    /**
     * Returns true if the current tool has an assigned UUID.
     *
     * @return true if UUID is assigned.
     */
    public boolean hasUuid() {
        return mUuid != null;
    }

    /**
     * Sets the event label.
     *
     * @param  event the event label.
     */
    public void setEvent(String event) {
        mEvent = event;
    }

    /**
     * Sets the theme name.
     *
     * @param  themeName the theme name.
     */
    public void setThemeName(String themeName) {
        mThemeName = themeName;
    }

    /**
     * Creates a Retrofit adapter based on ARSDK core context attributes.
     *
     * @param coreContext  the context on which to start the activity.
     * @param url the hostname of the service that will serve the requests.
     * @param isEnabledDebugLog whether the debug log should be enabled or not.
     * @return the created Retrofit adapter conifgured to communicate with the ARSDK
     * core service.
     */
    private ServerApiInterface createRestAdapter(final Context coreContext,
                                                       final String url,
                                                       final boolean isEnabledDebugLog) {
        // This stays null when no pinned socket factory is available, so getInterface can return
        // null.
        ServerApiInterface sai = null;
        RestAdapter.LogLevel logLevel = RestAdapter.LogLevel.NONE;
        if (isEnabledDebugLog) {
            logLevel = RestAdapter.LogLevel.FULL;
        }
        // The interceptor runs for every request, so mThemeName, mEvent and the parameter getter
        // are read at send time. setEvent must come before the request it describes.
        RequestInterceptor identityParameters = new RequestInterceptor() {
            @Override
            public void intercept(RequestInterceptor.RequestFacade request) {
                // Production is detected by exact string equality. A host differing only by a
                // trailing slash counts as non-production and gets the other secret.
                final boolean isProduction = PRODUCTION_API_HOST.equals(url);
                final String secret = Installation.getApiSecret(mUuid, isProduction);
                final TelephonyManager tm =
                        (TelephonyManager)mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
                request.addQueryParam("uuid", mUuid);
                request.addHeader("Authorization", secret);
                request.addQueryParam("manufacturer", Build.MANUFACTURER);
                request.addQueryParam("model", Build.MODEL);
                request.addQueryParam("build_type", Build.TYPE);
                request.addQueryParam("os_version", Build.VERSION.RELEASE);
                final Locale locale = Locale.getDefault();
                final String lang = locale.getLanguage();
                final String country = locale.getCountry();
                // For example, Locale en_US gives "en-rUS", and a locale without a country gives
                // "en-r".
                request.addQueryParam("lang", lang + "-r" + country);
                final String simCountry = tm.getSimCountryIso();
                // Absent or empty values are left out rather than sent as empty parameters.
                if (simCountry != null && !"".equals(simCountry)) {
                    request.addQueryParam("sim_country", simCountry);
                }
                final String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && !"".equals(networkCountry)) {
                    request.addQueryParam("network_country", networkCountry);
                }
                final String cameraType = mParameterGetter.onGetCameraType();
                if (cameraType != null && !"".equals(cameraType)) {
                    request.addQueryParam("camera_type", cameraType);
                }
                if (mThemeName != null && !"".equals(mThemeName)) {
                    request.addQueryParam("theme", mThemeName);
                }

                final String myThemes = mParameterGetter.onGetMyThemes();
                if (myThemes != null && !"".equals(myThemes)) {
                    request.addQueryParam("my_themes", myThemes);
                }
                // nb_themes is always sent, including "0".
                request.addQueryParam("nb_themes",
                        String.valueOf(mParameterGetter.onGetThemesNumber()));
                final String isAvailable = mParameterGetter.onIsAvailableHandAreaDetection()
                        ? "1" : "0";
                request.addQueryParam("hand_available", isAvailable);
                // Face count is added only for these three event labels.
                if ("3d_rendered".equals(mEvent) || "preview_video".equals(mEvent)
                        || "preview_picture".equals(mEvent)) {
                    request.addQueryParam("nb_faces",
                            String.valueOf(mParameterGetter.onGetFaceCount()));
                }
                try {
                    final String themePckg = mAppContext.getPackageName();
                    final String corePckg = coreContext.getPackageName();
                    final String themeVersion = mAppContext.getPackageManager()
                        .getPackageInfo(themePckg, 0)
                        .versionName;
                    final String coreVersion = mAppContext.getPackageManager()
                        .getPackageInfo(corePckg, 0)
                        .versionName;
                    // Both versions are added after both lookups. If either lookup fails, neither
                    // is sent.
                    request.addQueryParam("core_version", coreVersion);
                    request.addQueryParam("theme_version", themeVersion);
                } catch (final PackageManager.NameNotFoundException error) {
                    Log.e("AR_effect", "Error reading package version : "
                            + error);
                }
                // The default zone is reapplied on every request so that a zone change after
                // construction is reflected.
                mDateFormat.setTimeZone(TimeZone.getDefault());
                final String timezone = mDateFormat.format(new Date());
                request.addQueryParam("time_zone", timezone);
                if (mShouldSendAndroidId) {
                    request.addQueryParam("android_id", mAndroidId);
                }
            }
        };
        final SSLSocketFactory sslSocketFactory =
                CertificatePinningHelper.getSSLSocketFactory(coreContext);
        // Without the pinned factory no adapter is built; there is no fallback to the default TLS
        // setup.
        if (sslSocketFactory != null) {
            HttpsClient client = new HttpsClient(sslSocketFactory);
            RestAdapter restAdapter = new RestAdapter.Builder().setLogLevel(logLevel)
                    .setEndpoint(url)
                    .setRequestInterceptor(identityParameters)
                    .setClient(client)
                    .build();
            sai = restAdapter.create(ServerApiInterface.class);
        }
        return sai;
    }

    private static class HttpsClient extends UrlConnectionClient {
        private final SSLSocketFactory mSslSocketFactory;

        private HttpsClient(final SSLSocketFactory sslSocketFactory) {
            super();
            mSslSocketFactory = sslSocketFactory;
        }

        @Override
        protected HttpURLConnection openConnection(Request request) throws IOException {
            HttpURLConnection connection = super.openConnection(request);
            ((HttpsURLConnection)connection).setSSLSocketFactory(mSslSocketFactory);
            return connection;
        }
    }

    private static boolean shouldSendAndroidId(final Context context) {
        final PackageManager packageManager = context.getPackageManager();
        boolean xperiaServiceFound = false;

        try {
            packageManager.getPackageInfo(XPERIA_SERVICE_PACKAGE_NAME, 0);
            xperiaServiceFound = true;
        } catch (final PackageManager.NameNotFoundException e) {
            Util.debugLog("AR_effect", "Xperia Service not found. " + e.toString());
        }

        // Both conditions must hold: the package is installed, and the general provider flag is 1.
        return xperiaServiceFound && isAcceptedXperiaService(context);
    }

    /**
     * Checks if the service is accepted.
     *
     * @param context the context on which to start the activity.
     * @return True if the service is accepted, otherwise false.
     */
    private static boolean isAcceptedXperiaService(final Context context) {
        boolean isEnable = false;
        Map<String, Object> generalMap = getPreferencesMap(context,
                PreferencesProvider.GENERAL_CONTENT_URI);
        if (generalMap != null && generalMap.size() > 0) {
            Object obj = generalMap.get("activated_xperia_service");
            // The cast requires the flag to be stored as an integer column. getPreferencesMap
            // keeps string columns as String.
            if (obj != null &&
                    ((int)obj == 1)) {
                isEnable = true;
            }
        }

        return isEnable;
    }

    /**
     * Gets contents of the Provider identified by the specified uri.
     *
     * @param context the context on which to start the activity.
     * @param uri the uri of the content provider.
     * @return the preferences as a map, or null if the query failed.
     */
    private static Map<String, Object> getPreferencesMap(final Context context, final Uri uri)
    {
        // The result is null when the query throws or returns no cursor, and an empty map when
        // there are no rows. Values that are null, float or blob are skipped. For a repeated key,
        // the later row wins.
        HashMap<String, Object> map = null;
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            cursor = cr.query(uri, null, null, null, null);
        } catch (Exception e) {
            // SecurityException and others ...
            Log.w("AR_effect", "query for check activation failed");
        }

        if (cursor != null) {
            map = new HashMap<String, Object>();
            try {
                if (cursor.moveToFirst()) {
                    // The provider must expose "key" and "value" columns.
                    int keyIndex = cursor.getColumnIndex("key");
                    int valueIndex = cursor.getColumnIndex("value");
                    do {
                        String key = cursor.getString(keyIndex);
                        switch (cursor.getType(valueIndex)) {
                            case Cursor.FIELD_TYPE_INTEGER:
                                int intValue = cursor.getInt(valueIndex);
                                map.put(key, intValue);
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                String strValue = cursor.getString(valueIndex);
                                map.put(key, strValue);
                                break;
                            default:
                                break;
                        }
                    } while(cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return map;
    }

    private static String getHostUrl(final Map<String, Object> map) {
        String url = PRODUCTION_API_HOST;
        // "user" builds always use the production host. Elsewhere the list value wins unless it is
        // empty, then the edit-text value is used, and a missing or empty value falls back to
        // production.
        if (! Build.TYPE.equals("user") && map != null) {
            url = (String)map.get("list_preference");
            if ("".equals(url)) {
                url = (String)map.get("edittext_preference");
            }
            if (url == null || "".equals(url)) {
                url = PRODUCTION_API_HOST;
            }
        }
        return url;
    }

    private static boolean getEnabledDebugLog(final Map<String, Object> map) {
        boolean isEnabled = false;
        if (! Build.TYPE.equals("user") && map != null) {
            // Only the exact string "true" enables logging, and never on "user" builds.
            String isDebugLog = (String)map.get("checkbox_preference");
            isEnabled = "true".equals(isDebugLog);
        }
        return isEnabled;
    }
}
