package com.velnenor.xperiaservices;

import android.net.Uri;

/**
 * Constants shared between Xperia Services and the apps it promotes: manifest metadata keys,
 * intent actions and extras, and the promoted-apps provider contract.
 */
public final class ServicePromotion {
    /**
     * Every metadata key and action below starts with this prefix. For example, ACTION_LAUNCH is
     * "com.velnenor.xperiaservices.intent.action.ACTION_LAUNCH". Changing the prefix changes all
     * of them at once.
     */
    private static final String API_PREFIX = "com.velnenor.xperiaservices";

    /**
     * Required "activate xperia service" permission holder.
     */
    public static final String PROMOTE_XPERIA_SERVICES = API_PREFIX
            + ".PROMOTE_XPERIA_SERVICES";

    /**
     * Metadata tag: declare priority.
     */
    public static final String META_DATA_DECLARE_PRIO = API_PREFIX
            + ".declare_prio";

    /**
     * Metadata tag: Integer value denoting the priority order that the
     * notification to dismiss the Xperia Service should be posted to the user.
     */
    public static final String META_DATA_DISMISS_PRIO = API_PREFIX + ".dismiss_prio";

    /**
     * Metadata tag: Notification message id.
     */
    public static final String META_DATA_DISMISS_MESSAGE = API_PREFIX
            + ".dismiss_message";

    /**
     * Metadata tag: Notification title id.
     */
    public static final String META_DATA_DISMISS_TITLE = API_PREFIX
            + ".dismiss_title";

    /**
     * Metadata tag: Android Package icon.
     */
    public static final String META_DATA_ICON = API_PREFIX
            + ".icon";

    /**
     * Metadata tag: Android Package tagline.
     */
    public static final String META_DATA_TAGLINE = API_PREFIX
            + ".tagline";

    /**
     * Metadata tag: Auth scopes needed for the API
     */
    public static final String META_DATA_AUTH_SCOPES = API_PREFIX
            + ".auth_scopes";

    /**
     * Metadata tag: Account types needed for the API
     */
    public static final String META_DATA_ACCOUNT_TYPES = API_PREFIX
            + ".account_types";

    public static final String META_DATA_PERSONAL_DATA_SHARED = API_PREFIX
            + ".personal_data_shared";

    public static final String META_DATA_PERSONAL_DATA_USED = API_PREFIX
            + ".personal_data_used";

    /**
     * Metadata tag: Personal data labels (string resources)
     */
    public static final String META_DATA_PERSONAL_DATA_LABELS = API_PREFIX
            + ".personal_data_labels";

    /**
     *
     * Public Intents
     *
     */

    /**
     * Intent to activate the service.
     */
    public static final String ACTION_ACTIVATE_SERVICE = API_PREFIX
            + ".intent.action.ACTION_ACTIVATE_SERVICE";

    /**
     * Intent to deactivate the service.
     */
    public static final String ACTION_DEACTIVATE_SERVICE = API_PREFIX
            + ".intent.action.ACTION_DEACTIVATE_SERVICE";

    /**
     * Intent notifying that the service was activated.
     */
    public static final String ACTION_NOTIFY_SERVICE_ACTIVATION = API_PREFIX
            + ".intent.action.ACTION_NOTIFY_SERVICE_ACTIVATION";

    /**
     * Intent notifying that the service was deactivated.
     */
    public static final String ACTION_NOTIFY_SERVICE_DEACTIVATION = API_PREFIX
            + ".intent.action.ACTION_NOTIFY_SERVICE_DEACTIVATION";

    /**
     * Intent to launch the Xperia Services app.
     */
    public static final String ACTION_LAUNCH = API_PREFIX
            + ".intent.action.ACTION_LAUNCH";

    /**
     * Extras use short hyphenated keys without API_PREFIX, unlike the actions. Sender and receiver
     * must both use these exact strings.
     */
    public static final String EXTRA_ACCOUNT_NAME = "account-name";

    public static final String EXTRA_ACCOUNT_TYPE = "account-type";

    public static final String EXTRA_PKGS_ACTIVATED = "pkgs-activated";

    public static final String EXTRA_MARKETING_COMM_OPTIN = "marketing-comm-optin";

    /**
     *
     * Constants for Share Personal Data "button"
     *
     */

    public static interface PersonalData {
        /**
         * These are values compared as plain strings. Renaming one breaks matching with anything
         * already using the old value.
         */
        String ACCOUNT_DETAILS = "account-details";
        String ADVERTISING_ID = "advertising-id";
        String APP_USAGE = "app-usage";
        String DEVICE_ID = "device-id";
        String EMAIL_ADDRESS = "email-address";
        String BATTERY = "battery";
        String STORAGE = "storage";
        String LOCATION = "location";
        String WIFI = "wifi";
    }

    /**
     *
     * Content provider
     *
     */

    public static final String AUTHORITY = "com.velnenor.xperiaservices.provider";

    public static final class PromotedApps {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/promoted_apps");

        /**
         * Column names for rows under CONTENT_URI. Projections and selections must use these exact
         * strings.
         */
        public static final class Columns {
            /**
             * Activation state.
             */
            public static final String IS_ACTIVATED = "is_activated";

            /**
             * Android Package.
             */
            public static final String APP = "app";

            /**
             * Account name.
             */
            public static final String ACCOUNT = "account";

            /**
             * Account type.
             */
            public static final String ACCOUNT_TYPE = "account_type";
        }
    }

    /**
     * The class holds only constants, and the private constructor keeps it from being
     * instantiated.
     */
    private ServicePromotion() {
    }
}
