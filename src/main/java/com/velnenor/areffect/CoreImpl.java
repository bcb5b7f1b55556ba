/*
 * Connects a client app's AR effect session to a native engine through NativeBridge. It reads the
 * client's InitParam and callbacks by member name through reflection, so they can come from
 * another class loader. The constructor checks its inputs, wraps the client callbacks, loads
 * themes and checks a theme permission. It then registers activity lifecycle callbacks, hands
 * standardUi to a factory found in the core APK, and starts the camera thread. Native work runs in
 * two places: cameraExecutor, which is passed to CameraOpenThread's create2, open2, close2,
 * recreate2 and delete2, and the render callbacks such as onSurfaceChanged and onDrawFrame. These
 * share nativeHandle under mLock, and zero there means no native session, so most methods return
 * early. useFrontCamera is static, so one camera choice is shared by every instance.
 */
package com.velnenor.areffect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.PermissionChecker;

import dalvik.system.DexFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;

final class CoreImpl implements Core {
    /**
     * Feature bit flags. getSupportedFeatures returns an OR of them, and requestedFeatures is
     * tested against them with a mask, so a value of 0x03 carries both image edit and hand
     * detection.
     */
    private static final int SUPPORTED_FEATURE_NONE = 0;

    private static final int SUPPORTED_FEATURE_IMAGE_EDIT = 0x01;

    private static final int SUPPORTED_FEATURE_HAND_DETECTION = 0x02;

    /**
     * Key of the Bundle extra that carries the camera choice between activities:
     * setupIntentParameters writes "cameraId" into it, and createNativeHandle reads it back from
     * the launching intent.
     */
    private static final String EXTRA_LAST_STATUS =
            "com.velnenor.areffect.EXTRA_LAST_STATUS";

    /**
     * Error code passed to AREffectCoreErrorDialog when the theme permission is denied.
     */
    private static final int ERROR_THEME = 1;

    /**
     * Guards nativeHandle. onDrawFrame and onEndDrawFrame also hold it across their native calls,
     * so destroyNativeHandle cannot free the handle while a frame is running.
     */
    private final Object mLock = new Object();

    /**
     * Static, so the front or back choice is shared by all instances and outlives any single one.
     * It is written by createNativeHandle, by changeCamera and by both recreate paths.
     */
    private static boolean useFrontCamera;

    /**
     * Value last returned by the client's onStartVideoRecording, or 0 when the client gave no
     * video callback.
     */
    static int videoRecordingResult;

    private final @NonNull
    NativeBridge nativeBridge;

    /**
     * Theme list read by loadThemes and by the standard UI theme methods; it is built from
     * coreContext.
     */
    private final StandardApiImpl mThemeCatalog;

    /**
     * API version the client declared. It decides which InitParam members are read (mTextureTarget
     * and the error listener above 5) and which events are dispatched (PAUSE and RESUME above 3).
     */
    private final int clientVersion;

    /**
     * While null, isStandardUIEnabled reports true and setStandardUIEnabled does nothing.
     */
    private StandardUiApi.StandardUiVisibilityController visibilityController = null;

    /**
     * Taken from the client activity rather than from the constructor argument; its package name
     * is compared with coreContext's to tell whether core and client share a package.
     */
    private final @NonNull Context applicationContext;

    private final @NonNull Context coreContext;

    private final @NonNull Activity activity;


    /**
     * Read from InitParam only for clients below version 5; newer clients leave both this and eula
     * as empty strings.
     */
    private final @NonNull String termsOfUse;

    private final @NonNull String eula;

    /**
     * Index of the first theme whose package is the app's package, or -1 when none matches; set by
     * loadThemes.
     */
    private int themeIndex;

    /**
     * Local wrappers that forward each call to the client's object by reflection; null when the
     * client supplied no such object.
     */
    private final ArEffectClient.CaptureCallback captureCallback;

    private final ArEffectClient.TextureTarget textureTarget;

    private String hashtag = null;

    /**
     * Raw client listener object; dispatchEvent calls its onEvent through methodEventListener.
     */
    private final Object eventListener;

    @Nullable
    private final ArEffectClient.VideoRecordingCallback videoRecordingCallback;

    /**
     * File in the activity's files directory. In non-TARGET modes the executor saves the scene map
     * here on close and loads it on open.
     */
    private final @NonNull String sceneMapPath;

    /**
     * Set to true on each resumeCamera. It turns false once retryTargetRecognition sees native
     * state 2, which stops the one-second retry timer until the next resume.
     */
    private boolean waitingForTracking = true;

    /**
     * Camera face from InitParam for clients above version 2, otherwise -1. Only the front or back
     * constant forces a camera in createNativeHandle.
     */
    private int cameraId;

    private int requestedFeatures = SUPPORTED_FEATURE_NONE;

    private StandardUiApi.UseHandDetectionListener handDetectionListener;

    /**
     * The client's own Event.Type constants, indexed by the local enum's ordinal. An entry is null
     * when the client's enum lacks that name.
     */
    private final Object[] eventTypeObjects;

    /**
     * The mType field of the client's Event class. dispatchEvent sets it on eventInstance before
     * each call to onEvent.
     */
    private final Field fieldType;

    private final Method methodEventListener;

    /**
     * Both this field and methodOnError are set only for clients above version 5; for older
     * clients notifyError returns without calling anything.
     */
    private final Object errorListener;
    private final Method methodOnError;

    /**
     * initMode is the mode the client asked for. currentInitMode is the mode the native engine
     * runs in, which open switches to TARGET while a saved scene map exists.
     */
    private Enum<?> initMode;
    private Enum<?> currentInitMode;

    private String[] targetDictionaries;

    static {
        // Logs the core API version once, when the class is initialized.
        Log.i("ArEffectFw", "ArEffect Core API Version : " + getApiVersion());
    }

