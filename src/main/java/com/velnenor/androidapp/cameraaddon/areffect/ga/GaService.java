/*
 * Runs as a started Android service that takes analytics requests delivered as Intents and
 * forwards them to the GaGtmUtils tag-manager helper on a single background HandlerThread.
 * onStartCommand wraps each non-null Intent in a Message for SendEventHandler. The handler reads
 * the integer KIND extra and dispatches to one of four senders: events, timing hits, app views or
 * the installed-theme count. Before a hit is pushed, the sender builds a map of custom dimensions,
 * chosen by the action and category strings, and pushes that map to the data layer. onCreate must
 * run first, because it creates the thread and handler and sets up the helper that later commands
 * rely on.
 */
package com.velnenor.androidapp.cameraaddon.areffect.ga;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.velnenor.androidapp.cameraaddon.areffect.R;
import com.velnenor.androidapp.cameraaddon.areffect.Util;
import com.velnenor.gagtmhelper.GaGtmExceptionParser;
import com.velnenor.gagtmhelper.GaGtmUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The GA service to be used by the GaManager to be able to send stuff to GA services
 * in a background thread.
 */
public class GaService extends Service {
    /**
     * Intent extra keys and KIND codes shared with the sending side. DEFAULT_VALUE (-1) is the
     * fallback read back for any missing int extra, so a missing extra cannot be told apart from a
     * real -1.
     */
    final static String ACTION = "action";
    final static String ACTION_PALETTE_COLOR = "actionPaletteColor";
    final static String CAM_TYPE = "camtype";
    final static String CATEGORY = "category";
    final static int DEFAULT_VALUE = -1;
    final static String FACEOBJECTNAME = "faceObjectName";
    final static String GPS_ERROR = "gpsError";
    final static String HANDOBJECTNAME = "handObjectName";
    final static String HAND_POSITION = "handPosition";
    final static String INVALID_SCREEN_SIZE = "invalidScreenSize";
    final static String KIND = "kind";
    final static String LABEL  = "label";
    final static String LAUNCHED_FROM_PACKAGE = "launched_from_pachage";
    final static String MASK_OBJECT = "maskObject";
    final static String NAME = "name";
    final static String NUM_ADDED_MASK = "numAddedMask";
    final static String NUM_FACE = "numFace";
    final static String ORIENTATION = "orientation";
    final static String PERMISSION_DATA = "permissionData";
    final static String RECOG = "recog";
    /**
     * KIND codes matched in handleMessage. Any other value, including the -1 default when KIND is
     * absent, falls into the default branch and is only logged.
     */
    final static int SEND_APP_VIEW_EVENT = 2;
    final static int SEND_EVENT = 1;
    final static int SEND_TIMING = 3;
    final static int SET_THEME_NUMBER = 0;
    final static String SHARE_PACKAGENAME = "share_packageName";
    final static String SMILE_SCORE = "smileScore";
    final static String TEMPERATURE = "temperature";
    final static String THEME_NUMBER = "themenumber";
    final static String VALUE = "value";

    /**
     * Data-layer keys for custom dimensions. Each key is put only by sendEvent, sendTimingEvent or
     * setThemeNumber, and only for the actions tested there.
     */
    private static final String DIMENSION_ACTION_PALETTE_COLOR = "gagtm-actionPaletteColor";
    private static final String DIMENSION_CAMERA_TYPE = "gagtm-cameraType";
    private static final String DIMENSION_DEVICE_ORIENTATION = "gagtm-deviceOrientation";
    private static final String DIMENSION_FACE_OBJECT = "gagtm-faceObject";
    private static final String DIMENSION_GPS_ERROR = "gagtm-gpsError";
    private static final String DIMENSION_HAND_OBJECT = "gagtm-handRecognitionObject";
    private static final String DIMENSION_HAND_POSITION = "gagtm-handRecognitionPosition";
    private static final String DIMENSION_INVALID_SCREEN_SIZE = "gagtm-invalidScreenSize";
    private static final String DIMENSION_MASK_OBJECT = "gagtm-maskObject";
    private static final String DIMENSION_NUM_OF_ADDED_MASK = "gagtm-numberOfAddedMasks";
    private static final String DIMENSION_NUM_OF_FACE = "gagtm-numberOfFaceRecognized";
    private static final String DIMENSION_NUM_OF_INSTALLED_THEME = "gagtm-numberOfDownloadedThemes";
    private static final String DIMENSION_PERMISSION_DATA = "gagtm-permissionData";
    private static final String DIMENSION_SECONDS_OF_RECOGNITION = "gagtm-timeUntilSurfaceRecognized";
    private static final String DIMENSION_SHARED_APP = "gagtm-sharedApplication";
    private static final String DIMENSION_SMILE_SCORE = "gagtm-smileScore";
    private static final String DIMENSION_TEMPERATURE = "gagtm-temperature";

