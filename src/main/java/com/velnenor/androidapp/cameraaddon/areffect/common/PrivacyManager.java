package com.velnenor.androidapp.cameraaddon.areffect.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.velnenor.androidapp.cameraaddon.areffect.PreferencesProvider;
import com.velnenor.androidapp.cameraaddon.areffect.Util;

/**
 * In this class, the privacy agreement status is stored.
 */
public class PrivacyManager {
    /**
     * These values are stored under "agreed_privacy_terms". Any other stored value makes both
     * isActivated and isDeactivated return false.
     */
    private static final int DECLINE_PRIVACY_TERMS = 0;
    private static final int AGREED_PRIVACY_TERMS = 1;
    private static final PrivacyManager sInstance = new PrivacyManager();

    /**
     * Returns a singleton instance of this class.
     *
     * @return instance of this class
     */
    public static PrivacyManager getInstance() {
        return sInstance;
    }

    private PrivacyManager() {
    }

    /**
     * whether App is activated.
     *
     * @param context context
     * @return true if app is activated
     */
    public boolean isActivated(final Context context) {
        return getPrivacyTermsAgreedStatus(context) == AGREED_PRIVACY_TERMS;
    }

    /**
     * whether App is deactivated.
     *
     * @param context context
     * @return true if app is deactivated
     */
    public boolean isDeactivated(final Context context) {
        return getPrivacyTermsAgreedStatus(context) == DECLINE_PRIVACY_TERMS;
    }

    /**
     * Update the privacy status to allowed
     *
     * @param context context
     */
    public void agree(final Context context) {
        // The provider is written only when the status changes, so repeated calls do not rewrite
        // it.
        if (!isActivated(context)) {
            PrivacyManager.getInstance().updateStatus(context, true);
        }
    }

    /**
     * Update the privacy status to non-allow
     *
     * @param context context
     * @param handler handler (not used)
     */
    public void decline(final Context context, final Handler handler) {
        // Tokens are removed only when the status actually changes to declined. If it is already
        // declined, this call does nothing.
        if (!isDeactivated(context)) {
            PrivacyManager.getInstance().updateStatus(context, false);
            removeTrackingId(context);
        }
    }

    /**
     * Remove TrackingId when privacy agreement is not allowed
     *
     * @param context context
     */
    private static void removeTrackingId(final Context context) {
        SharedPreferences settings = context.getSharedPreferences(
            "general_shared_preferences", Context.MODE_PRIVATE);

        final SharedPreferences.Editor edit = settings.edit();
        edit.remove("gcm_token");
        edit.remove("gcm_token_refresh");
        // apply() writes asynchronously, so the removal may not be on disk when decline returns.
        edit.apply();
    }

    /**
     * Update the privacy status
     *
     * @param context         context
     * @param isAgreedPrivacy whether privacy is allowed
     */
    private void updateStatus(final Context context, final boolean isAgreedPrivacy) {
        Util.setIntegerFromPreferencesProvider(context.getContentResolver(),
            PreferencesProvider.GENERAL_CONTENT_URI,
            "agreed_privacy_terms",
            isAgreedPrivacy ? AGREED_PRIVACY_TERMS : DECLINE_PRIVACY_TERMS);
    }

    /**
     * get the status of privacy terms agreement
     *
     * @param context context
     * @return {@link #DECLINE_PRIVACY_TERMS} or {@link #AGREED_PRIVACY_TERMS}
     */
    private int getPrivacyTermsAgreedStatus(final Context context) {
        final int privacyAgreedStatus = Util.getIntegerFromPreferencesProvider(
            context.getContentResolver(),
            PreferencesProvider.GENERAL_CONTENT_URI,
            "agreed_privacy_terms");
        // The value is returned as read, without mapping it to one of the two constants.
        return privacyAgreedStatus;
    }
}