    /**
     * Checks the arguments, then reads each InitParam member by name. Which members are read
     * depends on apiVersion, so older clients that lack newer members still work. The class name
     * is compared as a string rather than with instanceof, so an InitParam loaded by a different
     * class loader still passes. Any failed check throws IllegalArgumentException with the
     * offending values in the message.
     */
    CoreImpl(Context appContext, int apiVersion, Object initParam) {
        if (appContext == null || apiVersion < 1 || initParam == null
                || !initParam.getClass().getName().equals("com.velnenor.areffect.ArEffectClient$InitParam")
                ) {
            StringBuilder exceptionStringBuilder = new StringBuilder()
                    .append("coreContext = ").append(appContext)
                    .append(", clientVersion = ").append(apiVersion);
            if (initParam == null) {
                exceptionStringBuilder.append(", initParam = null");
            } else {
                exceptionStringBuilder
                        .append(", initParam's Class = ").append(initParam.getClass().getName());
            }
            throw new IllegalArgumentException(exceptionStringBuilder.toString());
        }
        clientVersion = apiVersion;

        Activity activity = (Activity) ReflectionUtil.invokeByName(initParam, "mActivity");

        initMode = (Enum<?>) ReflectionUtil.invokeByName(initParam, "mInitMode");
        currentInitMode = initMode;

        final Object captureCallback = ReflectionUtil.invokeByName(initParam, "mCaptureCallback");

        final Object eventListener = ReflectionUtil.invokeByName(initParam, "mEventListener");

        final Object videoRecordingCallback = ReflectionUtil.invokeByName(initParam, "mVideoRecordingCallback");

        final Object textureTarget;
        // mTextureTarget is read only for clients above version 5; older ones get null, and
        // this.textureTarget stays null.
        if (apiVersion > 5) {
            textureTarget = ReflectionUtil.invokeByName(initParam, "mTextureTarget");
        } else {
            textureTarget = null;
        }

        String termsOfUse = "";
        String eula = "";
        if (apiVersion < 5) {
            termsOfUse = (String) ReflectionUtil.invokeByName(initParam, "mTermsOfUse");
            eula = (String) ReflectionUtil.invokeByName(initParam, "mEula");
        }

        // -1 is neither front nor back, so createNativeHandle falls back to the camera stored in
        // the launching intent.
        int cameraId = -1;
        if(apiVersion > 2) {
            Field fieldCameraId = ReflectionUtil.findField(initParam.getClass(), "mCameraFace");
            cameraId = ReflectionUtil.getFieldInt(initParam, fieldCameraId);
        }

        if (apiVersion > 3) {
            // Dictionaries are read only above version 4. Below that the field stays null until
            // standardUi.recreate sets it.
            targetDictionaries = (String[]) ReflectionUtil.invokeByName(initParam, "mTargetDictionaries");
        }

        nativeBridge = new NativeBridge();
        // The application context comes from the client activity, not from appContext, which
        // becomes coreContext.
        applicationContext = activity.getApplicationContext();
        coreContext = appContext;
        this.activity = activity;
        this.termsOfUse = termsOfUse;
        this.eula = eula;
        this.cameraId = cameraId;

        // Each wrapper looks up the client's methods once, when it is built, and each call then
        // invokes them reflectively with boxed arguments.
        if (captureCallback == null) {
            this.captureCallback = null;
        } else {
            this.captureCallback = new ArEffectClient.CaptureCallback() {
                private final Method methodOnPrepareFrame = ReflectionUtil.findMethod
                        (captureCallback.getClass(), "onPrepareFrame", int.class, int.class);

                private final Method methodOnDrawFrame = ReflectionUtil.findMethod(
                        captureCallback.getClass(), "onDrawFrame");

                private final Method methodOnDrawFinished = ReflectionUtil.findMethod(
                        captureCallback.getClass(), "onDrawFinished");

                @Override
                public void onPrepareFrame(int width, int height) {
                    Object[] args = new Object[]{
                            width, height
                    };
                    ReflectionUtil.invokeMethod(captureCallback, methodOnPrepareFrame, args);
                }

                @Override
                public void onDrawFrame() {
                    ReflectionUtil.invokeMethod(captureCallback, methodOnDrawFrame);
                }

                @Override
                public void onDrawFinished() {
                    ReflectionUtil.invokeMethod(captureCallback, methodOnDrawFinished);
                }
            };
        }

        if (textureTarget == null) {
            this.textureTarget = null;
        } else {
            this.textureTarget = new ArEffectClient.TextureTarget() {
                private final Method methodGetImageTextureId = ReflectionUtil.findMethod(
                        textureTarget.getClass(), "getImageTextureId");

                @Override
                public int getImageTextureId() {
                    // The reflective result is cast to int, so it is unboxed as an Integer; a null
                    // return would throw NullPointerException here.
                    return (int) ReflectionUtil.invokeMethod(textureTarget, methodGetImageTextureId);
                }
            };
        }
        this.eventListener = eventListener;

        if (videoRecordingCallback == null) {
            this.videoRecordingCallback = null;
        } else {
            this.videoRecordingCallback = new ArEffectClient.VideoRecordingCallback() {
                private final Method methodOnStartVideoRecording = ReflectionUtil
                        .findMethod(videoRecordingCallback.getClass(), "onStartVideoRecording");

                private final Method methodOnEndVideoRecording = ReflectionUtil
                        .findMethod(videoRecordingCallback.getClass(), "onEndVideoRecording");

                @Override
                public int onStartVideoRecording() {
                    // Same unboxing as getImageTextureId: the client's int result comes back boxed
                    // and is unboxed here.
                    return (int) ReflectionUtil
                            .invokeMethod(videoRecordingCallback, methodOnStartVideoRecording);
                }

                @Override
                public void onEndVideoRecording() {
                    ReflectionUtil.invokeMethod(videoRecordingCallback, methodOnEndVideoRecording);
                }
            };
        }

        // cache reflection objs
        Class eventClass = ReflectionUtil.loadClass(ArEffectClient.Event.class, applicationContext);
        // The event classes are loaded through applicationContext, so the fields and methods found
        // below belong to the client's copies of these classes.
        Class eventTypeClass = ReflectionUtil.loadClass(ArEffectClient.Event.Type.class, applicationContext);
        Class eventListenerClass = ReflectionUtil.loadClass(ArEffectClient.EventListener.class, applicationContext);

        fieldType = ReflectionUtil.findField(eventClass, "mType");
        methodEventListener = ReflectionUtil.findMethod(eventListenerClass, "onEvent", eventClass);

        // A single Event instance is created once and reused for every dispatchEvent call.
        eventInstance = ReflectionUtil.createInstance(eventClass);

        Method onErrorMethod = null;
        Object errorListener = null;
        // The error listener and the requested feature mask exist only for clients above version
        // 5; older clients keep SUPPORTED_FEATURE_NONE.
        if(apiVersion > 5) {
            onErrorMethod = ReflectionUtil.findMethod(ReflectionUtil.loadClass(ArEffectClient.ErrorListener.class,
                    applicationContext), "onError", int.class);

            errorListener = ReflectionUtil.invokeByName(initParam, "mErrorListener");

            Field fieldFeatures = ReflectionUtil.findField(initParam.getClass(), "mRequestedFeatures");
            requestedFeatures = ReflectionUtil.getFieldInt(initParam, fieldFeatures);
        }
        this.errorListener = errorListener;
        methodOnError = onErrorMethod;

        sceneMapPath = this.activity.getFilesDir().getAbsolutePath() + File.separator + "scenemap";
        File file = new File(sceneMapPath);
        // Any scene map left from an earlier session is deleted, so the first open never loads a
        // stale map.
        if (file.exists()) {
            file.delete();
        }

        // The array is sized by the local enum, and each constant is looked up by name in the
        // client's enum class. A name the client lacks stores null instead of failing, and
        // dispatching that type then sets mType to null.
        eventTypeObjects = new Object[ArEffectClient.Event.Type.values().length];
        for (int i = 0; i < eventTypeObjects.length; i++) {
            try {
                eventTypeObjects[i] = ReflectionUtil.invokeStaticByName(
                        eventTypeClass, ArEffectClient.Event.Type.values()[i].name());
            } catch (ReflectionException e) {
                eventTypeObjects[i] = null;
            }
        }

        mThemeCatalog = new StandardApiImpl(coreContext);
        // Themes are loaded before the permission check, so themeIndex is valid even when the
        // constructor returns early.
        loadThemes();

        // If the permission isn't granted, return immediately.
        final PackageManager pm = coreContext.getPackageManager();
        // When the app lacks the theme permission, the constructor shows an error dialog and
        // returns. nativeHandle stays 0, no lifecycle callbacks are registered and cameraThread
        // stays null, so every handle-gated method then does nothing.
        if (pm.checkPermission("com.velnenor.areffect.permission.THEME", applicationContext.getPackageName())
                == PackageManager.PERMISSION_DENIED) {
            Log.d("ArEffectFw", "permission denied, end Core impl constructor");
            AREffectCoreErrorDialog.newInstance(ERROR_THEME, coreContext)
                    .show(activity.getFragmentManager(), "dialog");
            fpsOverlay = null;
            nativeHandle = 0;
            return;
        }

        // Registered only after the permission check. releaseCamera unregisters it when the
        // activity is destroyed.
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);