    /**
     * Passed to GaGtmUtils.init in onCreate together with the bundled default container resource.
     */
    private static final String GTM_CONTAINER_ID = "GTM-P24HMB";

    /**
     * Base list of actions that get the camera-type dimension. Arrays.asList gives a fixed-size
     * list, and this list is copied into both merged lists below.
     */
    private static final List<String> ACTIONS_NO_GROUP_CONTAIN_CAMERA_TYPE_DIMENSION = Arrays
            .asList("take_picture", "take_video",
                    "select_theme", "activity_done",
                    "select_reset", "select_share",
                    "select_edit", "select_delete",
                    "select_getmore", "select_theme_sonyselect",
                    "select_shared_app", "select_mode_selector",
                    "select_thumbnail", "select_tutorial",
                    "switch_camera", "select_action",
                    "stop_after_three_min",
                    "hand_recognition_position");

    private static final List<String> ACTIONS_CONTAIN_CAMERA_TYPE_DIMENSION;
    static {
        List<String> actions = new ArrayList<String>();
        actions.addAll(ACTIONS_NO_GROUP_CONTAIN_CAMERA_TYPE_DIMENSION);
        actions.addAll(GaManager.ACTIONS_3D_OBJECT);
        ACTIONS_CONTAIN_CAMERA_TYPE_DIMENSION = Collections.unmodifiableList(actions);
    }

    /**
     * Superset of the camera-type list that adds the post-process 3D and face object actions and
     * action_pan. Those added actions carry orientation but not camera type.
     */
    private static final List<String> ACTIONS_CONTAIN_DEVICE_ORIENTATION_DIMENSION;
    static {
        List<String> actions = new ArrayList<String>();
        actions.addAll(ACTIONS_NO_GROUP_CONTAIN_CAMERA_TYPE_DIMENSION);
        actions.addAll(GaManager.ACTIONS_3D_OBJECT);
        actions.addAll(GaManager.ACTIONS_POSTPROCESS_3D_OBJECT);
        actions.addAll(GaManager.ACTIONS_POSTPROCESS_FACE_OBJECT);
        actions.add("action_pan");
        ACTIONS_CONTAIN_DEVICE_ORIENTATION_DIMENSION = Collections.unmodifiableList(actions);
    }

