/*
 * Static helpers shared by the AR effect UI: they size views for wide screens and the navigation
 * bar, check storage and name output files, keep persisted state, count UI locks, run an auto-exit
 * timer, hold audio focus, pass recognition events on to MainUi and track hand-detection guide
 * counts. Most helpers find the current Activity through getActivity, which tries MainUi first and
 * then the StandardUiApi from AREffectUiFragment, and they return quietly when neither is present.
 * State is shared through static fields: a cached screen size, the UI lock counter, the exit
 * timer, the audio-focus flag, the face count and the first-recognition flag. Whether the host is
 * the core app, as decided by isCoreApp, selects between content-provider and
 * default-SharedPreferences storage and changes several layout and key choices.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.velnenor.androidapp.cameraaddon.areffect.cta.CTAChecker;
import com.velnenor.androidapp.cameraaddon.areffect.ga.GaManager;
import com.velnenor.areffect.ArEffectClient;
import com.velnenor.areffect.StandardApi;
import com.velnenor.areffect.StandardUiApi;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * A Common class for all application.
 */
public class Util {
    // Turn on to collect logs
    public static final boolean DEBUGGING = false;

    /**
     * A common log tag.
     */
    public static final String TAG = "AR_effect";

    /**
     * 3 * 60 * 1000 = 180000 ms; every extendTimer call restarts this countdown, so the activity
     * finishes only after three minutes with no further call.
     */
    private static final int EXIT_TIMER_DELAY = 3 * 60 * 1000;

    /**
     * Event codes that recognized() matches against the int it receives; any other value is
     * ignored by the dispatch.
     */
    private static final int RECOGNIZED_EVENT_SURFACE = 0;
    private static final int RECOGNIZED_EVENT_FACE = 1;
    private static final int RECOGNIZED_EVENT_LOST_SURFACE = 2;
    private static final int RECOGNIZED_EVENT_RESET = 3;

    /**
     * Lock for sTimer, so extendTimer and stopTimer running on different threads cannot both
     * replace the timer and leave one still scheduled.
     */
    private static final Object sTimerMutex = new Object();

    /**
     * Handed out by getGLMutex so callers can synchronize on one shared object; Util itself never
     * locks it.
     */
    private static final Object sGLMutex = new Object();

    // Screen size
    private static int sScreenSizeX = -1;
    /**
     * -1 marks "not measured yet"; getScreenSize fills both fields once, always storing the longer
     * side in X.
     */
    private static int sScreenSizeY = -1;

    /**
     * Lock counter where any value above 0 means locked; checkAndLockUI raises it to 8 and
     * unlockUI lowers it by one, so a fresh lock needs eight unlock calls to clear.
     */
    private static int sUiLocked;
    /**
     * Pending auto-exit timer, or null when none is scheduled; read and written only under
     * sTimerMutex.
     */
    private static Timer sTimer;

    /**
     * True while audio focus obtained by muteSound is held; it stops muteSound from requesting
     * focus a second time.
     */
    private static boolean sAudioFocusGranted;

    /**
     * Face count from the last RECOGNIZED_EVENT_FACE; reset to 0 by clearFaceNum.
     */
    private static int sFaceNum;

    /**
     * Set by resetRecognitionTimer and cleared in recognized() once a surface or face is seen
     * while a resumed MainUi shows a theme other than "Default".
     */
    private static boolean sFirstRecognize;

    /**
     * Written by setAvailableHandAreaDetection and only read back by isAvailableHandAreaDetection.
     */
    private static boolean sIsAvailableHandAreaDetection;

    /**
     * 60 * 1024 * 1024 = 62,914,560 bytes; the external-storage and /data checks both report full
     * below this amount.
     */
    private static final long MIN_FREESPACE_OF_SD = 60 * 1024 * 1024;

    /**
     * Both pictures and movies go to the same subfolder of the public DCIM directory; GIFs get
     * their own subfolder.
     */
    private static final String PICT_PATH = "/XPERIA/AR_EFFECT";
    private static final String MOV_PATH = "/XPERIA/AR_EFFECT";
    private static final String GIF_PATH = "/XPERIA/3D_STICKER";

    /**
     * Prefixes that genFileName puts before the timestamp.
     */
    private static final String FILE_NAME_PREFIX = "AR_EFFECT_";
    private static final String FILE_NAME_PREFIX_FOR_3D_STICKER = "3D_STICKER_";

    /**
     * Compared against a long-side / short-side ratio: a 2:1 display or wider counts as wide.
     */
    private static final int WIDE_DISPLAY_ASPECT_RATIO = 2;

    private static final String HAND_DETECT_SHARED_PREFERENCES_NAME = "hand_detect_preferences";
    /**
     * The guide text is scheduled only while the stored count is below 5, and
     * incrementHandDetectionCount stops counting at 5.
     */
    private static final int MAX_HAND_DETECTION_COUNT_FOR_GUIDE = 5;
    private static final String HAND_DETECTION_COUNT = "hand_detection_count";
    private static final String IS_SHOW_UNSUPPORTED_HAND_DETECTION_DIALOG = "is_show_unsupported_hand_detection_dialog";

    static final String NEW_FW_SIGNATURE = "!!NFW!!";

    /**
     * A common method called to initialize application on both framework types.
     */
    public static void setUp() {
        // Reset UI lock
        sUiLocked = 0;

        // Reset audio focus state
        sAudioFocusGranted = false;
    }

