/*
 * Drives a native AR rendering engine from Java: the UI side queues a theme path and package, and
 * run(), called once per frame on the thread that called initialize(), applies them, counts down
 * reload requests, initializes or tears down the native engine, and renders a frame. Two locks
 * split the state. reloadMutex guards the values handed over from the UI: the next path and
 * package, the reload countdown, the allow flag and the scene-reload flag. mutex guards what run()
 * renders with: the current path and package, screen geometry, and the still and stop flags. run()
 * takes these locks one after another, never nested. setLoadingState drives the progress indicator
 * and removes the theme splash that setPath places over the MainUi view.
 */
package com.drararel.kmy;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velnenor.androidapp.cameraaddon.areffect.MainUi;
import com.velnenor.androidapp.cameraaddon.areffect.R;
import com.velnenor.androidapp.cameraaddon.areffect.Util;
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage.DownloadPackageManager;
import com.velnenor.areffect.ArEffectClient;

import java.lang.ref.WeakReference;

public class KmyRender {
    /**
     * Stores the asset manager in a public static field for code that reads mAssetMgr.
     */
    public static void setAssetMgr(AssetManager mgr) {
        KmyRender.mAssetMgr = mgr;
    }

    public static native void appFinalize();

    public static native void appInitialize(final String args);

    public static native void entryAccelerometerEvent(int id, float x, float y, float z);

    @SuppressWarnings("unused")
    public static String onContinuousPanning(final String jsonStr) {
        return "";
    }

    public static native void entryFinalize();

    public static native int getFreeVramSize();

    public static native void entryInitialize(final String packageName);

    public static native void entryRun(boolean prvNowLoading);

    public static native void entrySetVramSize(int vramSize);

    public static native void entryTouchEventMulti(int type, float x, float y, int id);

    /**
     * Returns null when clearGLThread has run, when initialize() has never run, or when the
     * recorded thread has been collected, since only a weak reference is kept.
     */
    public static Thread getGLThread() {
        final WeakReference<Thread> ref = sCurrentThread;
        return ref == null ? null : ref.get();
    }

    /**
     * A loading value of 0 means loading finished and a positive value means loading started;
     * either way the value is stored in sLoading, which gates reloads in run() and
     * setReloadARScene. The method returns false for every input.
     */
    public static boolean setLoadingState(int loading) {
        if(loading == 0) {
            // The finish counter only advances while startLoadingCount has set a start time;
            // cancelLoadingCount zeroes that time again.
            if(sLoadingStartTime != 0L) ++sLoadingFinishCount;

            boolean reload;
            synchronized(mutex) {
                reload = sReqReload;
            }

            // The splash is removed without fading only when a reload is pending and sTutorialNo
            // is -1, so the tutorial splash from setPath (sTutorialNo -7) stays up.
            if(sSplashView.get() != null && reload && KmyTutorial.sTutorialNo == -1) {
                KmyRender.hideSplash(false);
            }

            // sLoadingTime is zeroed after use, so a second finish report logs nothing.
            if(sLoadingTime != 0L) {
                if(KmyRender.sPutLoadingTime) Util.debugLog("AR_effect", "KMY Loading process time : " + Long.toString(System.currentTimeMillis() - sLoadingTime) + "ms");
                sLoadingTime = 0L;
            }

            Util.closeProgress();
        }

        synchronized(reloadMutex) {
            // A new load cancels any scene-reload request made before it started.
            if(loading > 0) sReloadARScene = false;
        }

        if(loading > 0) {
            sLoadingTime = System.currentTimeMillis();
            Util.showProgress();
        }

        sLoading = loading;
        return false;
    }

    /**
     * Views may only be touched on the UI thread, so all work is posted there; with no activity
     * nothing happens.
     */
    public static void hideSplash(final boolean animate) {
        final Activity activity = Util.getActivity();
        if(activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(animate) {
                    final ViewGroup g = KmyRender.sSplashView.get();
                    if(g == null) return;

                    // Fades the splash from opaque to transparent over 1000 ms after a 100 ms
                    // delay and removes it only when the animation ends.
                    final ObjectAnimator a = ObjectAnimator.ofFloat(g, "Alpha", 1.0F, 0.0F);
                    a.setStartDelay(100L);
                    a.setDuration(1000L);
                    a.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator arg0) {
                            hide();
                        }

                        @Override
                        public void onAnimationCancel(Animator arg0) {}

                        @Override
                        public void onAnimationRepeat(Animator arg0) {}

                        @Override
                        public void onAnimationStart(Animator arg0) {}
                    });

