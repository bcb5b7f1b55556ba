/*
 * Parses filter rules sent by the server and tests them against the current device. getFilterArray
 * turns a JSON constraint string into one AppMessagingFilter per rule. Each filter holds the field
 * to test (core version, theme version, camera type or theme name), an include or exclude flag and
 * a list of values. check(Context, getter) reads that field's current value from package info or
 * from the parameter getter. The private check(String) then matches that value against the list.
 */
package com.velnenor.androidapp.cameraaddon.areffect.arclient;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.velnenor.androidapp.cameraaddon.areffect.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppMessagingFilter {

    private static final String FILTER = "filter";
    private static final String KEY = "key";
    private static final String OPERAND = "operand";
    /**
     * Operand strings must match exactly, including the trailing question mark.
     */
    private static final String INCLUDE = "include?";
    private static final String EXCLUDE = "exclude?";
    private static final String VALUE = "value";
    private static final String CORE_VERSION = "core_version";
    private static final String THEME_VERSION = "theme_version";
    private static final String CAMERA_TYPE = "camera_type";
    private static final String THEME = "theme";

    /**
     * All three fields are set only in the private constructor, so a filter never changes after
     * parsing.
     */
    private final FilterType mType;
    private final boolean mIsInclude;
    private final String[] mValues;

    private enum FilterType {
        CORE_VERSION,
        THEME_VERSION,
        CAMERA_TYPE,
        THEME
    }

    private AppMessagingFilter(FilterType type, boolean isInclude, String[] values) {
        mType = type;
        mIsInclude = isInclude;
        mValues = values;
    }

    /**
     * Expects JSON such as {"filter":[{"key":"theme","operand":"include?","value":["a","b"]}]}.
     * Returns null when the filter array is empty. It also returns null when a required field is
     * missing or has the wrong type, because the JSONException discards the whole result.
     */
    public static  AppMessagingFilter[] getFilterArray(String constraints) {
        AppMessagingFilter[] filterArray = null;
        try {
            JSONObject json = new JSONObject(constraints);
            JSONArray array = json.getJSONArray(FILTER);
            if (array.length() > 0) {
                // The array is sized to the number of entries, not to the number of valid ones.
                filterArray = new AppMessagingFilter[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    JSONObject filter = array.getJSONObject(i);
                    FilterType type;
                    String key = filter.getString(KEY);
                    if (key.equals(CORE_VERSION)) {
                        type = FilterType.CORE_VERSION;
                    } else if (key.equals(THEME_VERSION)) {
                        type = FilterType.THEME_VERSION;
                    } else if (key.equals(CAMERA_TYPE)) {
                        type = FilterType.CAMERA_TYPE;
                    } else if (key.equals(THEME)) {
                        type = FilterType.THEME;
                    } else {
                        // An unknown key skips the entry, so filterArray[i] stays null and the
                        // returned array can contain null slots.
                        continue;
                    }
                    boolean isInclude;
                    // If operand is absent, getString throws and aborts the whole parse, unlike an
                    // unknown operand value, which only skips this entry.
                    if (filter.getString(OPERAND).equals(INCLUDE)) {
                        isInclude = true;
                    } else if (filter.getString(OPERAND).equals(EXCLUDE)) {
                        isInclude = false;
                    } else {
                        continue;
                    }
                    JSONArray valueArray = filter.getJSONArray(VALUE);
                    // An empty value list also leaves this slot null.
                    if (valueArray.length() > 0) {
                        String[] values = new String[valueArray.length()];
                        for (int j = 0; j < valueArray.length(); j++) {
                            values[j] = valueArray.getString(j);
                        }
                        // Each filter is stored at index i, so it keeps the position of its JSON
                        // entry.
                        filterArray[i] = new AppMessagingFilter(type, isInclude, values);
                    }
                }
            }
        } catch (JSONException e) {
            Util.debugLog("Failed to filter json parse");
            filterArray = null;
        }
        return filterArray;
    }

    public boolean check(Context context,
            AppMessagingParameterGetter getter) {

        String appPackageName = context.getPackageName();
        // CORE_VERSION compares against the versionName of this fixed package, while THEME_VERSION
        // uses the package of the passed context.
        String coreAppName = "com.velnenor.androidapp.cameraaddon.areffect";

        switch (mType) {

            case CORE_VERSION: {
                String coreVersionStr = "";
                try {
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(coreAppName, 0);
                    coreVersionStr = pInfo.versionName;
                    return check(coreVersionStr);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("AR_effect", "Failed to get package info", e);
                }
            }
            // This is reached only after NameNotFoundException. The break leads to the final
            // return true, so a package that cannot be found never blocks the message.
            break;

            case THEME_VERSION: {
                String appVersionStr = "";
                try {
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(appPackageName, 0);
                    appVersionStr = pInfo.versionName;
                    return check(appVersionStr);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("AR_effect", "Failed to get package info", e);
                }
            }
            break;

            case CAMERA_TYPE: {
                String cameraType = getter.onGetCameraType();
                return check(cameraType);
            }

            case THEME: {
                String themeApp = getter.onGetThemeName();
                return check(themeApp);
            }

        }
        // A filter whose value could not be looked up passes by default.
        return true;
    }

    /**
     * In include mode this returns true only if value equals one of mValues; in exclude mode, only
     * if it equals none. Example: with values ["1.0","1.1"] and value "1.1", include? gives true
     * and exclude? gives false.
     */
    private boolean check(String value) {

        if (mIsInclude) {
            for (String filterValue : mValues) {
                if (value.equals(filterValue)) {
                    // match
                    return true;
                }
            }
            // mismatch
            return false;

        } else {
            for (String filterValue : mValues) {
                if (value.equals(filterValue)) {
                    // match
                    return false;
                }
            }
            // mismatch
            return true;
        }
    }
}
