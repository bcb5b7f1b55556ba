/*
 * Builds explicit Intents for GaService and starts that service, so that usage, timing and error
 * events are handed off to it. Each Intent carries a "kind" value chosen from GaService's
 * constants plus named extras. Every public sender first asks isStopSendEvent whether to go on.
 * The public constants give callers the category, action and label strings. getPermissionDataValue
 * and getGpsErrorValue turn platform values into the small integers that the senders put into
 * their extras. The class has no instances and keeps no mutable state, so calls may come in any
 * order.
 */
package com.velnenor.androidapp.cameraaddon.areffect.ga;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.velnenor.androidapp.cameraaddon.areffect.Util;
import com.velnenor.androidapp.cameraaddon.areffect.cta.CTAChecker;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This class has those methods to send data which is about how the user use apps.
 * It is used only if the app package name is com.velnenor*.
 */
public class GaManager {

    /**
     * The ACTION_ strings below become the "action" extra of SEND_EVENT intents or the "name"
     * extra of SEND_TIMING intents. Four of them are fixed inside this class by the dedicated
     * senders: hand position, GPS error, permission data and invalid screen size. Callers pass the
     * others in.
     */
    public static final String ACTION_LAUNCH_TIME = "launch_time";

    public static final String ACTION_LOAD_TIME = "load_time";

    public static final String ACTION_FRAME_RATE = "frame_rate";

    public static final String ACTION_BATTERY_TEMPERATURE = "battery_temperature";

    public static final String ACTION_PAN = "action_pan";

    public static final String ACTION_TAP_3D_OBJECT = "tap_3d_object";

    public static final String ACTION_POSTPROCESS_DRAG_FACE_OBJECT = "postprocess_drag_face_object";

    public static final String ACTION_POSTPROCESS_PINCH_IN_FACE_OBJECT = "postprocess_pinch_in_face_object";

    public static final String ACTION_POSTPROCESS_PINCH_OUT_FACE_OBJECT = "postprocess_pinch_out_face_object";

    public static final String ACTION_POSTPROCESS_DRAG_3D_OBJECT = "postprocess_drag_3d_object";

    public static final String ACTION_POSTPROCESS_PINCH_IN_3D_OBJECT = "postprocess_pinch_in_3d_object";

    public static final String ACTION_POSTPROCESS_PINCH_OUT_3D_OBJECT = "postprocess_pinch_out_3d_object";

    public static final String ACTION_DRAG_3D_OBJECT = "drag_3d_object";

    public static final String ACTION_PINCH_IN_3D_OBJECT = "pinch_in_3d_object";

    public static final String ACTION_PINCH_OUT_3D_OBJECT = "pinch_out_3d_object";

    public static final String ACTION_DOUBLE_TAP_3D_OBJECT = "double_tap_3d_object";

    public static final String ACTION_SHOW_UI = "show_ui";

    public static final String ACTION_ACTIVITY_DONE = "activity_done";

    public static final String ACTION_SWITCH_CAMERA = "switch_camera";

    public static final String ACTION_SELECT_SHARED_APP = "select_shared_app";

    public static final String ACTION_SELECT_MASK = "select_mask";

    public static final String ACTION_TAP_MASK = "tap_mask";

    public static final String ACTION_HAND_RECOGNITION_POSITION = "hand_recognition_position";

    public static final String ACTION_TUTORIAL_DURATION = "tutorial_duration";

    public static final String ACTION_STORAGE_IS_FULL = "storage_is_full";

    public static final String ACTION_THERMAL_STOP = "thermal_stop";

    public static final String ACTION_GPS_ERROR = "gps_error";

    public static final String ACTION_PERMISSION_DATA = "permission_data";

    public static final String ACTION_INVALID_SCREEN_SIZE = "invalid_screen_size";

    public static final String ACTION_SMARTAR_RECOGNIZED = "smartar_recognized";

    public static final String ACTION_TAKE_PICTURE = "take_picture";

    public static final String ACTION_BACKUP_UUID = "backup_uuid";

    public static final String ACTION_RESTORE_UUID = "restore_uuid";

    public static final String ACTION_SELECT_RESET = "select_reset";

    public static final String ACTION_SELECT_ACTION = "select_action";