    /**
     * Set padding size to avoid navigation bar.
     * @param view target view
     */
    public static void setPaddingForNavigationBar(View view) {
        // Stays 0 when the conditions below fail, so the call also clears any earlier right
        // padding.
        int padding = 0;
        Activity act = getActivity();
        // With no activity or display the point stays (-1, -1); -1 / -1 is 1, so the aspect test
        // below treats the screen as narrower than 2:1.
        Point point = new Point(-1, -1);
        // Stays 0 when no activity or no application info is found.
        float maxAspectRatio = 0;

        if (act != null) {
            Display display = act.getWindowManager().getDefaultDisplay();
            if (display != null) {
                display.getRealSize(point);
            }
            ApplicationInfo info = null;
            try {
                // GET_META_DATA is needed, otherwise info.metaData is not filled in.
                info = act.getPackageManager().getApplicationInfo(act.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "", e);
            }
            if (info != null) {
                Float maxAspect = null;
                if (info.metaData != null) {
                    // Bundle.getFloat gives 0 for a missing key, so an undeclared max aspect ends
                    // up as 0 here.
                    maxAspect = info.metaData.getFloat("android.max_aspect");
                }
                maxAspectRatio = (maxAspect != null) ? maxAspect : 0;
            }
        }

        // Phones only; padding applies in the core app, when the display is below 2:1 in integer
        // division (1920 / 1080 = 1 passes, 2160 / 1080 = 2 does not), or when the app declares a
        // max aspect of at least 2.
        if (!isTablet()
                && (isCoreApp() || point.x / point.y < WIDE_DISPLAY_ASPECT_RATIO || maxAspectRatio >= WIDE_DISPLAY_ASPECT_RATIO)) {
            final Context context = view.getContext();

            // From Android N the bar width is always used; on older releases it is skipped while
            // touch exploration is on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                padding = getNavigationBarSize(context);
            } else if (!isActiveTalkback(context)) {
                padding = getNavigationBarSize(context);
            }
        }

