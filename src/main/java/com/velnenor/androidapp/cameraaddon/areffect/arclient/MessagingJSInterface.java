package com.velnenor.androidapp.cameraaddon.areffect.arclient;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import java.util.List;

/**
 * Handles all the JavaScript to app interactions.
 */
public abstract class MessagingJSInterface {

    private final AppMessaging mAppMessaging;

    private final Context mContext;

    private static final String XPERIA_LOUNGE_PACKAGE_NAME = "com.sonyericsson.xhs";

    /**
     * @param context     the {@link android.content.Context} in which to start activities.
     * @param appMessaging the object that will handle {@link AppMessaging} functions of this
     *                     interface.
     */
    public MessagingJSInterface(final Context context, final AppMessaging appMessaging) {
        mContext = context;
        mAppMessaging = appMessaging;
    }

    /**
     * This is the way to send user feedback to server.
     *
     * @param fid   the feedback identifier.
     * @param value the user feedback value.
     */
    @JavascriptInterface
    public void feedback(final String fid, final String value) {
        // Methods marked @JavascriptInterface are called from page script on a WebView background
        // thread, not the UI thread.
        mAppMessaging.feedback(fid, value);
    }

    /**
     * This is the way to send user actions to server trace.
     *
     * @param label the identifier of the trace.
     * @param value the description of the trace.
     */
    @JavascriptInterface
    public void trace(final String label, final String value) {
        mAppMessaging.trace(label, value);
    }

    /**
     * This is the way to redirect the user to Play Store application on a specified application.
     *
     * @param pckg the package name of app
     */
    @JavascriptInterface
    public void openStore(final String pckg) {
        // The market: URI is built by plain concatenation, so pckg goes into the query as given.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                + pckg));
        // The activity query only checks that some activity handles market: links. Without it,
        // startActivity would throw ActivityNotFoundException on devices with no store.
        final List<ResolveInfo> apps = mContext.getPackageManager().queryIntentActivities(intent,
                0);
        if (apps.size() > 0) {
            mContext.startActivity(intent);
        }
    }

    /**
     * This is the way to open an URL in a browser. Urls will first be resolved using
     * the Xperia Lounge app if the apk is available in the system.
     * if not, the normal default app will be given the priority.
     *
     * @param url the URL to open.
     */
    @JavascriptInterface
    public void openUrl(final  String url) {
        if (url == null) {
            return;
        }
        final Uri uri = Uri.parse(url);
        final String scheme = uri.getScheme();
        // Only http and https pass. A URL with no scheme makes getScheme return null, which both
        // comparisons reject, so it is silently dropped.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return;
        }
        final PackageManager pm = mContext.getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // BROWSABLE keeps the candidates to activities that accept being opened from a link.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        //First we try to open with lounge app
        intent.setPackage(XPERIA_LOUNGE_PACKAGE_NAME);
        // resolveActivity returns null when that package is absent or has no matching activity.
        // That null is what triggers the fallback.
        if (intent.resolveActivity(pm) != null) {
            mContext.startActivity(intent);
        } else {
            //We couldn't open it with lounge app or it's not installed so we use jsut default
            intent.setPackage(null);
            // Clearing the package lets the system choose the default handler. If nothing
            // resolves, the call does nothing instead of throwing.
            if (intent.resolveActivity(pm) != null) {
                mContext.startActivity(intent);
            }
        }
    }

    /**
     * This is the way to open a new theme using a given package name.
     *
     * @param pckg  the package of the theme.
     * @param theme the theme name.
     */
    @JavascriptInterface
    public abstract void openTheme(final  String pckg, final String theme);

    /**
     * This is the way to close the AR effect application.
     */
    @JavascriptInterface
    public abstract void close();

}