    public static final String ACTION_SELECT_SHARE = "select_share";

    public static final String ACTION_SELECT_TUTORIAL = "select_tutorial";

    public static final String ACTION_SELECT_EDIT = "select_edit";

    public static final String ACTION_TAKE_VIDEO = "take_video";

    public static final String ACTION_TAKE_VIDEO_DONE = "take_video_done";

    public static final String ACTION_REGISTER_PHOTO = "register_photo";

    public static final String ACTION_REGISTER_CAMERA = "register_camera";

    public static final String ACTION_ICON_DOWNLOAD_DONE = "icon_download_done";

    public static final String ACTION_SELECT_GETMORE = "select_getmore";

    public static final String ACTION_SELECT_DELETE = "select_delete";

    public static final String ACTION_SELECT_THEME = "select_theme";

    public static final String ACTION_SELECT_THEME_SONYSELECT = "select_theme_sonyselect";

    public static final String ACTION_SELECT_MODE_SELECTOR = "select_mode_selector";

    public static final String ACTION_SELECT_THUMBNAIL = "select_thumbnail";

    public static final String ACTION_STOP_AFTER_THREE_MIN = "stop_after_three_min";

    public static final String ACTION_HAND_RECOGNIZED_TIME = "hand_recognized_time";



    /**
     * CATEGORY_ strings fill the "category" extra. The dedicated senders always use
     * CATEGORY_UI_ACTION, whatever the caller is doing.
     */
    public static final String CATEGORY_UI_TUTORIAL = "ui_tutorial";

    public static final String CATEGORY_UI_MASK = "ui_mask";

    public static final String CATEGORY_UI_ACTION = "ui_action";

    public static final String CATEGORY_PERFORMANCE = "performance";

    /**
     * Sentinel for "no temperature reading". sendTimingEvent leaves the "temperature" extra out
     * when it gets this value, so a reading equal to -1 can never be sent.
     */
    public static final int INVALID_TEMPERATURE = -1;

    /**
     * Codes returned by getPermissionDataValue and sent as the "permissionData" extra. Any
     * permission outside these three maps to -1 instead.
     */
    private static final int PERMISSION_DATA_CAMERA = 0;

    private static final int PERMISSION_DATA_STORAGE = 1;

    private static final int PERMISSION_DATA_MICROPHONE = 2;

    /**
     * Label strings that callers supply for the mask selector's camera and plus buttons. Nothing
     * in this class reads them.
     */
    public static final String MASK_SELECTOR_CAMERA_LABEL_NAME = "Mask_camera_button";

    public static final String MASK_SELECTOR_PLUS_LABEL_NAME = "Mask_plus_button";

    /**
     * This class's own numbering for Google Play services failures, returned by getGpsErrorValue.
     * These are not the ConnectionResult codes themselves. For example, SERVICE_UPDATING is sent
     * as 2 and SERVICE_VERSION_UPDATE_REQUIRED as 3.
     */
    private static final int GPS_ERROR_SERVICE_MISSING = 1;

    private static final int GPS_ERROR_SERVICE_UPDATING = 2;

    private static final int GPS_ERROR_SERVICE_VERSION_UPDATE_REQUIRED = 3;

    private static final int GPS_ERROR_SERVICE_DISABLED = 4;

    private static final int GPS_ERROR_SERVICE_INVALID = 5;

    /**
     * Read-only groupings of related action names, meant for membership tests such as
     * contains(action). Because of the unmodifiable wrapper, add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> ACTIONS_3D_OBJECT = Collections.unmodifiableList(Arrays
            .asList(GaManager.ACTION_TAP_3D_OBJECT, GaManager.ACTION_DRAG_3D_OBJECT,
                    GaManager.ACTION_PINCH_IN_3D_OBJECT, GaManager.ACTION_PINCH_OUT_3D_OBJECT,
                    GaManager.ACTION_DOUBLE_TAP_3D_OBJECT));

    public static final List<String> ACTIONS_POSTPROCESS_FACE_OBJECT = Collections
            .unmodifiableList(Arrays.asList(
                    GaManager.ACTION_POSTPROCESS_DRAG_FACE_OBJECT,
                    GaManager.ACTION_POSTPROCESS_PINCH_IN_FACE_OBJECT,
                    GaManager.ACTION_POSTPROCESS_PINCH_OUT_FACE_OBJECT));

    public static final List<String> ACTIONS_POSTPROCESS_3D_OBJECT = Collections
            .unmodifiableList(Arrays.asList(
                    GaManager.ACTION_POSTPROCESS_DRAG_3D_OBJECT,
                    GaManager.ACTION_POSTPROCESS_PINCH_IN_3D_OBJECT,
                    GaManager.ACTION_POSTPROCESS_PINCH_OUT_3D_OBJECT));

    /**
     * Private so that the class is used only through its static members.
     */
    private GaManager() {
    }