    /**
     * Looper of the background thread, kept so onDestroy can stop it.
     */
    private Looper mThreadLooper;
    private SendEventHandler mSendEventHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();
        // There is one HandlerThread per service instance, so hits are sent one at a time, off the
        // main thread, in the order their Intents arrived.
        HandlerThread thread = new HandlerThread("GaServiceThread");
        thread.start();
        mThreadLooper = thread.getLooper();
        // getLooper waits until the started thread has prepared its Looper and returns null only
        // if the thread is not alive. Throwing here keeps the service from running with no
        // handler.
        if (mThreadLooper == null) {
            throw new IllegalStateException("thread doesn't have Looper.");
        }
        mSendEventHandler = new SendEventHandler(mThreadLooper);
        // Helper setup finishes before any message can be handled, because onStartCommand, which
        // feeds the handler, is only called after onCreate returns.
        GaGtmUtils.getInstance().init(context,
                GTM_CONTAINER_ID, R.raw.gtm_default_container, 1);
        GaGtmExceptionParser.enableExceptionParsing(context);
        GoogleAnalytics.getInstance(context).newTracker(R.xml.application_tracker);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mThreadLooper != null) {
            // quitSafely lets messages that are already due be handled before the loop ends, so
            // hits queued just before shutdown still go out.
            mThreadLooper.quitSafely();
            mThreadLooper = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The Intent may be null, and then there is nothing to send.
        if (intent != null) {
            Message msg = mSendEventHandler.obtainMessage();
            msg.obj = intent;
            mSendEventHandler.sendMessage(msg);
        }
        // With START_NOT_STICKY, a killed process is not restarted to redeliver Intents, so hits
        // not yet handled are lost.
        return START_NOT_STICKY;
    }

    /* Handle events from the GaManager. */
    private final class SendEventHandler extends Handler {
        SendEventHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            // Only Intents posted by onStartCommand are handled; any other object is ignored.
            if (msg.obj == null || !(msg.obj instanceof Intent)) {
                return;
            }
            Intent intent = (Intent) msg.obj;
            final int kind = intent.getIntExtra(GaService.KIND, DEFAULT_VALUE);
            switch (kind) {
                case SEND_EVENT:
                    // All four extras must be present or the event is dropped without a log. The
                    // other extras are optional: they default to -1 or null and are passed on to
                    // sendEvent as they are.
                    if (intent.hasExtra(CATEGORY)
                            && intent.hasExtra(ACTION)
                            && intent.hasExtra(LABEL)
                            && intent.hasExtra(VALUE)) {

                        String category = intent.getStringExtra(CATEGORY);
                        String action = intent.getStringExtra(ACTION);
                        String label = intent.getStringExtra(LABEL);
                        long value = intent.getLongExtra(VALUE, -1);

                        int numFace = intent.getIntExtra(NUM_FACE, DEFAULT_VALUE);
                        long recog = intent.getLongExtra(RECOG, -1);
                        int camType = intent.getIntExtra(CAM_TYPE, DEFAULT_VALUE);

                        String packageName = intent.getStringExtra(SHARE_PACKAGENAME);
                        int orientation = intent.getIntExtra(ORIENTATION, DEFAULT_VALUE);

                        String faceObjectName = intent.getStringExtra(FACEOBJECTNAME);
                        String smileScore = intent.getStringExtra(SMILE_SCORE);

                        String actionPaletteColor = intent.getStringExtra(ACTION_PALETTE_COLOR);

                        String maskObjectName = intent.getStringExtra(MASK_OBJECT);
                        int numMask = intent.getIntExtra(NUM_ADDED_MASK, DEFAULT_VALUE);

                        String handObjectName = intent.getStringExtra(HANDOBJECTNAME);
                        int handPosition = intent.getIntExtra(HAND_POSITION, DEFAULT_VALUE);
                        int gpsError = intent.getIntExtra(GPS_ERROR, DEFAULT_VALUE);
                        int permission = intent.getIntExtra(PERMISSION_DATA, DEFAULT_VALUE);
                        String screenInfo = intent.getStringExtra(INVALID_SCREEN_SIZE);

                        sendEvent(category, action, label, value, numFace, recog, camType,
                                packageName, orientation, faceObjectName, smileScore,
                                actionPaletteColor, maskObjectName, numMask, handObjectName,
                                handPosition, gpsError, permission, screenInfo);
                    }
                    break;
                case SEND_TIMING:
                    // A timing hit needs CATEGORY, VALUE, NAME and LABEL. TEMPERATURE is optional
                    // and reads as -1 when absent, which makes sendTimingEvent skip the
                    // temperature dimension.
                    if (intent.hasExtra(CATEGORY)
                            && intent.hasExtra(VALUE)
                            && intent.hasExtra(NAME)
                            && intent.hasExtra(LABEL)) {

                        String category = intent.getStringExtra(CATEGORY);
                        long value = intent.getLongExtra(VALUE, -1);
                        String name = intent.getStringExtra(NAME);
                        String label = intent.getStringExtra(LABEL);
                        int temperature = intent.getIntExtra(TEMPERATURE, DEFAULT_VALUE);

                        sendTimingEvent(category, value, name, label, temperature);
                    }
                    break;
                case SEND_APP_VIEW_EVENT:
                    // Requires the package extra; sendAppViewEvent then also drops an empty name.
                    if (intent.hasExtra(LAUNCHED_FROM_PACKAGE)) {
                        String pkgName = intent.getStringExtra(LAUNCHED_FROM_PACKAGE);
                        sendAppViewEvent(pkgName);
                    }
                    break;
                case SET_THEME_NUMBER:
                    if (intent.hasExtra(THEME_NUMBER)) {
                        int themeNumber = intent.getIntExtra(THEME_NUMBER, DEFAULT_VALUE);
                        setThemeNumber(themeNumber);
                    }
                    break;
                default:
                    // An unknown kind is logged and dropped, with no reply to the sender.
                    Util.debugLog("Unknown event received. kind = " + kind);
                    break;
            }
        }

    }

    /**
     * Stores the theme count as a string dimension, so 3 becomes "3".
     */
    private void setThemeNumber(int themeNumber) {
        Map<String, Object> customDimension = new HashMap<>();
        customDimension.put(DIMENSION_NUM_OF_INSTALLED_THEME, "" + themeNumber);
        GaGtmUtils.getInstance().pushToDataLayer(customDimension);
    }

    private void sendAppViewEvent(String pkgName) {
        // TextUtils.isEmpty treats both null and "" as empty, so neither produces an app view.
        if (!TextUtils.isEmpty(pkgName)) {
            GaGtmUtils.getInstance().pushAppView(pkgName);
        }
    }

    /**
     * Each dimension is added only for the actions that report it. For example, a take_picture hit
     * gets face count, recognition seconds, smile score, the three object names, camera type and
     * orientation, while a gps_error hit gets only the GPS error code.
     */
    private void sendEvent(String category, String action, String label, long value, int numFace,
            long recog, int camType, String packageName, int orientation, String faceObjectName,
            String smileScore, String actionPaletteColor, String maskObjectName,
            int numMask, String handObjectName, int handPosition, int gpsError, int permission,
            String screenInfo) {
        Map<String, Object> customDimension = new HashMap<>();

        // Dimension about recognition objects
        if ("take_picture".equals(action)
                || "take_video".equals(action)
                || "activity_done".equals(action)) {

            // Absent extras are still put here, so a missing face count is stored as "-1".
            customDimension.put(DIMENSION_NUM_OF_FACE, "" + numFace);
            customDimension.put(DIMENSION_SECONDS_OF_RECOGNITION, "" + recog);
        }
        if ("take_picture".equals(action)
                || "take_video".equals(action)) {

            // String dimensions in this method are put even when their extra was absent, so the
            // map value is null.
            customDimension.put(DIMENSION_SMILE_SCORE, smileScore);
        }
        if ("take_picture".equals(action)
                || "take_video".equals(action)
                || "select_share".equals(action)) {

            customDimension.put(DIMENSION_FACE_OBJECT, faceObjectName);
            customDimension.put(DIMENSION_MASK_OBJECT, maskObjectName);
            customDimension.put(DIMENSION_HAND_OBJECT, handObjectName);
        }
        if ("select_action".equals(action)) {
            customDimension.put(DIMENSION_ACTION_PALETTE_COLOR, actionPaletteColor);
        }
        // Only the shared-app dimension checks for null before it is put.
        if (packageName != null && "select_shared_app".equals(action)) {
            customDimension.put(DIMENSION_SHARED_APP, packageName);
        }
        // Both the category and one of the two register actions must match. Unlike the other
        // counts, numMask is put as an Integer, not as a string.
        if ("ui_mask".equals(category)
                && ("register_photo".equals(action)
                || "register_camera".equals(action))) {

            customDimension.put(DIMENSION_NUM_OF_ADDED_MASK, numMask);
        }

        // Dimension about camera type and screen orientation
        final String camTypeName = (camType == Camera.CameraInfo.CAMERA_FACING_BACK) ? "rear" : "front";

        // camTypeName is "rear" only for CAMERA_FACING_BACK. Any other value, including -1 from a
        // missing camtype, reads as "front".
        if (ACTIONS_CONTAIN_CAMERA_TYPE_DIMENSION.contains(action)) {
            customDimension.put(DIMENSION_CAMERA_TYPE, camTypeName);
        }
        if ("hand_recognition_position".equals(action)) {
            // The hand position, GPS error and permission values below are put as Integers, and
            // each one only for its single matching action.
            customDimension.put(DIMENSION_HAND_POSITION, handPosition);
        }
        if ("gps_error".equals(action)) {
            customDimension.put(DIMENSION_GPS_ERROR, gpsError);
        }
        if ("permission_data".equals(action)) {
            customDimension.put(DIMENSION_PERMISSION_DATA, permission);
        }
        if ("invalid_screen_size".equals(action)) {
            customDimension.put(DIMENSION_INVALID_SCREEN_SIZE, screenInfo);
        }
        // Only ORIENTATION_LANDSCAPE gives "landscape". A missing orientation (-1) or any other
        // value gives "portrait".
        if (ACTIONS_CONTAIN_DEVICE_ORIENTATION_DIMENSION.contains(action)) {
            String oriName = (orientation == Configuration.ORIENTATION_LANDSCAPE) ?
                    "landscape" : "portrait";
            customDimension.put(DIMENSION_DEVICE_ORIENTATION, oriName);
        }

        // Dimensions are pushed before the event, so they are already in the data layer when
        // pushEvent runs. The map is pushed even when no action matched and it is empty.
        GaGtmUtils.getInstance().pushToDataLayer(customDimension);
        // Send the hit
        GaGtmUtils.getInstance().pushEvent(category, action, label, value);
    }

    /**
     * recog carries the timing value taken from the VALUE extra in handleMessage.
     */
    private void sendTimingEvent(String category, long recog, String name, String label,
            int temperature) {

        // -1 means no temperature was sent. Any other value is divided by 10.0f, so 365 is stored
        // as "36.5".
        if (temperature != GaService.DEFAULT_VALUE) {
            Map<String, Object> customDimension = new HashMap<>();
            customDimension.put(DIMENSION_TEMPERATURE, String.valueOf(temperature / 10.0f));
            GaGtmUtils.getInstance().pushToDataLayer(customDimension);
        }

        // Send the hit
        GaGtmUtils.getInstance().pushTiming(category, recog, name, label);
    }
}
