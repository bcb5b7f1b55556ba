/*
 * Reports app usage to Google Analytics v2 through EasyTracker. setupGav2 gives the tracker the
 * application context, applies the shared GaHelper enabled setting, turns on exception parsing and
 * stores device and theme-count custom dimensions. setStateGav2 forwards activity start and stop
 * to EasyTracker. sendEventGav2 sets per-event custom dimensions on the same tracker and then
 * sends the event. Every entry point first checks the package name in isSomcApp.
 */
package com.velnenor.androidapp.cameraaddon.areffect.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.Tracker;
import com.velnenor.gahelper.GaHelper;
import com.velnenor.gahelper.GaHelperExceptionParser;

/**
 * Static helpers for Google Analytics v2 reporting; every public call does nothing unless the
 * app's package name starts with "com.velnenor".
 */
public class GaManager {

    /**
     * Event category; the ACTION_ constants below are the action strings passed alongside it.
     */
    public static final String EVENT_UI_ACTION = "ui_action";
    public static final String ACTION_SHARE = "select_share";
    public static final String ACTION_RECOGNIZED = "activity_done";
    public static final String ACTION_RECORD_VIDEO = "take_video";
    public static final String ACTION_SHUTTER = "take_picture";
    public static final String ACTION_SELECT_THUMBNAIL = "select_thumbnail";
    public static final String ACTION_SWITCH_CAMERA = "switch_camera";
    public static final String ACTION_EDIT = "select_edit";
    public static final String ACTION_DELETE = "select_delete";
    public static final String ACTION_GET_MORE = "select_getmore";
    public static final String ACTION_RESET = "select_reset";
    public static final String ACTION_SELECT_THEME = "select_theme";
    public static final String ACTION_SELECT_THEME_SONYSELECT = "select_theme_sonyselect";
    public static final String ACTION_SELECT_TUTORIAL = "select_tutorial";
    public static final String ACTION_SELECT_SHARED_APP= "select_shared_app";

    public static final String ACTION_SELECT_MODE_SELECTOR = "select_mode_selector";

    /**
     * Custom dimension slots on the tracker. Each slot number must match a dimension index set up
     * in the Analytics property, so changing one changes where the data is reported.
     */
    private static final int DIMENSION_MODEL = 1;
    private static final int DIMENSION_BUILD = 2;
    private static final int DIMENSION_SAMPLE_RATE = 3;
    private static final int DIMENSION_TYPE = 4;
    private static final int DIMENSION_NUM_OF_FACE = 5;
    private static final int DIMENSION_SECONDS_OF_RECOGNITION = 6;
    private static final int DIMENSION_CAMERA_TYPE = 7;
    private static final int DIMENSION_NUM_OF_INSTALLED_THEME = 8;
    private static final int DIMENSION_SHARED_APP = 10;
    private static final int DIMENSION_DEVICE_ORIENTATION = 11;

    /**
     * The private constructor keeps the class static-only.
     */
    private GaManager() {
        // Do nothing
    }

    /*
     * Sets up the tracker and the custom dimensions that stay fixed for the session.
     */
    public static void setupGav2(Context context, int numTheme) {
        if (isSomcApp(context)) {
            Context appContext = context.getApplicationContext();
            // Reads the stored GaHelper enabled setting from the application context, so this
            // applies to the whole app and not only to the calling activity.
            GaHelper.readAndSetGaEnabled(appContext);

            GaHelperExceptionParser.enableExceptionParsingEasyTracker(appContext);

            EasyTracker easyTracker = EasyTracker.getInstance();
            easyTracker.setContext(appContext);
            Tracker tracker = EasyTracker.getTracker();
            tracker.setCustomDimension(DIMENSION_MODEL, Build.MODEL);
            tracker.setCustomDimension(DIMENSION_BUILD, Build.ID);
            // Records the tracker's own sample rate as text so that reports can take sampling into
            // account.
            tracker.setCustomDimension(DIMENSION_SAMPLE_RATE, String.valueOf(tracker.getSampleRate()));
            tracker.setCustomDimension(DIMENSION_TYPE, Build.TYPE);
            tracker.setCustomDimension(DIMENSION_NUM_OF_INSTALLED_THEME, ""+numTheme);

            // The dispatch period is in seconds, so queued hits are sent every 1800 seconds (30
            // minutes).
            GAServiceManager.getInstance().setDispatchPeriod(60 * 30);
        }
    }

    public static void setStateGav2(Activity activity, boolean start) {
        if (isSomcApp(activity)) {
            if (start) {
                EasyTracker.getInstance().activityStart(activity);
                // The enabled setting is read again on every activity start, after activityStart,
                // so a changed setting takes effect when the next activity starts.
                GaHelper.readAndSetGaEnabled(activity.getApplicationContext());
            } else {
                EasyTracker.getInstance().activityStop(activity);
            }
        }
    }

    public static void sendEventGav2(Context context, String category, String action, String label,
            long value, int numFace, long recogTime, int camType,
            String sharedAppName, int orientation) {

        if (isSomcApp(context)) {
            Tracker tracker = EasyTracker.getTracker();

            // Face count and recognition time are set only for capture and recognition actions.
            // Other actions do not touch these two slots.
            if (ACTION_SHUTTER.equals(action) || ACTION_RECORD_VIDEO.equals(action) || ACTION_RECOGNIZED.equals(action)) {
                tracker.setCustomDimension(DIMENSION_NUM_OF_FACE, ""+numFace);
                tracker.setCustomDimension(DIMENSION_SECONDS_OF_RECOGNITION, ""+recogTime);
            }

            // The shared-app dimension is written only when a name is given and the action is
            // ACTION_SELECT_SHARED_APP.
            if (sharedAppName != null && ACTION_SELECT_SHARED_APP.equals(action)) {
                tracker.setCustomDimension(DIMENSION_SHARED_APP, sharedAppName);
            }

            // Any camType other than CAMERA_FACING_BACK is reported as "front".
            String cameraTypeStr = (camType == Camera.CameraInfo.CAMERA_FACING_BACK) ? "rear" : "front";
            tracker.setCustomDimension(DIMENSION_CAMERA_TYPE, cameraTypeStr);

            // Any value other than ORIENTATION_LANDSCAPE, including undefined or square, is
            // reported as "portrait".
            String orientationStr = (orientation == Configuration.ORIENTATION_LANDSCAPE)
                    ? "landscape" : "portrait";
            tracker.setCustomDimension(DIMENSION_DEVICE_ORIENTATION, orientationStr);

            // The event is sent only after all of this call's dimensions have been set on the
            // tracker.
            tracker.sendEvent(category, action, label, value);
        }
    }

    /**
     * Builds the value for sharedAppName. For example, "pkg.app" and ".Main" give "pkg.app/.Main".
     */
    public static String getSharedAppName(String packageName, String activityName) {
       return packageName + "/" + activityName;
    }

    private static boolean isSomcApp(Context context) {

        String packageName = context.getPackageName();
        // This is a plain prefix test, so any package name that begins with these characters
        // passes the check.
        return packageName.startsWith("com.velnenor");
    }
}
