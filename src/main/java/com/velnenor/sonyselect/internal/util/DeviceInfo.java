package com.velnenor.sonyselect.internal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Class for getting device specific information about the device that the app is running on.
 */
public class DeviceInfo {
    @SuppressWarnings("UnusedDeclaration")
    private static final String LOG_TAG = DeviceInfo.class.getCanonicalName();

    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Check to see if debug mode is enabled.
     *
     * @return {@code true} if debug mode should be enabled.
     */
    public static boolean isDebugEnabled() {
        // Any build type other than "user" counts as debug. This reads Build.TYPE directly, so the
        // "pref_type" override in getType() never changes it.
        return !Build.TYPE.equals("user");
    }

    /**
     * Get the model of the phone
     *
     * Only in debug mode will the manual override be applied
     *
     * If not overridden, uses the {@link Build#MODEL} to check the model
     */
    public String getModel() {
        String model = null;

        if (isDebugEnabled()) {
            SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            model = defaultSharedPrefs.getString("pref_model", null);

            // TextUtils.isEmpty treats null and "" alike, so a cleared preference falls back to
            // the real value instead of returning an empty override.
            if (!TextUtils.isEmpty(model)) {
                return model;
            }
        }

        model = Build.MODEL;

        return model;
    }

    /**
     * Get the build type that this build is
     *
     * Only in debug mode will the manual override be applied
     *
     * If not overridden, uses the {@link Build#TYPE} to check the type
     */
    public String getType() {
        String type = null;

        if (isDebugEnabled()) {
            SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            type = defaultSharedPrefs.getString("pref_type", null);

            if (!TextUtils.isEmpty(type)) {
                return type;
            }
        }

        type = Build.TYPE;

        return type;
    }

    public boolean hasSimInfo() {
        // This goes through getMcc(), so in debug builds a "pref_mcc" override makes this true
        // even when no SIM operator code is available.
        return !Utils.isEmpty(getMcc());
    }

    /**
     * Get the MCC
     *
     * Only in debug mode will the manual override be applied.
     *
     * Read more at: {@link TelephonyManager#getSimOperator()}
     */
    public String getMcc() {
        String mcc = null;

        if (isDebugEnabled()) {
            SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            mcc = defaultSharedPrefs.getString("pref_mcc", null);

            if (!TextUtils.isEmpty(mcc)) {
                return mcc;
            }
        }

        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tel.getSimOperator();

        // The SIM operator string is the MCC followed by the MNC, so "310260" gives MCC "310".
        // Anything shorter than three characters yields null.
        if (networkOperator != null && networkOperator.length() >= 3) {
            mcc = networkOperator.substring(0, 3);
        } else {
            mcc = null;
        }

        return mcc;
    }

    /**
     * Get the MNC
     *
     * Only in debug mode will the manual override be applied.
     *
     * Read more at: {@link TelephonyManager#getSimOperator()}
     */
    public String getMnc() {
        String mnc = null;

        if (isDebugEnabled()) {
            SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            mnc = defaultSharedPrefs.getString("pref_mnc", null);

            if (!TextUtils.isEmpty(mnc)) {
                return mnc;
            }
        }

        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tel.getSimOperator();

        if (networkOperator != null && networkOperator.length() >= 3) {
            // For "310260" this gives MNC "260". An operator string of exactly three characters
            // gives "", not null.
            mnc = networkOperator.substring(3);
        } else {
            mnc = null;
        }

        return mnc;
    }

    /**
     * Get the service provider name
     *
     * Only in debug mode will the manual override be applied.
     *
     * Read more at: {@link TelephonyManager#getSimOperatorName()}
     */
    public String getSpn() {
        String spn = null;

        if (isDebugEnabled()) {
            SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            spn = defaultSharedPrefs.getString("pref_spn", null);

            if (!TextUtils.isEmpty(spn)) {
                Log.d(LOG_TAG, "Returning Service provider: " + spn);
                return spn;
            }
        }

        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // No override or length check applies past this point; the platform value is returned as
        // is.
        spn = tel.getSimOperatorName();

        return spn;
    }

    /**
     * Get the customerId. Uses the system property "ro.somc.customerid" to fetch the data.
     */
    public String getCustomerId() {
        return getSystemProperty("ro.somc.customerid");
    }

    /**
     * Get the cdf value. Uses the system property "ro.semc.version.cust" to fetch the data.
     */
    public String getCdf() {
        return getSystemProperty("ro.semc.version.cust");
    }

    /**
     * Get a system property with a given key.
     *
     * To get the system property, reflection is used.
     *
     * Returns an empty string if the property can't be read.
     *
     * @param key The key to get the value from
     * @return The system property with the given key
     */
    private String getSystemProperty(String key) throws IllegalArgumentException {
        // Every caught failure leaves this as "", so callers get an empty string rather than null
        // when reflection fails.
        String ret = "";
        // SystemProperties is not part of the public SDK, so it is reached through reflection.
        try {
            Class systemPropertiesClass = context.getClassLoader().loadClass(
                    "android.os.SystemProperties");
            Class[] paramTypes = { String.class };
            Method get = systemPropertiesClass.getMethod("get", paramTypes);
            Object[] params = { key };
            // SystemProperties.get is static, so reflection ignores the receiver argument; the
            // class object is passed only to fill that slot.
            ret = (String) get.invoke(systemPropertiesClass, params);
        } catch (NoSuchMethodException e) {
            // Only these four checked reflection failures are caught. Any unchecked exception from
            // loading or invoking propagates to the caller.
            Log.d(LOG_TAG, "Couldn't get system properties.", e);
        } catch (IllegalAccessException e) {
            Log.d(LOG_TAG, "Couldn't get system properties.", e);
        } catch (InvocationTargetException e) {
            Log.d(LOG_TAG, "Couldn't get system properties.", e);
        } catch (ClassNotFoundException e) {
            Log.d(LOG_TAG, "Couldn't get system properties.", e);
        }

        return ret;
    }
}