        {
            // Scans the class names in the core APK's dex file for the first one ending in
            // ".StandardUiFactoryImpl". The DexFile is closed before the factory is created, and a
            // missing class throws RuntimeException.
            String apkPath = coreContext.getApplicationInfo().sourceDir;

            DexFile df;
            try {
                df = new DexFile(new File(apkPath));
            } catch (IOException e) {
                Log.d("ArEffectFw", "dex file is not found");
                throw new RuntimeException(e);
            }

            String factoryName = null;
            for (Enumeration<String> iter = df.entries(); iter.hasMoreElements(); ) {
                String entry = iter.nextElement();
                if (entry.endsWith(".StandardUiFactoryImpl")) {
                    factoryName = entry;
                    break;
                }
            }
            try {
                df.close();
            } catch (IOException ignored) {
            }
            if (factoryName == null) {
                Log.d("ArEffectFw", "factory class is not bound");
                throw new RuntimeException("StandardUiFactoryImpl class not found");
            }

            // The factory is built with no arguments and handed standardUi, the interface through
            // which the UI drives this class.
            StandardUiFactory factory = (StandardUiFactory) ReflectionUtil.newInstanceByName(factoryName, new Object[]{});
            factory.createStandardUi(standardUi);
        }

        // The camera thread is acquired, and create2 with cameraExecutor leads to the executor's
        // create, which builds the native handle with initMode and targetDictionaries.
        cameraThread = CameraOpenThread.acquire();
        cameraThread.create2(cameraExecutor, initMode, targetDictionaries);