                    a.start();
                }
                else {
                    hide();
                }
            }

            // Both the weak reference and MainUi can be gone by the time this runs, so it rechecks
            // them. Clearing the reference lets setPath build a new splash for the next theme
            // change.
            void hide() {
                final MainUi main = MainUi.getSelf();
                final ViewGroup g = KmyRender.sSplashView.get();
                if(g == null || main == null) return;

                ((ViewGroup)main.getView()).removeView(g);
                KmyRender.sSplashView.clear();
            }
        });
    }

    public static native boolean loadPackage(final String pack);

    public static native void setDeviceRotationZ(float rotationZ);

    /**
     * Ignores its argument and returns 0 for every input.
     */
    public static int setFaceRegionDetectionEnable(int enable) {
        return 0;
    }

    public static native void setFovOffset(float fovOffset);

    /**
     * Arms the countdown that run() decrements: starting at 15, the reload first fires on the 16th
     * run() call.
     */
    void reload() {
        synchronized(reloadMutex) {
            this.mReqReloadTime = REQ_RELOAD_TIME;
        }
    }

    int getReloadTime() {
        return REQ_RELOAD_TIME;
    }

    /**
     * Accepted only while no load is in progress (sLoading is 0); otherwise the request is
     * silently dropped.
     */
    public static void setReloadARScene(boolean reloadARScene) {
        synchronized(reloadMutex) {
            if(sLoading == 0) {
                sReloadARScene = reloadARScene;
                if(reloadARScene) KmyAnalytics.clearFaceArray();
            }
        }
    }

    private static void clearReloadARSceneFlag() {
        sReloadARScene = false;
    }

    public static void startLoadingCount() {
        sLoadingStartTime = System.currentTimeMillis();
        sLoadingFinishCount = 0L;
    }

    public static void cancelLoadingCount() {
        sLoadingStartTime = 0L;
        sLoadingFinishCount = 0L;
    }

    public native void setGameSpeed(float gameSpeed, boolean bNoUpdate);

    /**
     * Records the calling thread as the GL thread. It stores the screen rectangle and then pushes
     * the stored values to the native side under the same lock, so they cannot change in between.
     */
    public void initialize(int x, int y, int width, int height, boolean stillFlag) {
        setGLThread(Thread.currentThread());
        KmyArFun.initBitmap();

        synchronized(mutex) {
            setScreenSize(x, y, width, height, stillFlag);
            setScreenSize(KmyRender.sScreenOffset.x, KmyRender.sScreenOffset.y, KmyRender.sScreenSize.x, KmyRender.sScreenSize.y);

            // With no package yet, no reload or reset is flagged.
            if(this.mPackage.equals("")) return;
            if(!this.mInitialized) {
                // On first start a reload is requested. On a later call, such as after the surface
                // is recreated, the next run() instead renders one frozen frame.
                this.mReqReload = true;
                sReqReload = this.mReqReload;
            }
            else {
                this.mResetted = true;
            }
        }
    }

    /**
     * Clearing sPath makes the next setPath see a changed path and show a splash. The next run()
     * resets the palette and reconfigures the framework for the queued theme.
     */
    public static void setThemeChanged() {
        synchronized(mutex) {
            KmyRender.sThemeChanged = true;
            KmyRender.sPath = "";
        }
    }

    private static void setScreenSize(int x, int y, int width, int height, boolean stillFlag) {
        synchronized(mutex) {
            KmyRender.sScreenOffset.x = x;
            KmyRender.sScreenOffset.y = y;
            KmyRender.sScreenSize.x = width;
            KmyRender.sScreenSize.y = height;
            KmyRender.sStillFlag = stillFlag;
        }
    }

    public static native void setScreenSize(int x, int y, int width, int height);

    public static native void setScreenInfoNative(float fov, float aspect, boolean stillFlag);

    /**
     * Per-frame step in three phases: read the queued UI state under reloadMutex, render and
     * possibly init or tear down under mutex, then clear consumed flags under reloadMutex. Because
     * nothing resets mReqReloadTime until an initialization happens, reload stays true on every
     * frame once the countdown fires, which the teardown-then-init sequence below relies on.
     */
    public void run() {
        int reloadTime = 0;
        String pack = null;
        String path = null;
        int reloadARScene = 0;
        boolean reload = false;
        boolean allowReload = false;

        synchronized(reloadMutex) {
            pack = this.mPackageNext;
            path = this.mPathNext;

            // Count down a pending reload request; it fires when the counter passes zero
            if(this.mReqReloadTime != -1) {
                --this.mReqReloadTime;

                // After firing, the counter sits at 0, so the next frame decrements it to -1 and
                // fires again. Example: reload() sets 15, frames 1 to 15 bring it to 0, frame 16
                // fires, and every frame after fires until phase three sets -1.
                if(this.mReqReloadTime == -1) {
                    this.mReqReloadTime = 0;
                    reload = true;
                }
            }

            allowReload = this.mAllowReloadNext;

            if(sReloadARScene) {
                KmyDetector.clearLinkedFaceIDList();
                KmyAnalytics.clearFaceArray();
                reloadARScene = 1;
            }
        }

        synchronized(mutex) {
            // The theme-change flag is consumed exactly once here, even if rendering below is
            // skipped.
            boolean themeChanged = KmyRender.sThemeChanged;
            KmyRender.sThemeChanged = false;
            if(themeChanged) {
                Util.resetPaletteItem();
                changeFrameworkParameters(path);
            }

            this.mPackage = pack;
            sPath = path;
            // mReqReload is overwritten every frame from the countdown, so a request set by
            // initialize() lasts only until the next run().
            this.mReqReload = reload;
            sReqReload = this.mReqReload;

            if(themeChanged && KmyBalloon.isReservedBalloonMessage()) {
                KmyBalloon.showReservedBalloonMessage();
            }

            if(this.mInitialized) {
                // While reset or stopped for the shutter, a frame is drawn at speed 0 with no
                // update and the speed is then restored, so the scene is shown but not advanced.
                if(this.mResetted || sStopFlag) {
                    this.setGameSpeed(0.0F, true);
                    KmyRender.entryRun(false);
                    this.setGameSpeed(1.0F, false);
                    this.mResetted = false;
                }
                else {
                    KmyRender.entryRun(false);
                }
            }

            // A load is started or torn down only when the UI allows reloads, a reload is due, no
            // load is running, a package is set and the UI is not locked.
            if(allowReload && this.mReqReload && sLoading <= 0 && !this.mPackage.equals("") && !Util.isUiLocked()) {
                if(!this.mInitialized) {
                    // Sequence for a fresh start: show progress, clear face tracking, set the VRAM
                    // budget, start the engine with the package, load downloaded packages, then
                    // start the app with the theme path as root.
                    sLoadingTime = System.currentTimeMillis();
                    Util.showProgress();
                    KmyDetector.clearLinkedFaceIDList();
                    KmyAnalytics.clearFaceArray();
                    KmyRender.entrySetVramSize(KmyRender.FULL_VRAM_SIZE);
                    KmyRender.entryInitialize(this.mPackage);
                    this.loadDownloadPackage();
                    KmyRender.appInitialize("-root " + KmyRender.sPath);
                    // Makes phase three disarm the countdown, which ends the repeated reload
                    // requests.
                    reloadTime = 1;
                    this.mInitialized = true;
                }
                else if(this.mInitialized && this.mReloadCount < 0) {
                    // Tear down now and re-initialize on a later frame
                    KmyRender.appFinalize();
                    KmyRender.entryFinalize();
                    KmySound.terminate();
                    // mReloadCount walks a teardown across frames. This frame finalizes, sets 1
                    // and decrements it to 0. On the next frame it is 0, so mInitialized is
                    // cleared and it becomes -1. On the frame after, the init branch runs. After
                    // each pass the count is negative again.
                    this.mReloadCount = 1;
                    if(!themeChanged && "avt001".equals(KmyRender.sPath)) {
                        KmyScan3d.clearSavedTransformValue();
                    }
                }

                if(this.mReloadCount == 0) {
                    this.mInitialized = false;
                }

                --this.mReloadCount;
            }
        }

        synchronized(reloadMutex) {
            if(reloadTime!=0) this.mReqReloadTime = -1;
            if(reloadARScene != 0) clearReloadARSceneFlag();
        }
    }

    /**
     * Only the avt001 and sticker paths load downloaded packages, each one in the order the
     * manager returns them.
     */
    void loadDownloadPackage() {
        synchronized(mutex) {
            if("avt001".equals(KmyRender.sPath) || "sticker".equals(KmyRender.sPath)) {
                for(final String pack : DownloadPackageManager.getInstance().getDlPackages()) {
                    KmyRender.loadPackage(pack);
                }
            }
        }
    }

    /**
     * The mask theme leaves the framework as it is. cmc001 and prt001 request camera id 1 with
     * features 3, and every other theme requests camera 0 with features 1.
     */
    private void changeFrameworkParameters(final String theme) {
        if("mask".equals(theme)) return;

        int cameraId = 0;
        int requestedFeatures = 1;
        if("cmc001".equals(theme) || "prt001".equals(theme)) {
            cameraId = 1;
            requestedFeatures = 3;
        }

        Util.changeFrameworkParameters(ArEffectClient.InitMode.HFG, null, cameraId, requestedFeatures);
    }

    /**
     * Counts frames within one wall-clock second and logs the count when the second value changes.
     */
    private void calcFps() {
        final int now = (int)(System.currentTimeMillis() / 1000L);
        ++this.mFrameCount;

        if (this.mNow != now) {
            Util.debugLog("Current FPS : " + this.mFrameCount);
            this.mFrameCount = 0;
            this.mNow = now;
        }
    }

    /**
     * Renders one frame without advancing the scene, and does nothing before initialization.
     */
    void runWoUpdate() {
        synchronized(mutex) {
            if (this.mInitialized) {
                this.setGameSpeed(0.0f, true);
                KmyRender.entryRun(false);
                this.setGameSpeed(1.0f, false);
            }
        }
    }

    /**
     * The native side and sound are shut down before mInitialized is cleared, so a concurrent
     * run() may still render until the flag changes.
     */
    void releaseResources() {
        KmyRender.appFinalize();
        KmyRender.entryFinalize();
        KmySound.terminate();

        synchronized (mutex) {
            this.mInitialized = false;
        }
    }

    /**
     * Resets both the current and the queued path and package. The next run() therefore copies an
     * empty package and no reload can start.
     */
    void resetStatus() {
        KmyRender.setPathForUI("/");
        synchronized (mutex) {
            this.mPackage = "";
            sPath = "/";
        }
        synchronized (reloadMutex) {
            this.mPackageNext = "";
            this.mPathNext = "/";
        }
    }

    /**
     * The GL thread reference is cleared first, so getGLThread returns null during teardown. The
     * stop flag is reset last so a later start renders normally.
     */
    void terminate() {
        clearGLThread();
        final long startTime = SystemClock.uptimeMillis();
        releaseResources();
        clearStaticFields();
        KmyArFun.termBitmap();
        Util.closeProgress();
        final long endTime = SystemClock.uptimeMillis() - startTime;

        if (KmyRender.sPutLoadingTime) {
            Util.debugLog("KMY Terminate process time : " + endTime + "ms");
        }
        synchronized (mutex) {
            KmyRender.sStopFlag = false;
        }
    }

    void destroy() {
        KmyRender.sSplashView.clear();
    }

    /**
     * sDefaultFOV is not reset here, so the FOV offset stays relative to the first FOV recorded.
     */
    private static void clearStaticFields() {
        synchronized (mutex) {
            KmyRender.sLoading = 0;
            KmyRender.sStillFlag = false;
            KmyAnalytics.clearFaceArray();
            KmyRender.sFaceFact = 0.0f;
        }
    }

    private static void setGLThread(final Thread thread) {
        KmyRender.sCurrentThread = new WeakReference<Thread>(thread);
    }

    private static void clearGLThread() {
        KmyRender.sCurrentThread = null;
    }

    /**
     * The FOV offset is default over current. Example: a default of 60 and a current of 45 give
     * 1.333. The face factor is aspect over 16:9, so 4:3 (1.333) gives 0.75.
     */
    void setScreenInfo(float fieldOfViewY, float aspect) {
        synchronized (mutex) {
            KmyRender.sFieldOfViewY = fieldOfViewY;
            KmyRender.sAspect = aspect;

            setScreenInfoNative(fieldOfViewY, aspect, KmyRender.sStillFlag);

            // The first call made while the default is still 0 records it, and later calls keep
            // that value.
            if (KmyRender.sDefaultFOV == 0.0f) {
                KmyRender.sDefaultFOV = fieldOfViewY;
            }
            KmyRender.setFovOffset(KmyRender.sDefaultFOV / KmyRender.sFieldOfViewY);

            KmyRender.sFaceFact = aspect / KmyRender.ASPECT_NORMAL;
            KmyDetector.setFaceFact(KmyRender.sFaceFact);
        }
    }

    /**
     * Reuses the last FOV and aspect given to setScreenInfo; before any such call, both are 0.
     */
    void setVideoMode(final boolean stillMode) {
        synchronized (mutex) {
            KmyRender.sStillFlag = stillMode;
            setScreenInfoNative(KmyRender.sFieldOfViewY, KmyRender.sAspect, KmyRender.sStillFlag);
        }
    }

    /**
     * The int parameter is ignored.
     */
    public static boolean getReloadARScene(final int i) {
        synchronized (reloadMutex) {
            return KmyRender.sReloadARScene;
        }
    }

    public static boolean getIsStillMode(final int i) {
        synchronized (mutex) {
            return KmyRender.sStillFlag;
        }
    }

    /**
     * The native codes are 0 down, 2 move, 1 up and 3 cancel. Every pointer in the event is sent
     * with the event's type. The continue statements move on to the next pointer, and other
     * actions send nothing.
     */
    public void onTouchEvent(final MotionEvent event) {
        final int action = event.getAction();
        for (int count = event.getPointerCount(), i = 0; i < count; ++i) {
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_DOWN: {
                    KmyRender.entryTouchEventMulti(0, event.getX(i), event.getY(i), event.getPointerId(i));
                    continue;
                }
                case MotionEvent.ACTION_MOVE: {
                    KmyRender.entryTouchEventMulti(2, event.getX(i), event.getY(i), event.getPointerId(i));
                    continue;
                }
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP: {
                    KmyRender.entryTouchEventMulti(1, event.getX(i), event.getY(i), event.getPointerId(i));
                    continue;
                }
                case MotionEvent.ACTION_CANCEL: {
                    KmyRender.entryTouchEventMulti(3, event.getX(i), event.getY(i), event.getPointerId(i));
                    continue;
                }
            }
        }
    }

    private static void setPathForUI(final String pathForUI) {
        KmyRender.sPathForUI = pathForUI;
    }

    /**
     * Queues the next theme for run() and aborts any native load in progress. A splash is added
     * only when the path differs from the one being rendered and none is already showing.
     */
    @SuppressLint("InflateParams")
    void setPath(final String pathNext, final String packageNext) {
        setPathForUI(pathNext);
        synchronized (reloadMutex) {
            this.mPathNext = pathNext;
            this.mPackageNext = packageNext;
        }

        abortLoading();
        boolean isChanged;
        synchronized (mutex) {
            isChanged = (KmyRender.sPath == null || !KmyRender.sPath.equals(pathNext));
        }
        if (isChanged && KmyRender.sSplashView.get() == null) {
            final Activity activity = Util.getActivity();
            final MainUi mainUi = MainUi.getSelf();
            if (mainUi == null || activity == null) {
                return;
            }
            int drawableId = -1;
            if ("kid001".equals(pathNext)) {
                drawableId = R.drawable.splash_marchen;
            }
            else if ("ntr001".equals(pathNext)) {
                drawableId = R.drawable.splash_dive;
            }
            else if ("adv001".equals(pathNext)) {
                drawableId = R.drawable.splash_dinosaur;
            }
            else if ("prt001".equals(pathNext)) {
                drawableId = R.drawable.splash_masquerad;
            }
            else if ("cmc001".equals(pathNext)) {
                drawableId = R.drawable.splash_comic;
            }
            else if ("avt001".equals(pathNext)) {
                drawableId = R.drawable.splash_avatar;
            }
            else {
            	// Unknown paths get no splash. The tutorial gets a plain background and a tutorial
            	// number other than -1, which keeps setLoadingState from removing it.
            	if("tutorial".equals(pathNext)) {
            		drawableId = R.drawable.bg_white;
            		KmyTutorial.sTutorialNo = -7;
            	}
            	else {
            		return;
            	}
            }
            final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) {
                return;
            }
            final RelativeLayout relativeLayout = (RelativeLayout) mainUi.getView();
            final ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.splash, relativeLayout, false);
            KmyRender.sSplashView = new WeakReference<ViewGroup>(viewGroup);
            // The splash covers the whole MainUi view.
            relativeLayout.addView(viewGroup, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            // Consuming every touch keeps input from reaching views under the splash while it is
            // shown.
            viewGroup.setOnTouchListener((view, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    view.performClick();
                }
                return true;
            });
            ((ImageView) viewGroup.findViewById(R.id.splash_view)).setImageResource(drawableId);
        }
    }

    void setAllowReload(boolean allowReload) {
        synchronized (reloadMutex) {
            this.mAllowReloadNext = allowReload;
        }
    }

    boolean isAllowReload() {
        synchronized (reloadMutex) {
            return this.mAllowReloadNext;
        }
    }

    void setShutterMode(boolean stopFlag) {
        synchronized (mutex) {
            // Sound is paused or resumed only on an actual change, so repeated calls with the same
            // flag have no effect on sound.
            if(KmyRender.sStopFlag != stopFlag) {
                KmySound.doPauseOrResume(stopFlag);
            }
            KmyRender.sStopFlag = stopFlag;
        }
    }

    void onChangedCamera() {
        if ("avt001".equals(sPathForUI)) {
            KmyScan3d.clearSavedTransformValue();
        }
    }

    /**
     * True only when the requested path equals the current UI path, that path is avt001, and the
     * engine is initialized.
     */
    boolean isSimpleResetTheme(final String pathForUI) {
        synchronized (mutex) {
            return KmyRender.sPathForUI.equals(pathForUI) && KmyRender.sPathForUI.equals("avt001") && this.mInitialized;
        }
    }

    /**
     * Clears face links and saved 3D transforms without reloading the engine.
     */
    void simpleReset() {
        KmyDetector.clearLinkedFaceIDList();
        KmyAnalytics.clearFaceArray();
        KmyScan3d.clearSavedTransformValue();
        KmyScan3d.transformSimpleReset();
    }

    /**
     * The int parameter is ignored; the last value from setNowFaceAction is returned.
     */
    public static int getNowFaceAction(final int i) {
        return KmyRender.sNowFaceAction;
    }

    public static void setNowFaceAction(final int sNowFaceAction) {
        KmyRender.sNowFaceAction = sNowFaceAction;
    }

    public static String getGridFlag(final String s) {
        return KmyRender.sGridFlag;
    }

    /**
     * Returns the value just stored.
     */
    public static String setGridFlag(final String sGridFlag) {
        return KmyRender.sGridFlag = sGridFlag;
    }

    /**
     * Logs the string and returns it unchanged.
     */
    public static String touchlog(final String s) {
        Util.debugLog("AR_effect", "KMY_TOUCH:" + s);
        return s;
    }

    public static void setPortrait(final boolean sIsPortrait) {
        KmyRender.sIsPortrait = sIsPortrait;
    }

    public static boolean isPortrait(final int i) {
        return KmyRender.sIsPortrait;
    }

    public static void setLoggingMode(final boolean sPutLoadingTime) {
        KmyRender.sPutLoadingTime = sPutLoadingTime;
    }

    public native void abortLoading();

    private static final int FULL_VRAM_SIZE = 268435456;
    private static final int LITE_VRAM_SIZE = 33554432;
    private static final float ASPECT_NORMAL = 1.7777778f;
    private boolean mInitialized;
    private boolean mResetted;
    private boolean mReqReload;
    private static final int SEND_AT_KMY_AND_FACE_OBJ_LOADED = 1;
    private static final int SEND_AT_AR_OBJ_LOADED = 2;
    /**
     * Number of run() decrements before a reload request fires; see reload().
     */
    private static final int REQ_RELOAD_TIME = 15;
    private static boolean sThemeChanged = true;
    public static AssetManager mAssetMgr = null;
    /**
     * Guards the state run() renders with. It is public, so code outside this class can lock it
     * too.
     */
    public static final Object mutex = new Object();
    /**
     * Guards values handed from the UI to run().
     */
    private static final Object reloadMutex = new Object();
    private static boolean sReqReload;
    private static boolean sReloadARScene = false;
    private String mPackage;
    private String mPathNext;
    private String mPackageNext;
    private boolean mAllowReloadNext;
    /**
     * Frame-step counter for tearing down and re-initializing; see run().
     */
    private int mReloadCount;
    private static float sFaceFact = 0.0f;
    /**
     * Last value given to setLoadingState; a positive value blocks reloads and scene-reload
     * requests.
     */
    private static int sLoading = 0;
    private static float sFieldOfViewY;
    private static float sAspect;
    private static float sDefaultFOV;
    private int mFrameCount;
    private int mNow;
    static boolean sStopFlag;
    public static final int OBJECT_TYPE_FACE = 0;
    public static final int OBJECT_TYPE_HEAD = 1;
    public static final int OBJECT_TYPE_FREE = 2;
    public static final int OBJECT_TYPE_FOOD = 3;
    public static final String GRID_FLAG_NORMAL = "0";
    public static final String GRID_FLAG_INVISIBLE = "1";
    public static final String GRID_FLAG_VISIBLE = "2";
    /**
     * Weak, so a finished thread can be collected; null after clearGLThread.
     */
    private static WeakReference<Thread> sCurrentThread;
    static String sPath;
    static String sPathForUI;
    public static final Point sScreenSize;
    public static final Point sScreenOffset;
    static boolean sStillFlag;
    /**
     * -1 means no reload is pending; any other value counts down in run().
     */
    private int mReqReloadTime;
    /**
     * Weak, so a removed splash view can be collected; never null itself, only its referent.
     */
    static WeakReference<ViewGroup> sSplashView;
    private static boolean sPutLoadingTime = false;
    private static long sLoadingTime = 0L;
    private static long sLoadingStartTime = 0L;
    private static long sLoadingFinishCount = 0L;
    static boolean sIsPortrait;
    private static int sNowFaceAction;
    private static String sGridFlag;

    static {
        KmyRender.sFieldOfViewY = 0.0f;
        KmyRender.sAspect = 0.0f;
        KmyRender.sDefaultFOV = 0.0f;
        KmyRender.sPath = "/";
        KmyRender.sPathForUI = "/";
        sScreenSize = new Point();
        sScreenOffset = new Point();
        KmyRender.sStillFlag = false;
        // An empty reference lets callers use get() without a null check on the field.
        KmyRender.sSplashView = new WeakReference<ViewGroup>(null);
        KmyRender.sIsPortrait = false;
        KmyRender.sGridFlag = "0";
    }

    public KmyRender() {
        this.mInitialized = false;
        this.mResetted = false;
        this.mReqReload = false;
        this.mPackage = "";
        this.mPathNext = "/";
        this.mPackageNext = "";
        this.mAllowReloadNext = true;
        // Starting negative lets the first teardown pass in run() begin.
        this.mReloadCount = -1;
        this.mFrameCount = 0;
        this.mNow = 0;
        // No reload is pending until reload() is called.
        this.mReqReloadTime = -1;
    }
}
