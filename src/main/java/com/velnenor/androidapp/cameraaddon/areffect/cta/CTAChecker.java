package com.velnenor.androidapp.cameraaddon.areffect.cta;

import android.content.Context;
import android.content.pm.PackageManager;

import com.velnenor.androidapp.cameraaddon.areffect.PreferencesProvider;
import com.velnenor.androidapp.cameraaddon.areffect.R;
import com.velnenor.androidapp.cameraaddon.areffect.Util;

/**
 * A class to check the SONY Wall CTA app.
 */
public class CTAChecker {

    /**
     * Non instantiable class has private constructor.
     */
    private CTAChecker() {
    }

    /**
     * The SONY Wall CTA app's package identifier.
     */
    private static final String SOMC_WALL_APP_PKG_NAME = "com.velnenor.cta";

    /**
     * Whether support CTA or not.
     *
     * @param context context
     * @return return {@code true} if CTA is supported, otherwise {@code false}
     */
    public static boolean isInstalledCTA(final Context context) {
        // Unlike shouldShowText, a null context returns false here instead of throwing.
        return isSomcWallAppExist(context);
    }

    /**
     * whether to show a text about the user agreement with using network.
     *
     * @param context Context
     * @return need to show text
     */
    public static boolean shouldShowText(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Argument must not be null.");
        }
        return isSomcWallAppExist(context);
    }

    /**
     * check if the user agreed to use the network
     *
     * @param context Context
     * @return already agreed to use network
     */
    public static boolean isAcceptedToUseNetwork(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Argument must not be null.");
        }

        // Without the CTA app no agreement is needed, so network use counts as accepted.
        if (!isSomcWallAppExist(context)) {
            return true;
        }

        // With the CTA app installed, acceptance depends only on this stored flag.
        return Util.getBooleanFromPreferencesProvider(context.getContentResolver(),
                PreferencesProvider.GENERAL_CONTENT_URI, "accepted_permission_description_dialog");
    }

    /**
     * Get network permission text description for CTA
     *
     * @param context Context
     * @return Network text description
     */
    public static String networkText(Context context) {
        // Produces "<network title>:\n<body text>" from the two string resources.
        return context.getString(R.string.cta_dialog_network_txt) + ":\n"
                + context.getString(R.string.cta_dialog_body_use_wifi_and_mobile_data_txt);
    }

    /**
     * Whether SomcWallApp exists or not
     *
     * @param context Context
     * @return true if it exists
     */
    private static boolean isSomcWallAppExist(Context context) {
        // Returns false for null so that isInstalledCTA never throws. The public callers that
        // check for null first never reach this branch.
        if (context == null) {
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            // Flags 0 request no extra data because only presence is tested. A missing package
            // throws NameNotFoundException, which the catch turns into false.
            android.content.pm.ApplicationInfo appInfo = pm.getApplicationInfo(SOMC_WALL_APP_PKG_NAME, 0);
            return appInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            Util.debugLog("Not found. " + e.toString());
        }

        return false;
    }

}