        // Lifecycle callbacks registered just above do not fire for a resume that already
        // happened, so an activity already on screen is resumed here directly.
        if (activity.getWindow().getDecorView().isShown()) {
            resumeCamera();
        }
    }

    private boolean isSamePackage() {
        return applicationContext.getPackageName().equals(coreContext.getPackageName());
    }

    /**
     * Walks every theme entry and keeps the first index whose package matches the app; the
     * themeIndex == -1 guard stops later matches from replacing it. For entries [other, app, app]
     * the result is 1. It returns the theme count, which getNumberOfThemes passes on.
     */
    private int loadThemes() {
        final int numberOfThemes = mThemeCatalog.getNumberOfThemes();
        int themeIndex = -1;
        for (int i = 0; i < numberOfThemes; i++) {
            StandardApi.ThemeEntry entry = mThemeCatalog.getThemeEntry(i);
            if (applicationContext.getPackageName().equals(entry.mPackageName) && themeIndex == -1) {
                themeIndex = i;
            }
        }
        this.themeIndex = themeIndex;
        return numberOfThemes;
    }

    private long getNativeHandle() {
        synchronized (mLock) {
            return nativeHandle;
        }
    }

    /**
     * Matches the mode by name, so an enum from the client's class loader maps the same way:
     * TARGET to 0, HFG or null to 1, VFG to 2. Any other name throws RuntimeException.
     */
    private int toNativeInitMode(Enum<?> initMode) {
        if (initMode == null || ArEffectClient.InitMode.HFG.name().equals(initMode.name())) {
            return 1;
        } else if (ArEffectClient.InitMode.VFG.name().equals(initMode.name())) {
            return 2;
        } else if (ArEffectClient.InitMode.TARGET.name().equals(initMode.name())) {
            return 0;
        }
        throw new RuntimeException("unexpected value: " + initMode);
    }

    /**
     * Creates the native session and configures its camera and render target before publishing the
     * handle under mLock. Other threads therefore never see a handle that is only partly set up. A
     * zero from nativeCreate is returned without being stored.
     */
    private long createNativeHandle(Enum<?> initMode) {
        int initModeInt = toNativeInitMode(initMode);
        final long handle = nativeBridge.nativeCreate(applicationContext, initModeInt, clientVersion, isSamePackage());
        if (handle == 0) {
            return 0;
        }
        // CAMERA_FACING_BACK is 0 and CAMERA_FACING_FRONT is 1, so only these two values count as
        // an explicit request; -1 falls through to the intent.
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT || cameraId ==  Camera.CameraInfo.CAMERA_FACING_BACK) {
            // explicitly requested camera face
            useFrontCamera = cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT;
            nativeBridge.nativeSetUseFrontCamera(handle, useFrontCamera);
        } else {
            // otherwise restore the camera from the launching intent
            Intent intent = activity.getIntent();
            if (intent != null) {

                Bundle bundle = intent.getBundleExtra(EXTRA_LAST_STATUS);
                if (bundle != null) {

                    // getInt returns 0 for a missing key, which equals CAMERA_FACING_BACK. A
                    // bundle without "cameraId" therefore selects the back camera, and any other
                    // stored value selects the front.
                    int cameraId = bundle.getInt("cameraId");
                    useFrontCamera = (cameraId != Camera.CameraInfo.CAMERA_FACING_BACK);

                }
            }
            // Only a front choice is pushed to native. Because useFrontCamera is static, it may
            // still be true from an earlier instance when the intent has no bundle.
            if (useFrontCamera) {
                nativeBridge.nativeSetUseFrontCamera(handle, useFrontCamera);
            }
        }

        // A custom render target is used when the client app and the core are in different
        // packages.
        boolean useCustomRenderTarget = !applicationContext.getPackageName().equals(coreContext.getPackageName());
        nativeBridge.nativeSetUseCustomRenderTarget(handle, useCustomRenderTarget);

        synchronized (mLock) {
            nativeHandle = handle;
        }
        return handle;
    }

    /**
     * The handle is cleared and the native objects are destroyed under the lock, so a frame being
     * drawn ends first and later callers read 0 and return instead of using a freed handle.
     */
    private void destroyNativeHandle() {
        // A second delete, or a delete after a failed create, finds 0 here, logs and returns.
        final long handle = getNativeHandle();
        if (handle == 0) {
            Log.d("ArEffectFw", "onDestroy() was illegally called or maybe initialize has been omitted unexpectedly");
            return;
        }
        synchronized (mLock) {
            nativeHandle = 0;
            nativeBridge.nativeDestroySurface(handle);
            nativeBridge.nativeDestroy(handle);
        }
    }


    /**
     * Reacts only to the activity given at construction; other activities of the app are ignored.
     * Resume opens the camera, pause closes it, and destroy deletes the native session and
     * unregisters these callbacks.
     */
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (activity == CoreImpl.this.activity) {
                resumeCamera();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity == CoreImpl.this.activity) {
                pauseCamera();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity == CoreImpl.this.activity) {
                releaseCamera();
            }
        }
    };


    /**
     * delete2 leads to destroyNativeHandle through the executor. Unregistering here ties the
     * callbacks' lifetime to the client activity.
     */
    private void releaseCamera() {
        cameraThread.delete2(cameraExecutor);
        activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    private void resumeCamera() {

        // Without the camera permission, wait for a later resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                PermissionChecker.checkSelfPermission(activity, android.Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Starts a fresh tracking wait, so retryTargetRecognition times a new one-second window
        // after every resume.
        waitingForTracking = true;
        recognitionWaitStart = 0;

        cameraThread.open2(cameraExecutor);
    }

    /**
     * Any pending native picture capture is cancelled before the camera thread closes the camera.
     */
    private void pauseCamera() {
        long handle = getNativeHandle();
        if (handle != 0) {
            nativeBridge.nativeCancelTakePicture(handle);
        }

        cameraThread.close2(cameraExecutor);
    }


    /**
     * Static task run once by the next onUpdate that finds a native handle, then cleared. While
     * the handle is 0 it stays queued.
     */
    private static Runnable pendingTask;

    private final @NonNull Object eventInstance;

    /**
     * Whether the native surface has been set up for the current GL surface; onDestroySurface
     * clears it and ensureSurfaceCreated sets it.
     */
    private boolean surfaceCreated;

    private StandardUiApi.ResumeListener resumeListener;

    private DebugOverlay fpsOverlay;

    /**
     * Surface size kept in landscape order, so surfaceWidth is never smaller than surfaceHeight.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    private Rect surfaceViewSize;
    private Rect surfaceViewSizeExcludeRightArea;

    /**
     * Counts every onSurfaceChanged call, including sizes that were not stored.
     */
    private int sizeChangeCount;

    private int frameCounter;
    private int drawFps;
    private long fpsWindowStart;

    @Override
    public void onSurfaceCreated() {
    }

    /**
     * Runs the pending task on the caller's thread, and only once a native handle exists.
     */
    @Override
    public void onUpdate() {
        final long nativeHandle = getNativeHandle();
        if (nativeHandle == 0) {
            return;
        }
        if (pendingTask != null) {
            pendingTask.run();
            pendingTask = null;
        }
    }

    /**
     * Stores the surface size in landscape order and sets up the native surface once. From client
     * version 7, outside the core's own package, only sizes with a long/short ratio below 2 are
     * stored. For example, 1080x2400 gives 2400/1080 = 2.22 and is skipped, while 1080x1920 gives
     * 1.78 and is stored as 1920x1080.
     */
    @Override
    public void onSurfaceChanged(int width, int height) {
        if (0 >= width || 0 >= height) {
            throw new IllegalArgumentException("width=" + width + " height=" + height);
        }

        sizeChangeCount++;

        if (clientVersion >= 7) {
            float a, b;
            if (width > height) {
                a = width;
                b = height;
            } else {
                a = height;
                b = width;
            }

            // outside the own package, only sizes with an aspect ratio below 2 are taken
            if (isSamePackage() || a / b < 2.0) {
                surfaceWidth = width;
                surfaceHeight = height;
                if (width < height) {
                    surfaceWidth = height;
                    surfaceHeight = width;
                }
            }

            // Outside the own package, the first size change only records the size; native setup
            // waits until at least the second call.
            if (!isSamePackage()) {
                if (sizeChangeCount < 2) {
                    return;
                }
            }

        } else {
            surfaceWidth = width;
            surfaceHeight = height;
            if (width < height) {
                surfaceWidth = height;
                surfaceHeight = width;
            }
        }

        final long nativeHandle = getNativeHandle();
        if (nativeHandle == 0) {
            return;
        }

        // ensureSurfaceCreated passes a size to native only when the surface is new. Later size
        // changes while surfaceCreated is true are stored but not forwarded.
        ensureSurfaceCreated(nativeHandle);
    }

    @Override
    public void onDrawFrame() {
        // Held through the draw, so the camera thread's delete cannot free the handle meanwhile.
        synchronized (mLock) {
            // getNativeHandle takes mLock again; Java monitors are reentrant, so this nested lock
            // does not block.
            final long nativeHandle = getNativeHandle();
            if (nativeHandle == 0) {
                return;
            }
            // Creates the native surface lazily on the first frame when onSurfaceChanged returned
            // before doing so.
            ensureSurfaceCreated(nativeHandle);
            nativeBridge.nativeDrawFrame(nativeHandle);
            updateFps();
        }
    }

    @Override
    public void onEndDrawFrame() {
        synchronized (mLock) {
            final long nativeHandle = getNativeHandle();
            if (nativeHandle == 0) {
                return;
            }
            nativeBridge.nativeEndDrawFrame(nativeHandle);
        }
    }

    /**
     * Rejects a zero address and non-positive sizes, then forwards to native only while a handle
     * exists.
     */
    @Deprecated
    public void onRecordAudio(int audioBufAddr, int audioBufSize, int numChannels) {
        if (0 == audioBufAddr || 0 >= audioBufSize || 0 >= numChannels) {
            throw new IllegalArgumentException("audioBufAddr=" + audioBufAddr + " audioBufSize=" + audioBufSize + " numChannels=" + numChannels);
        }
        long handle = getNativeHandle();
        if (handle == 0) {
            return;
        }

        nativeBridge.nativeRecordAudio(handle, audioBufAddr, audioBufSize, numChannels);
    }

    @Override
    public void onDestroySurface() {
        // The flag is cleared even without a handle, so the next drawn frame sets the surface up
        // again.
        surfaceCreated = false;
        final long nativeHandle = getNativeHandle();
        if (nativeHandle == 0) {
            return;
        }
        nativeBridge.nativeDestroySurface(nativeHandle);
    }

    /**
     * Uses the last stored size, which is 0 by 0 if no size has been stored yet. Once the flag is
     * set, it stays set until onDestroySurface.
     */
    private void ensureSurfaceCreated(long handle) {
        if (!surfaceCreated) {
            nativeBridge.nativeSurfaceCreated(handle);

            nativeBridge.nativeSurfaceChanged(handle, surfaceWidth, surfaceHeight);

            surfaceCreated = true;
        }
    }

    @Override
    public void getStatus(int statusBufAddr) {
        // The int address is widened to long with sign extension, so a negative int becomes a
        // negative long.
        getStatus((long)statusBufAddr);
    }

    /**
     * Copies the native recognition result for clientVersion into the buffer at statusBufAddr,
     * then lets retryTargetRecognition decide whether target recognition must restart.
     */
    @Override
    public void getStatus(long statusBufAddr) {
        if (0 == statusBufAddr) {
            throw new IllegalArgumentException("statusBufAddr=" + statusBufAddr);
        }

        final long handle = getNativeHandle();
        if (handle == 0) {
            return;
        }
        nativeBridge.nativeGetRecognitionResult(handle, statusBufAddr, clientVersion);
        retryTargetRecognition();
    }

    @Override
    public boolean isStandardUIEnabled() {
        return visibilityController == null || visibilityController.isStandardUIEnabled();
    }

    @Override
    public void setStandardUIEnabled(boolean isEnabled) {
        if(visibilityController!=null) {
            visibilityController.setStandardUIEnabled(isEnabled);
        }
    }

    @Override
    public void setParameter(String key, String value) {
        // Only the "hashtag" key is stored and other keys are ignored; a null key throws
        // NullPointerException from equals.
        if (key.equals("hashtag")) {
            hashtag = value;
        }
    }

    /**
     * Image edit is always reported. Hand detection is added only when a handle exists and native
     * reports support, giving 0x01 | 0x02 = 0x03.
     */
    @Override
    public int getSupportedFeatures() {
        final long handle = getNativeHandle();
        if (handle == 0) {
            return SUPPORTED_FEATURE_IMAGE_EDIT;
        }

        boolean result = nativeBridge.nativeIsSupportedHandDetection(handle);

        if (!result) {
            return SUPPORTED_FEATURE_IMAGE_EDIT;
        }

        return SUPPORTED_FEATURE_IMAGE_EDIT | SUPPORTED_FEATURE_HAND_DETECTION;
    }

    @Override
    public Rect getSurfaceViewSize() {
        return surfaceViewSize;
    }

    @Override
    public Rect getSurfaceViewSizeExcludeRightArea() {
        return surfaceViewSizeExcludeRightArea;
    }

    /**
     * Sets mType on the shared eventInstance to the client's constant for this type, then invokes
     * onEvent with that same instance.
     */
    private void dispatchEvent(ArEffectClient.Event.Type type) {
        if (eventListener == null) {
            return;
        }
        ReflectionUtil.setFieldValue(eventInstance, fieldType, eventTypeObjects[type.ordinal()]);
        ReflectionUtil.invokeMethod(eventListener, methodEventListener, eventInstance);
    }

    /**
     * Skipped when the client gave no error listener, which is every client at version 5 or below.
     */
    private void notifyError(int error) {
        // Success is never reported.
        if (error == ERROR_CODE_NONE) {
            return;
        }
        if (errorListener == null || methodOnError == null) {
            return;
        }
        ReflectionUtil.invokeMethod(errorListener, methodOnError, error);
    }

    /**
     * Enables or disables native hand detection, then tells the UI listener if one is set.
     */
    private void setUseHandDetection(long handle, boolean use) {
        nativeBridge.nativeSetUseHandDetection(handle, use);
        if (handDetectionListener != null) {
            handDetectionListener.onSetUseHandDetection(use);
        }
    }

    /**
     * Acts only when the requested mode is TARGET, and uses only the first dictionary entry. If
     * loading fails, a dialog on the UI thread finishes the activity on OK or on cancel.
     */
    private void applyTargets(String[] targets) {
        if (!ArEffectClient.InitMode.TARGET.name().equals(initMode.name())) {
            return;
        }

        Uri uri = null;
        if (targets != null && targets.length > 0) {
            uri = Uri.parse(targets[0]);
        }
        boolean success = loadTargetFromUri(uri);
        if (success) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is skipped when the activity has already been destroyed by the time
                // the runnable runs.
                if (activity.isDestroyed()) {
                    return;
                }

                Resources res = coreContext.getResources();
                String package_name = coreContext.getPackageName();

                // The message text is looked up by name in the core's own resources, not the
                // app's.
                int resid = res.getIdentifier("error_other_text", "string", package_name);
                String error_msg = res.getString(resid);

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setMessage(error_msg);

                alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                });

                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        activity.finish();
                    }
                });

                alertDialog.show();
            }
        });
    }

    /**
     * Maps native results from nativeSetTarget to client error codes; any result not listed
     * becomes ERROR_CODE_UNKNOWN.
     */
    private static final SparseIntArray errorCodeMap = new SparseIntArray();

    static {
        // Native 0 maps to ERROR_CODE_NONE; the other keys map specific native results to
        // dictionary and memory errors.
        errorCodeMap.append(0, ERROR_CODE_NONE);
        errorCodeMap.append(-2138308589, ERROR_CODE_DICTIONARY_CORRUPTED);
        errorCodeMap.append(-2138308596, ERROR_CODE_DICTIONARY_INCOMPATIBLE);
        errorCodeMap.append(-2138308606, ERROR_CODE_OUT_OF_MEMORY);
    }

    private boolean loadTargetFromUri(Uri uri) {
        String packageName = applicationContext.getPackageName();
        if (uri == null || !uri.toString().startsWith("android.resource://" + packageName + "/raw/")) {
            Log.e("ArEffectFw", "Unexpected resource name was passed.");
            notifyError(ERROR_CODE_DICTIONARY_UNAVAILABLE);
            return false;
        }

        String resourceName = uri.getLastPathSegment();
        Activity activity = this.activity;
        Resources resources = activity.getResources();
        // getIdentifier returns 0 for an unknown name, which is reported as
        // ERROR_CODE_DICTIONARY_UNAVAILABLE.
        int resourceId = resources.getIdentifier(resourceName, "raw", activity.getPackageName());

        if (resourceId == 0) {
            Log.e("ArEffectFw", "Resource name not found : " + resourceName);
            notifyError(ERROR_CODE_DICTIONARY_UNAVAILABLE);
            return false;
        }

        InputStream is;
        try {
            is = applicationContext.getResources().openRawResource(resourceId);
        } catch (Resources.NotFoundException e) {
            Log.e("ArEffectFw", "Could not find resource: " + e.toString());
            notifyError(ERROR_CODE_DICTIONARY_UNAVAILABLE);
            return false;
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                byte readBuffer[] = new byte[1024];
                // Copies the stream in 1024-byte chunks until read returns -1, so the resource may
                // be of any size that fits in memory.
                for (int readSize = 0; (readSize = is.read(readBuffer)) > -1;) {
                    baos.write(readBuffer, 0, readSize);
                }
                byte[] targetData = baos.toByteArray();

                long handle = getNativeHandle();
                // Without a handle the result stays ERROR_CODE_UNKNOWN, and false is returned with
                // no error reported.
                int error = ERROR_CODE_UNKNOWN;
                if (handle != 0) {
                    error = nativeBridge.nativeSetTarget(handle, targetData);
                    // Any native result missing from errorCodeMap becomes ERROR_CODE_UNKNOWN and
                    // is reported to the client.
                    error = errorCodeMap.get(error, ERROR_CODE_UNKNOWN);
                    if (error != ERROR_CODE_NONE) {
                        notifyError(error);
                    }
                }

                return error == ERROR_CODE_NONE;
            } catch (IOException e) {
                Log.e("ArEffectFw", "Could not read resource: " + e.toString());
                // A read failure returns false and is only logged; notifyError is not called.
                return false;
            } finally {
                try {
                    baos.close();
                } catch (IOException ignored) {
                }
            }

        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Native session steps passed to CameraOpenThread. Each step except create does nothing when
     * no handle exists.
     */
    private final @NonNull CameraOpenThread.Executor cameraExecutor = new CameraOpenThread.Executor() {
        @Override
        public void create(Enum<?> initMode, String[] targets) {
            final long nativeHandle = createNativeHandle(initMode);
            if (nativeHandle == 0) {
                return;
            }
            applyTargets(targets);
            if ((requestedFeatures & CoreImpl.SUPPORTED_FEATURE_HAND_DETECTION) ==
                    CoreImpl.SUPPORTED_FEATURE_HAND_DETECTION) {
                setUseHandDetection(nativeHandle, true);
            }
        }

        @Override
        public void setGlView(GLSurfaceView glView) {
            final long nativeHandle = getNativeHandle();
            if (nativeHandle == 0) {
                return;
            }
            nativeBridge.nativeSetGLView(nativeHandle, glView);
        }

        // In a non-TARGET mode with a saved scene map, the native engine is first restarted in
        // mode 0, which is TARGET in toNativeInitMode. currentInitMode then records TARGET so
        // later opens skip the restart, and the map is loaded. The engine is resumed in every
        // case.
        @Override
        public void open() {
            final long handle = getNativeHandle();
            if (handle == 0) {
                return;
            }
            File ismf = new File(sceneMapPath);
            if (ismf.exists() && !isTargetMode(initMode)) {
                if (!isTargetMode(currentInitMode)) {
                    nativeBridge.nativeRestartSmart(handle, applicationContext, 0);
                    currentInitMode = ArEffectClient.InitMode.TARGET;
                }

                nativeBridge.nativeLoadSceneMap(handle, sceneMapPath);
            }

            nativeBridge.nativeResume(handle, null);
        }

        // In non-TARGET modes the scene map is saved before pausing; open later loads that file.
        // Clearing recognitionPending lets retryTargetRecognition schedule a retry again after the
        // next resume.
        @Override
        public void close() {
            final long handle = getNativeHandle();
            if (handle == 0) {
                return;
            }
            if (!isTargetMode(initMode)) {
                nativeBridge.nativeSaveSceneMap(handle, sceneMapPath);
            }
            nativeBridge.nativePause(handle);
            recognitionPending = false;
        }

        @Override
        public void delete() {
            destroyNativeHandle();
        }

        // Pausing and resuming makes native apply the camera face set earlier by
        // nativeSetUseFrontCamera; then CAMERA_CHANGED is sent to the client.
        @Override
        public void changeCamera() {
            final long handle = getNativeHandle();
            if (handle == 0) {
                return;
            }
            nativeBridge.nativePause(handle);
            nativeBridge.nativeResume(handle, null);
            dispatchEvent(ArEffectClient.Event.Type.CAMERA_CHANGED);

        }

        // Applies a new mode, camera, targets and feature mask to the existing handle. When
        // will_reopen is set and the camera or targets changed, the steps are wrapped in a native
        // pause and resume. The order is pause, restart for a mode change, apply targets, resume.
        @Override
        public void recreate(Enum<?> initMode, String[] targets, int cameraId, int requestedFeature, boolean will_reopen) {
            final long handle = getNativeHandle();
            if (handle == 0) {
                return;
            }

            // The new mode is compared with currentInitMode rather than initMode. For example, if
            // a scene map moved the engine to TARGET while HFG was requested, recreating with HFG
            // counts as a change and restarts native with 1.
            boolean modeChanged = !currentInitMode.equals(initMode);
            CoreImpl.this.initMode = initMode;
            currentInitMode = initMode;

            boolean cameraChanged = false;
            // Any id other than CAMERA_FACING_BACK means the front camera. cameraId is updated
            // only when the front/back choice actually changes.
            boolean useFrontCamera = cameraId != Camera.CameraInfo.CAMERA_FACING_BACK;
            if (CoreImpl.useFrontCamera != useFrontCamera) {
                CoreImpl.useFrontCamera = useFrontCamera;

                CoreImpl.this.cameraId = cameraId;

                nativeBridge.nativeSetUseFrontCamera(handle, CoreImpl.useFrontCamera);
                cameraChanged = true;
            }

            // New targets count only when some are given and the new mode is TARGET.
            boolean targetsChanged = (targets != null) && isTargetMode(initMode);

            CoreImpl.this.requestedFeatures = requestedFeature;
            // Hand detection is set explicitly both ways, so clearing the bit in the mask also
            // turns it off in native.
            if ((requestedFeatures & SUPPORTED_FEATURE_HAND_DETECTION) == SUPPORTED_FEATURE_HAND_DETECTION) {
                setUseHandDetection(handle, true);
            } else {
                setUseHandDetection(handle, false);
            }

            if (will_reopen && (cameraChanged || targetsChanged)) {
                nativeBridge.nativePause(handle);
            }

            if (modeChanged) {
                int initModeInt = toNativeInitMode(initMode);
                nativeBridge.nativeRestartSmart(handle, applicationContext, initModeInt);
            }

            if (targetsChanged) {
                applyTargets(targets);
            }
            if (will_reopen && (cameraChanged  || targetsChanged)) {
                nativeBridge.nativeResume(handle, null);
            }

        }

        @Override
        public void onCameraOpened() {
            if (resumeListener != null) {
                resumeListener.onResume();
            }
        }
    };

    /**
     * Interface handed to the standard UI factory. Most of its methods read shared state or call
     * native only while a handle exists, and return 0, null, -1 or an empty array otherwise.
     */
    private final StandardUiApi standardUi = new StandardUiApi() {
        private StandardUiApi.CaptureListener captureListener = null;

        // Needs a handle and an opened camera. When the engine is in TARGET only because of a
        // scene map, it recreates the session in the requested mode, marks recognition pending and
        // deletes the map so the next open does not switch again. Otherwise native recognition is
        // reset. RESET is dispatched in both cases.
        @Override
        public void resetRecognition() {
            long handle = getNativeHandle();
            if (handle != 0 && cameraThread.isCameraOpened()) {

                if (isTargetMode(currentInitMode) && !isTargetMode(initMode)) {
                    cameraThread.recreate2(cameraExecutor, initMode, targetDictionaries, cameraId, requestedFeatures);
                    recognitionPending = true;
                    File ismf = new File(sceneMapPath);
                    if (ismf.exists()) {
                        ismf.delete();
                    }
                } else {
                    nativeBridge.nativeResetRecognition(handle);
                }

                dispatchEvent(ArEffectClient.Event.Type.RESET);
            }
        }

        @Override
        public void changeCamera(int id) {
            long handle = getNativeHandle();
            if (handle == 0) {
                return;
            }

            // Returns early when the front/back choice is unchanged. Otherwise native is told
            // first, and then the camera thread runs the executor's changeCamera, which pauses,
            // resumes and sends CAMERA_CHANGED.
            boolean useFrontCamera = id != Camera.CameraInfo.CAMERA_FACING_BACK;
            if (CoreImpl.useFrontCamera == useFrontCamera) {
                return;
            }
            CoreImpl.useFrontCamera = useFrontCamera;
            CoreImpl.this.cameraId = id;

            nativeBridge.nativeSetUseFrontCamera(handle, CoreImpl.useFrontCamera);
            cameraThread.changeCamera2(cameraExecutor);
        }

        @Override
        public int getCameraId() {
            return useFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        @Override
        public float getFieldOfViewY(){
            long handle = getNativeHandle();
            if (handle != 0) {
                return nativeBridge.nativeGetFieldOfViewY(handle);
            }
            return 0.0f;
        }

        @Override
        public float getStillImageFieldOfViewY() {
            long handle = getNativeHandle();
            if (handle != 0) {
                return nativeBridge.nativeGetStillImageFieldOfViewY(handle);
            }
            return 0.0f;
        }

        // Requires a handle and an opened camera. NativeBridge.setState hands native the current
        // surface size and the callbacks for this capture before the picture is requested.
        @Override
        public void takePicture(File path) {
            long handle = getNativeHandle();

            if (handle == 0 || !cameraThread.isCameraOpened()) {
                return;
            }
            NativeBridge.setState(nativeBridge, handle, surfaceWidth, surfaceHeight, captureCallback, captureListener, textureTarget);
            nativeBridge.nativeTakePicture(handle, path.toString());
        }

        @Override
        public void requestSavePicture(boolean save) {
            long handle = getNativeHandle();
            if (handle != 0) {
                nativeBridge.nativeRequestSavePicture(handle, save);
            }
        }

        @Override
        public void abortSavePicture() {
            long handle = getNativeHandle();
            if (handle != 0) {
                nativeBridge.nativeAbortSavePicture(handle);
            }
        }

        @Override
        public int getNumberOfThemes() {
            // Rescans the catalog on every call, which also refreshes themeIndex.
            return loadThemes();
        }

        @Override
        public StandardApi.ThemeEntry getThemeEntry(int index) {
            return mThemeCatalog.getThemeEntry(index);
        }

        // Builds an intent from the theme entry. If no activity resolves it, the method logs and
        // keeps the current activity; otherwise it starts the theme and finishes this activity.
        @Override
        public void changeTheme(int index) {
            ThemeRegistry.ThemeInfo theme = mThemeCatalog.getThemeInfo(index);
            Intent intent = createThemeIntent(theme);
            if (coreContext.getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
                Log.w("ArEffectFw", "No matching activity for theme: " + theme.packageName);
                return;
            }
            activity.startActivity(intent);
            activity.finish();
        }

        @Override
        public int getCurrentThemeIndex() {
            return themeIndex;
        }

        // Applies each non-null field of the theme entry, then adds the camera bundle through
        // setupIntentParameters. setFlags replaces any flags set earlier with
        // FLAG_ACTIVITY_NO_ANIMATION alone.
        private Intent createThemeIntent(ThemeRegistry.ThemeInfo theme) {
            Intent intent = new Intent();
            if (theme.packageName != null) {
                intent.setPackage(theme.packageName);
            }
            if (theme.action != null) {
                intent.setAction(theme.action);
            }
            if (theme.categories != null) {
                for (String category : theme.categories) {
                    intent.addCategory(category);
                }
            }
            if (theme.data != null) {
                intent.setData(Uri.parse(theme.data));
            }
            if (theme.activityClassName != null) {
                intent.setClassName(theme.packageName, theme.activityClassName);
            }
            if (theme.extras != null) {
                intent.putExtras(theme.extras);
            }
            setupIntentParameters(intent);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            return intent;
        }

        @Override
        public void setCaptureListener(StandardUiApi.CaptureListener listener) {
            this.captureListener = listener;
        }

        @Override
        public boolean isCameraOpened() {
            long handle = getNativeHandle();
            return handle != 0 && nativeBridge.nativeIsCameraOpened(handle);
        }

        @Override
        public int getDeviceOrientation() {
            long handle = getNativeHandle();
            if (handle != 0) {
                return nativeBridge.nativeGetDeviceOrientation(handle);
            }
            return 0;
        }

        // Before the camera thread exists, as after a denied theme permission, the values are only
        // stored. Otherwise the recreate runs through the camera thread and the executor's
        // recreate.
        @Override
        public void recreate(Enum<?> initMode, String[] targets, int cameraId, int requestedFeatures) {
            if (cameraThread == null) {
                // camera thread not started yet; keep the values for its creation
                CoreImpl.this.initMode = initMode;
                CoreImpl.this.cameraId = cameraId;
                CoreImpl.this.requestedFeatures = requestedFeatures;
                CoreImpl.this.targetDictionaries = targets;
            } else {
                cameraThread.recreate2(cameraExecutor, initMode, targets, cameraId, requestedFeatures);
            }
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public Context getCoreContext() {
            return coreContext;
        }

        @Override
        public String getTermsOfUse() {
            return termsOfUse;
        }

        @Override
        public String getEula() {
            return eula;
        }

        @Override
        public void setupIntentParameters(Intent intent) {
            final Bundle bundle = new Bundle();
            // Writes the current static choice as a camera constant, which createNativeHandle in
            // the next activity reads back from EXTRA_LAST_STATUS.
            bundle.putInt("cameraId", useFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT
                    : Camera.CameraInfo.CAMERA_FACING_BACK);
            intent.putExtra(EXTRA_LAST_STATUS, bundle);
        }

        // Calls the client's callback before the native call and stores its result in the static
        // videoRecordingResult. The method returns native's result, or 0 without a handle.
        @Override
        public int onStartVideoRecording() {
            if (videoRecordingCallback != null) {
                videoRecordingResult = videoRecordingCallback.onStartVideoRecording();
            } else {
                videoRecordingResult = 0;
            }

            final long nativeHandle = getNativeHandle();
            return nativeHandle != 0 ? nativeBridge.nativeOnStartVideoRecording(nativeHandle)
                    : 0;
        }

        @Override
        public void onEndVideoRecording() {
            if (videoRecordingCallback != null) {
                videoRecordingCallback.onEndVideoRecording();
            }

            final long nativeHandle = getNativeHandle();
            if (nativeHandle != 0) {
                nativeBridge.nativeOnEndVideoRecording(nativeHandle);
            }
        }

        @Override
        public void onMenuButtonPressed() {
            dispatchEvent(ArEffectClient.Event.Type.MENU_BUTTON_PRESSED);
        }

        @Override
        public void setStandardUiVisibilityController(StandardUiApi.StandardUiVisibilityController controller) {
            visibilityController = controller;
        }

        @Override
        public int getClientVersion() {
            return clientVersion;
        }

        @Override
        public String getParameter(String key) {
            if (key.equals("hashtag")) {
                return hashtag;
            }
            return null;
        }

        @Override
        public void onPause() {
            // PAUSE and RESUME events go only to clients above version 3; START_EDIT and END_EDIT
            // below go only to those above 5.
            if(getClientVersion()>3) {
                dispatchEvent(ArEffectClient.Event.Type.PAUSE);
            }

        }

        @Override
        public void onResume() {
            if(getClientVersion()>3) {
                dispatchEvent(ArEffectClient.Event.Type.RESUME);
            }

        }

        @Override
        public void onStartEdit() {
            if(getClientVersion()>5) {
                dispatchEvent(ArEffectClient.Event.Type.START_EDIT);
            }
        }

        @Override
        public void onEndEdit() {
            if(getClientVersion()>5) {
                dispatchEvent(ArEffectClient.Event.Type.END_EDIT);
            }
        }

        @Override
        public void setResumeListener(StandardUiApi.ResumeListener listener) {
            resumeListener = listener;
        }

        @Override
        public int getSurfaceWidth() {
            return surfaceWidth;
        }

        @Override
        public int getSurfaceHeight() {
            return surfaceHeight;
        }

        @Override
        public void setCameraErrorListener(StandardUiApi.CameraErrorListener listener) {
            // Stored in a static field of NativeBridge, so the latest listener set replaces any
            // earlier one.
            NativeBridge.cameraErrorListener = listener;
        }

        @Override
        public void showFpsView() {
            // Each call creates a new overlay; updateFps then posts draw and camera rates to it.
            fpsOverlay = new DebugOverlay(activity, CoreImpl.this);
        }

        @Override
        public int getDrawFps() {
            return drawFps;
        }

        @Override
        public float[] getFacePartsResult() {
            final long nativeHandle = getNativeHandle();
            // Returns null without a handle, while the age and gender queries below return empty
            // arrays and getHandsNumber returns -1.
            return nativeHandle != 0 ? nativeBridge.nativeGetPartsResult(nativeHandle) : null;
        }

        @Override
        public int[] getFaceAge() {
            final long nativeHandle = getNativeHandle();
            return nativeHandle != 0 ? nativeBridge.nativeGetFaceAge(nativeHandle) : new int[0];
        }

        @Override
        public int[] getFaceGender() {
            final long nativeHandle = getNativeHandle();
            return nativeHandle != 0 ? nativeBridge.nativeGetFaceGender(nativeHandle) : new int [0];
        }

        @Override
        public boolean isSurfaceRecognized() {
            final long nativeHandle = getNativeHandle();
            return nativeHandle != 0 && nativeBridge.nativeIsSurfaceRecognized(nativeHandle);
        }

        @Override
        public int getHandsNumber() {
            final long nativeHandle = getNativeHandle();
            return nativeHandle != 0 ? nativeBridge.nativeGetHandsNumber(nativeHandle) : -1;
        }

        @Override
        public Enum<?> getInitMode() {
            return initMode;
        }

        // Struct form of getStatus: it reads the native result into statusBufAddr and then checks
        // whether target recognition needs a retry.
        @Override
        public void getRecognitionResult(long statusBufAddr) {
            final long handle = getNativeHandle();
            if (handle != 0) {
                nativeBridge.nativeGetRecognitionStructResult(handle, statusBufAddr);
                retryTargetRecognition();
            }

        }

        @Override
        public boolean isRequestedImageEdit() {
            return (requestedFeatures & SUPPORTED_FEATURE_IMAGE_EDIT) == SUPPORTED_FEATURE_IMAGE_EDIT;
        }

        @Override
        public void setUseHandDetectionListener(StandardUiApi.UseHandDetectionListener listener) {
            handDetectionListener = listener;
        }

        @Override
        public void setGlView(GLSurfaceView glView) {
            // Passed through the camera thread, so nativeSetGLView runs through the executor's
            // setGlView and only when a handle exists.
            cameraThread.setGlView2(cameraExecutor, glView);
        }

        @Override
        public void setGlViewSize(Rect surfaceViewSize) {
            // Stores the rectangle, then reuses onSurfaceChanged with its size, which throws for
            // an empty rectangle.
            CoreImpl.this.surfaceViewSize = surfaceViewSize;
            onSurfaceChanged(surfaceViewSize.width(), surfaceViewSize.height());
        }

        @Override
        public void setGlViewSizeExcludeRightArea(Rect surfaceViewSize) {
            CoreImpl.this.surfaceViewSizeExcludeRightArea = surfaceViewSize;
        }

    };

    /**
     * Counts frames and, once at least 1000 ms have passed, computes rates over the window. For
     * example, 45 frames in 1500 ms gives 45 * 1000 / 1500 = 30 fps. Windows longer than 2000 ms
     * are dropped without updating, and the first call always lands there because fpsWindowStart
     * starts at 0. The counter and window restart in both cases.
     */
    private void updateFps() {
        frameCounter++;

        long now = SystemClock.uptimeMillis();
        long d = now - fpsWindowStart;
        if (d >= 1000) {

            if (d <= 2000) {// too long windows is ignored
                int cameraFps = (int)(getCameraFrameCount() * 1000 / d);
                drawFps = (int)(frameCounter * 1000 / d);

                if (fpsOverlay != null) {
                   fpsOverlay.postUpdate(drawFps, cameraFps);
                }
            }
            frameCounter = 0;
            fpsWindowStart = now;
        }
    }

    static void setPendingTask(Runnable r) {
        // Replaces any task not yet run by onUpdate.
        pendingTask = r;
    }

    /**
     * Null until the constructor acquires it, and it stays null when the theme permission is
     * denied.
     */
    private CameraOpenThread cameraThread;

    private boolean isTargetMode(Enum<?> initMode) {
        return ArEffectClient.InitMode.TARGET.name().equals(initMode.name());
    }


    /**
     * Restarts target recognition once when tracking has not begun. It applies only with no
     * recreate pending, the engine in TARGET mode and the back camera. Native state 2 ends the
     * wait. Otherwise the first call after a resume starts a timer, and a call more than 1000 ms
     * later requests a recreate; for example, a start at 5000 ms and a call at 6001 ms gives 1001.
     * recognitionPending then blocks further retries until close clears it.
     */
    private void retryTargetRecognition() {
        if (!recognitionPending && isTargetMode(currentInitMode)
                && !useFrontCamera) {
            final long handle = getNativeHandle();

            if (nativeBridge.nativeState(handle) == 2) {
                waitingForTracking = false;
                return;
            }

            if (waitingForTracking) {

                // recreate once no tracking has started within a second
                if (recognitionWaitStart == 0) {
                    recognitionWaitStart = SystemClock.uptimeMillis();
                }
                if (SystemClock.uptimeMillis() - recognitionWaitStart > 1000) {

                    recognitionPending = true;
                    cameraThread.recreate2(cameraExecutor, initMode, targetDictionaries, cameraId, requestedFeatures);
                }
            }
        }
    }

    /**
     * Set when a recreate has been requested by retryTargetRecognition or resetRecognition;
     * cleared by the executor's close.
     */
    private boolean recognitionPending;

    /**
     * 0 means the one-second wait has not started since the last resumeCamera.
     */
    private long recognitionWaitStart;

    /**
     * Returns -1 without a handle; updateFps calls it only inside onDrawFrame, where a handle
     * exists.
     */
    int getCameraFrameCount() {
        final long handle = getNativeHandle();
        if (handle == 0) {
            return -1;
        }
        return nativeBridge.nativeCameraFrameCount(handle);
    }

    int getNativeState() {
        final long handle = getNativeHandle();
        if (handle == 0) {
            return -1;
        }
        return nativeBridge.nativeState(handle);
    }
    /**
     * Native session handle, 0 when none exists. It is read and written under mLock by
     * getNativeHandle, createNativeHandle and destroyNativeHandle.
     */
    private long nativeHandle;
    /**
     * Core API version, logged by the static initializer when the class loads.
     */
    static int getApiVersion() {
        return 8;
    }

}