        // Only the right edge is padded; left, top and bottom are always set to 0.
        view.setPadding(0, 0, padding, 0);
        view.requestLayout();
    }

    /**
     * get navigation bar size for supporting both status and navigation bar.
     * @param context
     * @return navigationBarSize
     */
    public static int getNavigationBarSize(Context context) {
        final Resources resources = context.getResources();
        // getIdentifier returns 0 when the platform has no dimen by that name, which selects the
        // app's own navigation_bar_size fallback.
        int resourceId = resources.getIdentifier("navigation_bar_width", "dimen", "android");
        int navigationBarSize ;
        if (resourceId > 0) {
            navigationBarSize = resources.getDimensionPixelSize(resourceId);
        } else {
            navigationBarSize = resources.getDimensionPixelSize(R.dimen.navigation_bar_size);
        }
        return navigationBarSize;
    }

    /**
     * Get screen size with supporting both status and navigation bar.
     * @param context the Context
     * @return window size
     */
    public static Point getScreenSize(Context context) {
        // After the first measurement the cache is returned and the context is ignored; if the
        // context is null before that, the result is (-1, -1).
        if (sScreenSizeX == -1) {
            if (context != null) {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (wm == null) {
                    // Null is returned only when the WindowManager service is unavailable, so
                    // callers must handle a null Point.
                    return null;
                }
                Display display = wm.getDefaultDisplay();
                Point point = new Point();
                // getRealSize includes the system bar areas, so this is the full panel size.
                display.getRealSize(point);
                // Stored in landscape order: a portrait 1080x2160 reading is cached as 2160x1080.
                if (point.x > point.y) {
                    Util.sScreenSizeX = point.x;
                    Util.sScreenSizeY = point.y;
                } else {
                    Util.sScreenSizeX = point.y;
                    Util.sScreenSizeY = point.x;
                }
            }
        }
        // A new Point on every call, so callers may change it without touching the cache.
        return new Point(sScreenSizeX, sScreenSizeY);
    }

    /**
     * Get screen size with supporting both status and navigation bar.
     * @return window size
     */
    public static Point getScreenSize() {
        Activity activity = Util.getActivity();
        if (activity != null) {
            return getScreenSize(activity.getApplicationContext());
        }
        // Without an activity, this returns whatever is cached, which may still be (-1, -1).
        return new Point(sScreenSizeX, sScreenSizeY);
    }

    /**
     * Check whether UI is locked, then lock it.
     * @return True if UI was locked, False if not
     */
    static boolean checkAndLockUI() {
        // Returns whether the UI was already locked before this call. From 0 it sets 8 and returns
        // false; from 3 it sets 8 and returns true; from 9 it leaves 9 unchanged.
        int previous = sUiLocked;
        if (previous < 8) {
            sUiLocked = 8;
        }
        return previous > 0;
    }

    /**
     * Overwrites the counter with the given value instead of raising it, so a pending count is
     * discarded.
     */
    static void checkAndLockUI(int count) {
        sUiLocked = count;
    }

    /**
     * Unlock UI.
     */
    public static void unlockUI() {
        // The counter never drops below 0, so extra unlock calls have no effect.
        if (sUiLocked > 0) {
            --sUiLocked;
        }
    }

    public static boolean isUiLocked() {
        Util.debugLog("locked : " + sUiLocked);
        return sUiLocked > 0;
    }

    public static void showProgress() {
        // Posted to the main looper so this may be called from any thread; MainUi is looked up
        // when the post runs, not when it is queued.
        new Handler(Looper.getMainLooper()).post(() -> {
            MainUi mainUi = MainUi.getSelf();
            if (mainUi != null) {
                mainUi.showWaveProgress();
            }
        });
        return;
    }

    public static void closeProgress() {
        new Handler(Looper.getMainLooper()).post(() -> {
            MainUi mainUi = MainUi.getSelf();
            if (mainUi != null) {
                mainUi.closeWaveProgress();
            }
        });
    }

    /**
     * Returns false only when storage is mounted read-write. Any other state shows a dialog in the
     * mode selector container and returns true, and so does having no activity, though then no
     * dialog is shown.
     */
    static boolean checkHealthOfExternalStorage() {
        Activity activity = getActivity();
        if (activity == null) {
            return true;
        }
        final ViewGroup container = (ViewGroup)activity.findViewById(R.id.modeselector_container);
        String isExternalStorageAvailable = Environment.getExternalStorageState();
        if (isExternalStorageAvailable.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
                return false;
        } else if (isExternalStorageAvailable.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            ArEffectDialog.showNormal(container, R.string.error_memory_title,
                    R.string.error_memory_protected_text);
        }else if (isExternalStorageAvailable.equalsIgnoreCase(Environment.MEDIA_REMOVED)) {
            ArEffectDialog.showNormal(container, R.string.error_memory_title,
                    R.string.error_memory_not_found_text);
        } else if (isExternalStorageAvailable.equalsIgnoreCase(Environment.MEDIA_SHARED)) {
            ArEffectDialog.showNormal(container, R.string.error_memory_title,
                    R.string.error_memory_unavailable_text);
        } else if (isExternalStorageAvailable.equalsIgnoreCase(Environment.MEDIA_BAD_REMOVAL)) {
            ArEffectDialog.showNormal(container, R.string.error_memory_title,
                    R.string.error_memory_unavailable_text);
        } else if (isExternalStorageAvailable.equalsIgnoreCase(Environment.MEDIA_CHECKING)) {
            ArEffectDialog.showNormal(container, R.string.error_memory_title,
                    R.string.error_memory_unavailable_text);
        } else if (isExternalStorageAvailable.equalsIgnoreCase(Environment.MEDIA_NOFS)) {
            ArEffectDialog.showNormal(container, R.string.error_memory_title,
                    R.string.error_memory_not_formatted_text);
        } else if (isExternalStorageAvailable.equalsIgnoreCase(Environment.MEDIA_UNMOUNTABLE)) {
            ArEffectDialog.showNormal(container, R.string.error_memory_title,
                    R.string.error_memory_unavailable_text);
        } else if (isExternalStorageAvailable.equalsIgnoreCase(Environment.MEDIA_UNMOUNTED)) {
            ArEffectDialog.showNormal(container, R.string.error_memory_title,
                    R.string.error_memory_unavailable_text);
        } else {
            // For a state not listed above, the title string is also used as the dialog body.
            ArEffectDialog.showNormal(container, R.string.error_memory_title,
                    R.string.error_memory_title);
        }
        return true;
    }

    /**
     * True when the device policy service is missing, or when any admin has disabled the camera (a
     * null admin checks all admins).
     */
    static boolean isCameraDisabled(Activity activity) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) activity
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        return devicePolicyManager == null || devicePolicyManager.getCameraDisabled(null);
    }

    public static boolean isExternalStorageFull() {
        long free = getFreeSpaceOfExternalStorage();
        return (free < MIN_FREESPACE_OF_SD);
    }

    public static boolean isDataPartitionFull() {
        long free = getFreeSpace("/data");
        return (free < MIN_FREESPACE_OF_SD);
    }

    static long getFreeSpaceOfExternalStorage() {
        String sdcard = Environment.getExternalStorageDirectory().getPath();
        return getFreeSpace(sdcard);
    }

    private static long getFreeSpace(String path) {
        StatFs stat = new StatFs(path);
        // Block size times available blocks gives free bytes; the long variants keep large volumes
        // from overflowing.
        return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
    }

    /**
     * Does nothing without a core context. Outside the core app the value goes through
     * StateProvider; inside it, the value goes to default SharedPreferences.
     */
    static void setState(String key, int val) {
        Context context = getCoreContext();
        if (context == null) {
            return;
        }
        if (!isCoreApp()) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            // The ContentValues is empty: the key goes in as the selection, and the value as text
            // together with the type name "Integer" in the selection arguments, so the provider
            // must read both from there.
            resolver.update(StateProvider.CONTENT_URI, values, key, new String[] { val + "", "Integer" });
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(key, val);
            editor.apply();
        }
    }

    /**
     * Returns 0 when there is no core context or the query yields no cursor; the key is sent as
     * the projection and "Integer" as the selection argument.
     */
    static int getState(String key) {
        Context context = getCoreContext();
        if (context == null) {
            return 0;
        }

        if (!isCoreApp()) {
            ContentResolver resolver = context.getContentResolver();
            try (Cursor cursor = resolver.query(StateProvider.CONTENT_URI, new String[] { key }, null,
                    new String[] { "Integer" }, null)) {
                if (cursor == null) {
                    return 0;
                } else {
                    cursor.moveToFirst();
                    // Reads column 0 of the first row; try-with-resources closes the cursor on
                    // every path.
                    return cursor.getInt(0);
                }
            }
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // The default of 0 matches what the provider path returns when it has nothing.
            return pref.getInt(key, 0);
        }
    }

    public static String getGifPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + GIF_PATH;
    }

    @SuppressLint("DefaultLocale")
    public static String genGifFileName() {
        return genFileName(Util.getGifPath(), FILE_NAME_PREFIX_FOR_3D_STICKER, "gif");
    }

    static String getPictPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + PICT_PATH;
    }

    @SuppressLint("DefaultLocale")
    static String genPictFileName() {
        return genFileName(getPictPath(), FILE_NAME_PREFIX, "jpg");
    }

    /**
     * Builds prefix + timestamp (yyyyMMddHHmmss) + "." + suffix and adds _2, _3 and so on while a
     * file of that name exists, e.g. AR_EFFECT_<stamp>.jpg, then AR_EFFECT_<stamp>_2.jpg.
     */
    private static String genFileName(final String dirPath, final String prefix, final String suffix) {
        // Locale.ENGLISH keeps ASCII digits in the timestamp whatever the user's locale is.
        String prefixName = prefix + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date());
        String fileNameFormat = "%s." + suffix;
        String fileName = String.format(fileNameFormat, prefixName);
        String filePath = dirPath + File.separator + fileName;
        File imgFile = new File(filePath);
        int cnt = 1;

        while (imgFile.exists()) {
            // The pre-increment makes the first retry _2, never _1.
            fileNameFormat = "%s_" + ++cnt + "." + suffix;
            fileName = String.format(fileNameFormat, prefixName);
            filePath = dirPath + File.separator + fileName;
            imgFile = new File(filePath);
        }

        // Returns only the file name; callers join it with the directory from the matching
        // get*Path method.
        return fileName;
    }

    static void sendAppViewGa() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Finds the launching package from the activity and passes it to the overload, which drops
        // empty values.
        String launchFrom = HiddenAPIWrapper.getLaunchedFromPackage(activity);
        Util.sendAppViewGa(launchFrom);
    }

    static void sendAppViewGa(String launchFrom) {
        // No event is sent without an activity or when the launching package is empty.
        if (getActivity() == null || TextUtils.isEmpty(launchFrom)) {
            return;
        }
        GaManager.sendAppViewEvent(getActivity(), getCoreContext(), launchFrom);
    }

    /**
     * Sends the gps_error event for a value from GaManager.getGpsErrorValue; its text form is the
     * label.
     */
    public static void sendGpsErrorEventGa(int value) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        GaManager.sendGpsEvent(activity, getCoreContext(), String.valueOf(value), value);
    }

    /**
     * Cancels any running timer and schedules a new one, so repeated calls keep pushing the exit
     * back. Timer(true) makes a daemon thread, so the timer does not keep the process alive.
     */
    static void extendTimer() {
        synchronized (sTimerMutex) {
            if (sTimer != null) {
                sTimer.cancel();
            }
            sTimer = new Timer(true);
            sTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    // From Android P the activity sets result code 2 before it finishes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        activity.setResult(2);
                    }
                    activity.finish();
                }
            }, EXIT_TIMER_DELAY);
        }
    }

    static void stopTimer() {
        synchronized (sTimerMutex) {
            if (sTimer != null) {
                sTimer.cancel();
            }
            // Clearing the reference lets the next extendTimer start fresh with nothing to cancel.
            sTimer = null;
        }
    }

    static void scanFile(String path, MediaScannerConnection.OnScanCompletedListener listener) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // A null MIME type list makes the scanner go by the file extension; the listener gets the
        // result.
        MediaScannerConnection.scanFile(activity.getApplicationContext(), new String[] { path }, null, listener);
    }

    static boolean isTablet() {
        Context context = getCoreContext();
        // False when no core context is available.
        return context != null &&  context.getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * Unlike the no-argument form, this needs a non-null context.
     */
    static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.is_tablet);
    }

    static Object getGLMutex() {
        return sGLMutex;
    }

    /**
     * True unless the package has FLAG_SYSTEM set. A failed package lookup is logged and still
     * returns true, while a missing context or PackageManager returns false.
     */
    static boolean isThisFromMarket() {
        Context context = getCoreContext();
        if (context == null) {
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                return false;
            }
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            debugLog("isSystemApp() Error: ");
            Log.e(TAG, "", e);
        }
        return true;
    }

    static String getMoviePath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + MOV_PATH;
    }

    @SuppressLint("DefaultLocale")
    static String genMovieFileName() {
        return genFileName(getMoviePath(), FILE_NAME_PREFIX, "mp4");
    }

    /**
     * Prefers the activity held by MainUi and falls back to the API's activity; null when neither
     * exists.
     */
    public static Activity getActivity() {
        Activity activity = MainUi.getActivity();
        if (activity == null) {
            StandardUiApi api = AREffectUiFragment.getApi();
            if (api == null) {
                return null;
            }
            activity = api.getActivity();
        }
        return activity;
    }

    /**
     * The core context comes only from the API, never from MainUi.
     */
    public static Context getCoreContext() {
        StandardUiApi api = AREffectUiFragment.getApi();
        if (api == null) {
            return null;
        }
        return api.getCoreContext();
    }

    public static boolean isCoreApp() {
        Activity activity = getActivity();
        Context context = getCoreContext();
        // True only when both an activity and a core context exist and they share a package name.
        return activity != null && context != null && activity.getPackageName().equals(context.getPackageName());
    }

    public static boolean isDuringVoiceCall(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return false;
        }
        final int callState = telephonyManager.getCallState();

        // Ringing or off-hook counts as a call; those two states already exclude IDLE.
        if (callState != TelephonyManager.CALL_STATE_IDLE
                && (callState == TelephonyManager.CALL_STATE_RINGING || callState == TelephonyManager.CALL_STATE_OFFHOOK)) {
                return true;
        }
        return false;
    }

    /**
     * "Muting" means taking STREAM_MUSIC audio focus with AUDIOFOCUS_GAIN, so other apps' playback
     * loses focus.
     */
    static void mute() {
        muteSound(AudioManager.STREAM_MUSIC);
    }

    static void unmute() {
        unmuteSound();
    }

    private static void muteSound(int streamType) {
        // At most one request is outstanding, because the flag blocks a second one until unmute
        // clears it.
        if (sAudioFocusGranted) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        AudioManager am = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
        if (am == null) {
            return;
        }
        // With a null listener this code is not told if focus is later taken away; the flag stays
        // true until unmuteSound succeeds.
        int ret = am.requestAudioFocus(null, streamType, AudioManager.AUDIOFOCUS_GAIN);
        if (ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            sAudioFocusGranted = true;
        }
    }

    private static void unmuteSound() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        AudioManager am = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
        if (am == null) {
            return;
        }
        // The flag is cleared only if abandoning reports granted; otherwise the next mute() call
        // does nothing.
        int ret = am.abandonAudioFocus(null);
        if (ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            sAudioFocusGranted = false;
        }
    }

    private static boolean isActiveTalkback(Context context) {
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(
                Context.ACCESSIBILITY_SERVICE);
        // Touch exploration is the mode that screen readers such as TalkBack turn on.
        return accessibilityManager != null && accessibilityManager.isTouchExplorationEnabled();
    }

    /**
     * Looks only at camera 0. A RuntimeException from getCameraInfo, for example when there is no
     * camera, leaves the answer false; the activity check only gates the query.
     */
    static boolean isAbleToDisableShutterSound() {
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        boolean canDisableShutterSound = false;
        final Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(0, info);
            canDisableShutterSound = info.canDisableShutterSound;
        } catch (RuntimeException e) {
            // Nothing to do here
        }
        return canDisableShutterSound;
    }

    /**
     * Walks the whole view tree recursively, so every descendant gets the same setting; recursion
     * depth equals the depth of the hierarchy.
     */
    static void setSEEnabled(boolean enabled, View view) {
        view.setSoundEffectsEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setSEEnabled(enabled, group.getChildAt(i));
            }
        }
    }

    static void hideNavigationBar() {
        MainUi mainUi = MainUi.getSelf();
        if (mainUi != null) {
            mainUi.hideNavigationBar();
        }
    }

    static void showNavigationBar() {
        MainUi mainUi = MainUi.getSelf();
        if (mainUi != null) {
            mainUi.showNavigationBar();
        }
    }

    public static boolean isChinaVersion() {
        // Both checks use the core context; isGoogleServiceAvailable returns false for a null
        // context, which alone makes this true. No error notification is posted here.
        return (CTAChecker.isInstalledCTA(Util.getCoreContext()) || !isGoogleServiceAvailable(Util.getCoreContext(), false));
    }

    public static boolean isGoogleServiceAvailable(Context context, boolean isShowError) {
        if (context == null) {
            return false;
        }
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
        // An update being required or in progress still counts as available; any other non-success
        // code fails and can post the Play services error notification.
        if (resultCode == ConnectionResult.SUCCESS || resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || resultCode == ConnectionResult.SERVICE_UPDATING) {
            return true;
        } else {
            if (isShowError) {
                googleApiAvailability.showErrorNotification(context, resultCode);
            }
            return false;
        }
    }

    /**
     * Checks two package names, the second being the tablet variant, and returns true if either is
     * installed.
     */
    static boolean isInstalledPlayNowChina() {
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        boolean isInstalled = false;
        try {
            activity.getPackageManager().getApplicationInfo("com.sonyericsson.playnowchina.android", 0);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            activity.getPackageManager().getApplicationInfo("com.sonyericsson.playnowchina.android.tablet", 0);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return isInstalled;
    }

    static void showPlayNowChina() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final Uri uri = Uri.parse("sonyselectchina://com.velnenor.sonyselect/zone/areffect-themes/first");
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Sent as a broadcast, not started as an activity; FLAG_INCLUDE_STOPPED_PACKAGES lets
        // receivers in stopped apps get it too.
        activity.sendBroadcast(intent);
    }

    public static boolean isWanAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        }
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // Any connected active network counts, whatever its type.
        return (info != null) && info.isConnected();
    }

    /**
     * Returns the rotation of the controls for a UI orientation: 0 degrees in landscape, 270
     * otherwise.
     */
    public static int getAngle(int orientation) {
        return (orientation == Configuration.ORIENTATION_LANDSCAPE) ? 0 : 270;
    }

    public static int getDisplayRotation(Activity activity) {
        int rotation = 0;
        if (activity != null) {
            // A null activity gives rotation 0, and so 0 degrees.
            rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        }
        int degrees = 0;
        switch (rotation) {
        case Surface.ROTATION_0:
            degrees = 0;
            break;
        case Surface.ROTATION_90:
            degrees = 90;
            break;
        case Surface.ROTATION_180:
            degrees = 180;
            break;
        case Surface.ROTATION_270:
            degrees = 270;
            break;
        default:
            // Other cases should not happen
            break;
        }

        return degrees;
    }

    /**
     * Check if audio record is able to work.
     * @return boolean.
     */
    @SuppressWarnings("deprecation")
    static boolean isAudioResourceAvailable() {
        final int sampleFreq = 22050;
        final int channel = AudioFormat.CHANNEL_IN_MONO;
        final int format = AudioFormat.ENCODING_PCM_16BIT;
        // The buffer size is queried for 22050 Hz mono 16-bit PCM; an error code means that
        // configuration is unsupported.
        final int minBufferSize = AudioRecord.getMinBufferSize(sampleFreq, channel, format);
        if (minBufferSize == AudioRecord.ERROR_BAD_VALUE || minBufferSize == AudioRecord.ERROR) {
            return false;
        }
        // Twice the minimum buffer size, as extra room over the smallest working buffer.
        final int bufferSize = minBufferSize * 2;
        final AudioRecord ar = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleFreq, channel,
                AudioFormat.ENCODING_DEFAULT, bufferSize);
        // An AudioRecord that did not initialize, for example because the microphone is
        // unavailable, is released and reported as not available.
        if (ar.getState() != AudioRecord.STATE_INITIALIZED) {
            ar.release();
            return false;
        }
        ar.startRecording();
        // Availability is judged by whether recording actually started; the recorder is then
        // stopped and released on this path too.
        boolean available = ar.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED;
        ar.stop();
        ar.release();
        return available;
    }

    static void resetRecognitionTimer() {
        // Re-arms the first-recognition flag that recognized() clears.
        sFirstRecognize = true;
    }

    static void setStartCamera(int cameraId) {
        MainUi mainUi = MainUi.getSelf();
        if (mainUi != null) {
            mainUi.setCamera(cameraId);
        }
    }

    public static void changeFrameworkParameters(ArEffectClient.InitMode mode, String[] strings, int cameraId, int requestedFeatures) {
        MainUi mainUi = MainUi.getSelf();
        if (mainUi != null) {
            mainUi.changeFrameworkParameters(mode, strings, cameraId, requestedFeatures);
        }
    }

    public static void resetPaletteItem() {
        MainUi mainUi = MainUi.getSelf();
        if (mainUi != null) {
            mainUi.setPaletteItem(ActionPalette.MOVE_ITEM, 4);
        }
    }

    public static int doAction(int state) {
        return 0;
    }

    public static void debugLog(String s) {
        // With DEBUGGING false, each debugLog overload returns at once and logs nothing.
        if (!DEBUGGING) {
            return;
        }
        Log.d(TAG, s);
    }

    public static void debugLog(final String tag, String s) {
        if (!DEBUGGING) {
            return;
        }
        // The caller's tag is joined with TAG, so filtering on TAG still matches these lines.
        Log.d(tag + " " + TAG, s);
    }

    public static void debugLog(String title, String detail, Exception e) {
        if (!DEBUGGING) {
            return;
        }
        Log.d(title + " " + TAG, detail, e);
    }

    public static String getThemeName() {
        MainUi mainUi = MainUi.getSelf();
        // Gives an empty name when MainUi is absent.
        return mainUi == null ? "" : mainUi.getThemeNameEn();
    }

    public static int recognized(int event, int faceNum) {
        int ret = 0;

        // Surface events tell MainUi whether a surface is recognized, a reset posts
        // onResetRecognition to the UI thread, and a face event stores the face count.
        if (event == RECOGNIZED_EVENT_LOST_SURFACE) {
            Util.setLostSurface(true);
        } else if (event == RECOGNIZED_EVENT_SURFACE) {
            Util.setLostSurface(false);
        } else if (event == RECOGNIZED_EVENT_RESET) {
            notifyResetRecognition();
        } else if (event == RECOGNIZED_EVENT_FACE) {
            Util.sFaceNum = faceNum;
        }

        // Only a surface or face event, seen while MainUi is resumed with a theme other than
        // "Default", clears the flag; lost-surface and reset events leave it set.
        if (sFirstRecognize) {
            MainUi mainUi = MainUi.getSelf();
            if (mainUi != null && mainUi.isResumed() && !"Default".equals(mainUi.getThemeNameEn())) {
                if (event == RECOGNIZED_EVENT_SURFACE || event == RECOGNIZED_EVENT_FACE) {
                    sFirstRecognize = false;
                }
            }
        }
        return ret;
    }

    public static void clearFaceNum() {
        sFaceNum = 0;
    }

    public static void setAvailableHandAreaDetection(boolean available) {
        sIsAvailableHandAreaDetection = available;
    }

    public static void handDetectedLost(long timestamp) {
    }

    private static void setLostSurface(boolean lost) {
        MainUi mainUi = MainUi.getSelf();
        if (mainUi != null) {
            // The flag is inverted: passing lost = false tells MainUi the surface is recognized.
            mainUi.notifyRecognizedSurface(!lost);
        }
    }

    /**
     * The count is kept in a private preferences file. In the core app it is keyed by the current
     * theme name, so each theme counts separately; otherwise one shared key is used. For example,
     * a stored 4 becomes 5, and at 5 nothing is written.
     */
    public static void incrementHandDetectionCount() {
        final String key = HAND_DETECTION_COUNT;
        Activity activity = Util.getActivity();
        if (activity == null) {
            return;
        }
        SharedPreferences pref = activity.getSharedPreferences(HAND_DETECT_SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        String key2 = (isCoreApp()) ? getThemeName() : key;
        int handDetectionCount = pref.getInt(key2, 0);
        if (handDetectionCount < MAX_HAND_DETECTION_COUNT_FOR_GUIDE) {
            handDetectionCount ++;
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(key2, handDetectionCount);
            editor.apply();
        }
    }

    static boolean isShowUnsupportedHandDetectionDialog() {
        Activity activity = Util.getActivity();
        if (activity == null) {
            return false;
        }
        SharedPreferences pref = activity.getSharedPreferences(HAND_DETECT_SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Defaults to false until setIsShowUnsupportedHandDetectionDialog stores true; nothing
        // here resets it.
        return pref.getBoolean(IS_SHOW_UNSUPPORTED_HAND_DETECTION_DIALOG, false);
    }

    static void setIsShowUnsupportedHandDetectionDialog() {
        Activity activity = Util.getActivity();
        if (activity == null) {
            return;
        }
        SharedPreferences pref = activity.getSharedPreferences(HAND_DETECT_SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(IS_SHOW_UNSUPPORTED_HAND_DETECTION_DIALOG, true);
        editor.apply();
    }

    public static void hideHandDetectionGuideText() {
        MainUi mainUi = MainUi.getSelf();
        Activity activity = Util.getActivity();
        if (mainUi != null && activity != null) {
            boolean isShowHandDetectionGuideText = mainUi.isShowHandDetectionGuideText();
            // Removes a visible guide text on the UI thread; if the text is not showing, only its
            // pending timer is cancelled.
            if (isShowHandDetectionGuideText) {
                activity.runOnUiThread(mainUi::removeHandDetectionGuideText);
            } else {
                mainUi.removeHandDetectionGuideTextTimer();
            }
        }
    }

    public static void showHandDetectionGuideText() {
        final MainUi mainUi = MainUi.getSelf();
        Activity activity = Util.getActivity();
        if (activity != null && mainUi != null) {
            SharedPreferences pref = activity.getSharedPreferences(HAND_DETECT_SHARED_PREFERENCES_NAME,
                    Context.MODE_PRIVATE);
            // Must choose its key the same way as incrementHandDetectionCount, or the count read
            // here would not be the one being incremented.
            final String key = (isCoreApp()) ? getThemeName() : HAND_DETECTION_COUNT;
            final int handDetectionCount = pref.getInt(key, 0);
            if (handDetectionCount < MAX_HAND_DETECTION_COUNT_FOR_GUIDE) {
                mainUi.setHandDetectionGuideTextTimer();
            }
        }
    }

    public static boolean isAvailableOsVersionForHandDetection() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private static void notifyResetRecognition() {
        Activity activity = Util.getActivity();
        if (activity == null) {
            return;
        }
        // Runs on the UI thread and looks up MainUi when the runnable executes, so a MainUi gone
        // by then is skipped.
        activity.runOnUiThread(() -> {
            MainUi mainUi = MainUi.getSelf();
            if (mainUi == null) {
                return;
            }
            mainUi.onResetRecognition();
        });
    }

    static int getFaceNum() {
        return sFaceNum;
    }

    public static boolean isAvailableHandAreaDetection() {
        return sIsAvailableHandAreaDetection;
    }

    @SuppressLint("NewApi")
    public static boolean isInLockTaskMode(Activity activity) {
        // False before Lollipop. From M the lock task mode state is used, which also covers pinned
        // mode; on L the older boolean query is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (activity == null) {
                return false;
            }
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
            } else {
                return am.isInLockTaskMode();
            }
        } else {
            return false;
        }
    }

    static void showLink(final Context context, final String url) {
        if (context != null) {
            final Uri uri = Uri.parse(url);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The activity is started only when some app can handle the URI, which avoids
            // ActivityNotFoundException; FLAG_ACTIVITY_NEW_TASK allows starting from a
            // non-activity context.
            List<ResolveInfo> pkgAppsList = context.getPackageManager().queryIntentActivities(intent, 0);
            if (pkgAppsList.size() > 0) {
                context.startActivity(intent);
            }
        }
    }

    /**
     * True once the user has deactivated the Xperia services: XperiaServiceReceiver stores
     * activated_xperia_service 0. An install that never heard from them is not deactivated.
     */
    public static boolean isDeactivatedXperiaService(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("general_shared_preferences",
                Context.MODE_PRIVATE);
        // -1 is the value for "never written", so only a stored 0 counts as deactivated.
        return prefs.getInt("activated_xperia_service", -1) == 0;
    }

    public static boolean isInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // A NameNotFoundException is how the package manager reports a missing package, so it
            // maps to false.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Get package names of the installed themes, sorted and joined by ';'.
     * @param api Standard Api
     * @return list of theme package names.
     */
    public static String getMyThemes(StandardApi api) {
        String themes = "";
        int num = api.getNumberOfThemes();
        if (num == 0) {
            return themes;
        }
        // The TreeSet sorts names and drops duplicates; null entries are skipped. Example: b, a, a
        // gives "a;b".
        TreeSet<String> themeSet = new TreeSet<String>();
        for (int i = 0; i < num; i++) {
            StandardApi.ThemeEntry entry = api.getThemeEntry(i);
            if (entry != null) {
                themeSet.add(entry.mPackageName);
            }
        }
        StringBuilder b = new StringBuilder();
        for (String pkg : themeSet) {
            b.append(pkg).append(';');
        }
        // Removes the trailing ';' that the loop adds after the last name.
        themes = b.substring(0, b.length() - 1);
        return themes;
    }
    /**
     * Is December or not.
     * @return True if December.
     */
    public static boolean isDecember() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so it is compared with the DECEMBER constant, not 12.
        int month = c.get(Calendar.MONTH);
        if (month == Calendar.DECEMBER) {
            return true;
        }
        return false;
    }

    public static boolean isSomcPackage(Context context) {
        String packageName = context.getPackageName();
        return packageName != null && packageName.startsWith("com.velnenor");
    }

    public static Boolean getBooleanFromPreferencesProvider(ContentResolver contentResolver, Uri uri, String key){
        String column_key = "key";
        String column_value = "value";
        boolean defaultValue = false;
        // The key goes in as the projection; the rows are then searched for one whose "key" column
        // equals it, and that row's "value" is used. No match or no cursor gives false.
        try (Cursor cursor = contentResolver.query(uri, new String[] {key}, null, null, null)) {
            if(cursor != null && cursor.moveToFirst()){
                int columnKeyIndex = cursor.getColumnIndex(column_key);
                int columnValueIndex = cursor.getColumnIndex(column_value);

                do {
                    if(key.equals(cursor.getString(columnKeyIndex))) {
                        try {
                            // Boolean.valueOf gives true only for "true" in any letter case; any
                            // other text gives false.
                            defaultValue = Boolean.valueOf(cursor.getString(columnValueIndex));
                        }catch (NumberFormatException e) {
                            Log.e(TAG, "Casting preference value is failed");
                        }
                        break;
                    }
                }while (cursor.moveToNext());

            }
        }

        return defaultValue;
    }

    public static void setBooleanFromPreferencesProvider(ContentResolver contentResolver, Uri uri, String key, Boolean value){
        ContentValues values = new ContentValues();
        // The key maps directly to the value in an insert, so the provider decides how to store or
        // replace an existing key.
        values.put(key, value);
        contentResolver.insert(uri, values);
    }

    public static int getIntegerFromPreferencesProvider(ContentResolver contentResolver, Uri uri, String key){
        String column_key = "key";
        String column_value = "value";
        int defaultValue = 0;
        // Same lookup as the boolean version, but reads the value column as an int, with 0 when no
        // row matches.
        try (Cursor cursor = contentResolver.query(uri, new String[] {key}, null, null, null)) {
            if(cursor != null && cursor.moveToFirst()){
                int columnKeyIndex = cursor.getColumnIndex(column_key);
                int columnValueIndex = cursor.getColumnIndex(column_value);

                do {
                    if(key.equals(cursor.getString(columnKeyIndex))) {
                        defaultValue = cursor.getInt(columnValueIndex);
                        break;
                    }
                }while (cursor.moveToNext());
            }
        }

        return defaultValue;
    }

    public static void setIntegerFromPreferencesProvider(ContentResolver contentResolver, Uri uri, String key, int value){
        ContentValues values = new ContentValues();
        values.put(key, value);
        contentResolver.insert(uri, values);
    }

    /**
     * Sizes the view from the landscape-ordered screen size and returns the resulting rectangle.
     * Margins not set in a branch keep their values from the existing layout params.
     */
    private static Rect changeViewSizeForWideScreen(Context context, final View view, int reservedWidth) {
        final Point size = Util.getScreenSize(context);
        float ratio = (float) size.x / size.y;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        Resources res = context.getResources();
        int paddingX = 0;

        if (res != null) {
            paddingX = res.getDimensionPixelSize(R.dimen.viewfinder_margin);
        }

        // May be null; the tablet branch then depends on isCoreApp alone.
        StandardUiApi api = AREffectUiFragment.getApi();

        // Full short-side height by default; the tablet 4:3 branch replaces it.
        params.height = size.y;

        // At 7:3 or wider the width is capped at 16:9, e.g. 2880x1080 gives 1080 * 16 / 9 = 1920.
        // Between 2:1 and 7:3 the view fills the width minus both margins and the reserved width.
        if (ratio >= WIDE_DISPLAY_ASPECT_RATIO) {
            final float MAX_DISPLAY_ASPECT_RATIO = 7.0f / 3.0f;
            if (ratio >= MAX_DISPLAY_ASPECT_RATIO) {
                params.width = (int) (size.y * 16.0f / 9.0f);
            } else {
                params.width = size.x - paddingX * 2 - reservedWidth;
            }
            params.leftMargin = paddingX;
        } else if (Util.isTablet(context) && (isCoreApp() || (api != null && api.getClientVersion() >= 7))) {
            // for 16:9 Viewfinder
            if (ratio >= 16.0f / 9.0f) {
                // Centres a 16:9 area: at 1920x1080 the ratio equals 16/9, so leftMargin = (1920 -
                // 1920) / 2 = 0 and the width is 1920.
                params.leftMargin = (size.x - (int) (size.y * 16.0f / 9.0f)) / 2;
                params.width = size.x - params.leftMargin * 2;
                params.height = size.y;
            } else {
                // for 4:3 Viewfinder
                int navigationBarSize = res.getDimensionPixelSize(R.dimen.navigation_bar_size);
                // At 2560x1600 with bar height N (N at most 160), topMargin = 1600 - 1440 - N, so
                // height = 1600 - topMargin - N = 1440, which is 2560 * 9 / 16.
                params.topMargin = Math.max(0, size.y - (int) (size.x * 9.0f / 16.0f) - navigationBarSize);
                params.width = size.x;
                params.height = size.y - params.topMargin - navigationBarSize;
            }
        } else {
            // Narrow phones keep the full height and give up only the reserved width.
            params.width = size.x  - reservedWidth;
        }

        view.setLayoutParams(params);

        // Left/top are the margins and right/bottom add the width and height, all in the parent's
        // coordinates.
        return new Rect(params.leftMargin, params.topMargin, params.leftMargin + params.width,
                params.topMargin + params.height);
    }

    public static Rect changeViewSizeForWideScreen(final View view) {
        Context context = Util.getCoreContext();
        // Uses the core context with nothing reserved on the right.
        return changeViewSizeForWideScreen(context, view, 0);
    }

    public static Rect changeViewSizeForWideScreen(Context context, final View view) {
        return changeViewSizeForWideScreen(context, view, 0);
    }

    /**
     * Reserves the right button area, plus the navigation bar width on phones narrower than 2:1
     * where the bar takes space there.
     */
    public static Rect changeViewSizeForWideScreenExcludeRight(Context context, final View view) {
        int reservedWidth = 0;
        Resources res = context.getResources();

        if (res != null) {
            Point size = Util.getScreenSize(context);
            float ratio = (float) size.x / size.y;
            reservedWidth = res.getDimensionPixelSize(R.dimen.right_button_area_width);
            if (ratio < WIDE_DISPLAY_ASPECT_RATIO && !isTablet(context)) {
                reservedWidth += getNavigationBarSize(context);
            }
        }

        return changeViewSizeForWideScreen(context, view, reservedWidth);
    }

    public static void changeRightButtonAreaForWideScreen(final View view) {
        Context context = getCoreContext();
        Point size = Util.getScreenSize();
        float ratio = (float) size.x / size.y;
        final float MAX_DISPLAY_ASPECT_RATIO = 7.0f / 3.0f;

        // Only at 7:3 or wider; the right area is what remains after a 16:9 viewfinder and two
        // left-icon widths. At 2880x1080 that is 2880 - (1920 + 2 * icon width).
        if (ratio >= MAX_DISPLAY_ASPECT_RATIO) {
            int width = (int) (size.y * 16.0f / 9.0f);
            Resources res = context.getResources();

            if (res == null) {
                return;
            }
            int rightAreaWidth = size.x - (width + res.getDimensionPixelSize(R.dimen.icon_left_default_size) * 2);

            // The view is widened only when that space is larger than the capture button;
            // otherwise its width is left unchanged.
            if (rightAreaWidth > res.getDimensionPixelSize(R.dimen.capture_button_size)) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = rightAreaWidth;
                view.setLayoutParams(params);
            }
        }
    }

    public static void enableCrashlytics(Activity activity) {
        // Crash reporting starts only on "user" builds and only when isInstalledCTA is false for
        // this activity.
        if (Build.TYPE.equals("user") && !CTAChecker.isInstalledCTA(activity)) {
            Fabric.with(activity, new Crashlytics());
        }
    }
}