    /**
     * Sends a SET_THEME_NUMBER request with the number in the "themenumber" extra. It applies the
     * same gate and the same error handling as the event senders.
     */
    public static void setThemeNumber(final Context context, final Context coreContext, final int themeNumber) {
        if (isStopSendEvent(context, coreContext)) {
            return;
        }
        // The component is GaService inside coreContext's package, but the service is started from
        // context. The service therefore has to be reachable from the caller's context, or
        // startService throws SecurityException.
        Intent gaIntent = new Intent(coreContext, GaService.class);
        gaIntent.putExtra("kind", GaService.SET_THEME_NUMBER);
        gaIntent.putExtra("themenumber", themeNumber);
        try {
            context.startService(gaIntent);
        } catch (SecurityException e) {
            Util.debugLog("Could not access GaService");
        }
    }

    /**
     * Sends a SEND_APP_VIEW_EVENT request that names the package the app was launched from.
     */
    public static void sendAppViewEvent(final Context context, final Context coreContext, final String launchedPackage) {
        if (isStopSendEvent(context, coreContext)) {
            return;
        }
        Intent gaIntent = new Intent(coreContext, GaService.class);
        gaIntent.putExtra("kind", GaService.SEND_APP_VIEW_EVENT);
        // GaService has to read this key exactly as it is written here, or the launching package
        // is lost.
        gaIntent.putExtra("launched_from_pachage", launchedPackage);
        try {
            context.startService(gaIntent);
        } catch (SecurityException e) {
            Util.debugLog("Could not access GaService");
        }
    }

    /**
     * Each argument after the two contexts is copied unchanged into an extra of its own, so null
     * strings arrive as null extras. Note that camType travels under the lower-case key "camtype".
     */
    public static void sendEvent(final Context context, final Context coreContext, final String category, final String action,
            final String label, final long value, final int numFace, final long recog,
            final int camType, final String share_packageName, final int orientation,
            final String faceObjectName, final String smileScore, final String actionPaletteColor,
            final String maskObject, final int numAddedMask, final String handObjectName) {
        if (isStopSendEvent(context, coreContext)) {
            return;
        }
        Intent gaIntent = new Intent(coreContext, GaService.class);
        gaIntent.putExtra("kind", GaService.SEND_EVENT);
        gaIntent.putExtra("category", category);
        gaIntent.putExtra("action", action);
        gaIntent.putExtra("label", label);
        gaIntent.putExtra("value", value);
        gaIntent.putExtra("numFace", numFace);
        gaIntent.putExtra("recog", recog);
        gaIntent.putExtra("camtype", camType);
        gaIntent.putExtra("share_packageName", share_packageName);
        gaIntent.putExtra("orientation", orientation);
        gaIntent.putExtra("faceObjectName", faceObjectName);
        gaIntent.putExtra("smileScore", smileScore);
        gaIntent.putExtra("actionPaletteColor", actionPaletteColor);
        gaIntent.putExtra("maskObject", maskObject);
        gaIntent.putExtra("numAddedMask", numAddedMask);
        gaIntent.putExtra("handObjectName", handObjectName);
        try {
            context.startService(gaIntent);
        } catch (SecurityException e) {
            Util.debugLog("Could not access GaService");
        }
    }

    /**
     * Builds the same SEND_EVENT shape as sendEvent, but category and action are fixed and the
     * hand object name goes in as the label. Extras that sendEvent would add, such as numFace or
     * maskObject, are simply absent. "handPosition" is an extra that only this sender adds.
     */
    public static void sendHandPositionEvent(final Context context, final Context coreContext, final String handObjectName,
            final int camType, final int orientation, final int handPosition) {
        if (isStopSendEvent(context, coreContext)) {
            return;
        }
        Intent gaIntent = new Intent(coreContext, GaService.class);
        gaIntent.putExtra("kind", GaService.SEND_EVENT);
        gaIntent.putExtra("category", GaManager.CATEGORY_UI_ACTION);
        gaIntent.putExtra("action", GaManager.ACTION_HAND_RECOGNITION_POSITION);
        gaIntent.putExtra("label", handObjectName);
        // The 0L literal selects the long overload of putExtra, so "value" has the same type as in
        // sendEvent. A plain 0 would be stored as an int, and a long read of that key would not
        // find it.
        gaIntent.putExtra("value", 0L);
        gaIntent.putExtra("camtype", camType);
        gaIntent.putExtra("orientation", orientation);
        gaIntent.putExtra("handPosition", handPosition);
        try {
            context.startService(gaIntent);
        } catch (SecurityException e) {
            Util.debugLog("Could not access GaService");
        }
    }

    /**
     * gpsError is expected to come from getGpsErrorValue, and stringValue becomes the event label.
     */
    public static void sendGpsEvent(final Context context, final Context coreContext, final String stringValue, final int gpsError) {
        if (isStopSendEvent(context, coreContext)) {
            return;
        }
        Intent gaIntent = new Intent(coreContext, GaService.class);
        gaIntent.putExtra("kind", GaService.SEND_EVENT);
        gaIntent.putExtra("category", GaManager.CATEGORY_UI_ACTION);
        gaIntent.putExtra("action", GaManager.ACTION_GPS_ERROR);
        gaIntent.putExtra("label", stringValue);
        gaIntent.putExtra("value", 0L);
        gaIntent.putExtra("gpsError", gpsError);
        try {
            context.startService(gaIntent);
        } catch (SecurityException e) {
            Util.debugLog("Could not access GaService");
        }
    }

    /**
     * The parameter called action is stored as the label. The real action is always
     * ACTION_PERMISSION_DATA, and permissionData is normally the result of getPermissionDataValue.
     */
    public static void sendPermissionEvent(final Context context, final Context coreContext, final String action, final int permissionData) {
        if (isStopSendEvent(context, coreContext)) {
            return;
        }
        Intent gaIntent = new Intent(coreContext, GaService.class);
        gaIntent.putExtra("kind", GaService.SEND_EVENT);
        gaIntent.putExtra("category", GaManager.CATEGORY_UI_ACTION);
        gaIntent.putExtra("action", GaManager.ACTION_PERMISSION_DATA);
        gaIntent.putExtra("label", action);
        gaIntent.putExtra("value", 0L);
        gaIntent.putExtra("permissionData", permissionData);
        try {
            context.startService(gaIntent);
        } catch (SecurityException e) {
            Util.debugLog("Could not access GaService");
        }
    }

    /**
     * Like sendPermissionEvent, the caller's action string becomes the label. The screen-size
     * description travels separately in "invalidScreenSize".
     */
    public static void sendInvalidScreenSizeEvent(final Context context, final Context coreContext, final String action, final String invalidScreenSize) {
        if (isStopSendEvent(context, coreContext)) {
            return;
        }
        Intent gaIntent = new Intent(coreContext, GaService.class);
        gaIntent.putExtra("kind", GaService.SEND_EVENT);
        gaIntent.putExtra("category", GaManager.CATEGORY_UI_ACTION);
        gaIntent.putExtra("action", GaManager.ACTION_INVALID_SCREEN_SIZE);
        gaIntent.putExtra("label", action);
        gaIntent.putExtra("value", 0L);
        gaIntent.putExtra("invalidScreenSize", invalidScreenSize);
        try {
            context.startService(gaIntent);
        } catch (SecurityException e) {
            Util.debugLog("Could not access GaService");
        }
    }

    /**
     * Delegates with INVALID_TEMPERATURE, so timings sent through this overload never carry a
     * "temperature" extra.
     */
    public static void sendTimingEvent(final Context context, final Context coreContext, final String category, final String name,
            final String label, final long value) {
        sendTimingEvent(context, coreContext, category, name, label, value, INVALID_TEMPERATURE);
    }

    public static void sendTimingEvent(final Context context, final Context coreContext, final String category, final String name,
            final String label, final long value, final int temperature) {
        if (isStopSendEvent(context, coreContext)) {
            return;
        }
        Intent gaIntent = new Intent(coreContext, GaService.class);
        // Timing requests use "name" where SEND_EVENT requests use "action". GaService tells the
        // two shapes apart by the kind.
        gaIntent.putExtra("kind", GaService.SEND_TIMING);
        gaIntent.putExtra("category", category);
        gaIntent.putExtra("name", name);
        gaIntent.putExtra("label", label);
        gaIntent.putExtra("value", value);
        // Example: a temperature of 35 adds the extra temperature=35, while -1 leaves it out
        // entirely.
        if (temperature != INVALID_TEMPERATURE) {
            gaIntent.putExtra("temperature", temperature);
        }
        try {
            context.startService(gaIntent);
        } catch (SecurityException e) {
            Util.debugLog("Could not access GaService");
        }
    }

    /**
     * Goes through the same gate as the senders, so when sending is turned off this call does not
     * stop the service either. The boolean result of stopService is ignored.
     */
    public static void stop(final Context context, final Context coreContext) {
        if (isStopSendEvent(context, coreContext)) {
            return;
        }
        Intent gaIntent = new Intent(coreContext, GaService.class);
        try {
            context.stopService(gaIntent);
        } catch (SecurityException e) {
            Util.debugLog("Could not stop GaService");
        }
    }

    /**
     * Joins the two parts with a slash, so ("com.example.app", "Main") gives
     * "com.example.app/Main". String concatenation turns a null part into the text "null".
     */
    public static String getSharedAppName(final String packageName, final String name) {
        return packageName + "/" + name;
    }

    private static boolean isSomcApp(String appPackageName) {
        // A null package name counts as outside "com.velnenor", which stops sending.
        return appPackageName != null ? appPackageName.startsWith("com.velnenor") : false;
    }

    /**
     * Each comparison calls equals on the platform constant, so a null permission just falls
     * through to -1. A name that is not recognised, such as READ_CONTACTS, also returns -1.
     */
    public static int getPermissionDataValue(final String permission) {
        if (android.Manifest.permission.CAMERA.equals(permission)) {
            return PERMISSION_DATA_CAMERA;
        } else if (android.Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            return PERMISSION_DATA_STORAGE;
        } else if (android.Manifest.permission.RECORD_AUDIO.equals(permission)) {
            return PERMISSION_DATA_MICROPHONE;
        }
        return -1;
    }

    // Maps a Google Play services connection result code to the value sent in the event
    public static int getGpsErrorValue(final int error) {
        // -1 is returned for every code not listed, including ConnectionResult.SUCCESS.
        int gpsErrorValue = -1;
        switch (error) {
        // The cases are written in a different order from the numbering. Each one is matched by
        // its ConnectionResult constant, so reordering them would change nothing.
        case ConnectionResult.SERVICE_MISSING:
            gpsErrorValue = GPS_ERROR_SERVICE_MISSING;
            break;
        case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            gpsErrorValue = GPS_ERROR_SERVICE_VERSION_UPDATE_REQUIRED;
            break;
        case ConnectionResult.SERVICE_UPDATING:
            gpsErrorValue = GPS_ERROR_SERVICE_UPDATING;
            break;
        case ConnectionResult.SERVICE_INVALID:
            gpsErrorValue = GPS_ERROR_SERVICE_INVALID;
            break;
        case ConnectionResult.SERVICE_DISABLED:
            gpsErrorValue = GPS_ERROR_SERVICE_DISABLED;
            break;
        default:
            break;
        }
        return gpsErrorValue;
    }

    /**
     * Every public sender, and stop(), returns early through this check. Events go out only when
     * the calling context's package name starts with "com.velnenor" and CTAChecker accepts
     * network use for coreContext. The context must be non-null, because its package name is read
     * unconditionally.
     */
    private static boolean isStopSendEvent(final Context context, final Context coreContext) {
        return !isSomcApp(context.getPackageName()) || !CTAChecker.isAcceptedToUseNetwork(coreContext);
    }
}
