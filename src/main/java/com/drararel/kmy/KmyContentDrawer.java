/*
 * Adapts the ContentDrawer render callbacks to one KmyRender instance and restarts that renderer
 * whenever the vertical field of view changes. Per-object state such as position, rotation, scale,
 * motion and deco is read and written through static KmyScan3d calls for object index 0. Picture
 * capture temporarily re-initializes the same renderer at the picture size, and
 * onPictureDrawFinished must follow to restore the screen size. GIF capture advances the game
 * clock by frame differences at 60 frames per second and reads pixels back into a scaled bitmap.
 * The release and render-through flags set by other calls take effect on the next drawn frame.
 */
package com.drararel.kmy;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.util.Log;
import android.view.MotionEvent;

import com.draratro.smartar.devapp.ContentDrawer;
import com.velnenor.androidapp.cameraaddon.areffect.AREffectUiFragment;
import com.velnenor.androidapp.cameraaddon.areffect.Util;
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage.DownloadPackageManager;
import com.velnenor.areffect.StandardUiApi;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class KmyContentDrawer implements ContentDrawer {

    public interface KmyOnDrawFrameCallbackIf {
        void onComplete(Bitmap bitmap);
    }

    private final KmyRender mRender;
    private int mScreenX;
    private int mScreenY;
    private int mScreenWidth;
    private int mScreenHeight;
    private boolean mUseAR;
    private boolean mIsStarted;
    private float mLastFovy;
    private int mPrevDrawFrame;
    private boolean mReleaseResourcesFlag;
    private boolean mThroughRendering;

    /**
     * The asset manager is handed to KmyRender statically before the renderer is constructed, and
     * without AR KmyScan3d is switched to its non-AR plugin functions.
     */
    public KmyContentDrawer(Context context, AssetManager assetMgr, boolean useAR) {
        mUseAR = useAR;
        KmyRender.setAssetMgr(assetMgr);
        mRender = new KmyRender();
        updateMetaInfo(context, assetMgr);
        if (!mUseAR) {
            KmyScan3d.setPluginFuncForWithoutAR();
        }
    }

    private void updateMetaInfo(Context context, AssetManager assetMgr) {
        DownloadPackageManager.getInstance().findDlPackage(context, assetMgr, mUseAR);
    }

    public void loadDownloadPackage(Context context, AssetManager assetMgr) {
        updateMetaInfo(context, assetMgr);
        mRender.loadDownloadPackage();
    }

    public void setScreenSize(int x, int y, int width, int height) {
        mScreenX = x;
        mScreenY = y;
        mScreenWidth = width;
        mScreenHeight = height;
    }

    @Override
    public void onRenderStart(RenderStartEvent event) {
        setScreenSize(0, 0, event.mSurfaceWidth, event.mSurfaceHeight);
    }

    @Override
    public void onDrawFrame(DrawFrameEvent event) {
        onDrawFrame();
    }

    @Override
    public void onRenderStop(RenderStopEvent event) {
        onRenderStop();
    }

    /**
     * Terminates any running session first, so a change of field of view always tears down before
     * re-initializing, and records fovy so later frames can detect the next change.
     */
    private void onRenderStart(float fovy) {
        onRenderStop();

        mIsStarted = true;
        mLastFovy = fovy;
        onRenderStartImpl(mScreenX, mScreenY, mScreenWidth, mScreenHeight, false, fovy);
        mRender.run();
    }

    private void onRenderStartImpl(int x, int y, int width, int height, boolean isCalledFromPicture, float fovy) {
        mRender.initialize(x, y, width, height, isCalledFromPicture);
        mRender.setScreenInfo(fovy, (float) width / (float) height);
    }

    /**
     * A zero field of view means AR mode has no API yet, and the frame is skipped; if fovy changes
     * from 60 to 55, this frame restarts the renderer (one run) and then draws (a second run).
     */
    public void onDrawFrame() {
        final float fovy = getFieldOfViewY();
        if (fovy == 0) {
            return;
        } else if (!mIsStarted || fovy != mLastFovy) {
            onRenderStart(fovy);
        }
        onDrawFrameImpl(true);
    }

    /**
     * A pending resource release is handled even while render-through is on; updateGame false uses
     * runWoUpdate, which picture capture relies on for its frame.
     */
    private void onDrawFrameImpl(boolean updateGame) {
        Util.unlockUI();
        if (mReleaseResourcesFlag) {
            releaseResources();
            setReleaseResources(false);
        }
        if (mThroughRendering) {
            return;
        }
        if (updateGame) {
            mRender.run();
        } else {
            mRender.runWoUpdate();
        }
    }

    /**
     * Calling this repeatedly is harmless because terminate only runs while a session is started.
     */
    public void onRenderStop() {
        if (mIsStarted) {
            mIsStarted = false;
            mRender.terminate();
        }
    }

    public void abortLoading() {
        mRender.abortLoading();
    }

    public boolean isAllowReload() {
        return mRender.isAllowReload();
    }

    public void setAllowReload(boolean allow) {
        mRender.setAllowReload(allow);
    }

    public void reload() {
        mRender.reload();
    }

    public void onChangedCamera() {
        mRender.onChangedCamera();
    }

    // Saved transform slots: 0/1 position, 2/3 rotation, 4 scale
    public KmyScan3d.Vector3 get3dObjectPos() {
        // Only the x and y of the saved position are stored, so the returned z is always 0.
        float x = KmyScan3d.getSavedTransformValue(0, 0);
        float y = KmyScan3d.getSavedTransformValue(0, 1);
        return new KmyScan3d.Vector3(x, y, 0);
    }

    public KmyScan3d.Vector3 get3dObjectRotate() {
        float x = KmyScan3d.getSavedTransformValue(0, 2);
        float y = KmyScan3d.getSavedTransformValue(0, 3);
        return new KmyScan3d.Vector3(x, y, 0);
    }

    public KmyScan3d.Vector3 get3dObjectScale() {
        // One stored value is spread to all three axes, and set3dObjectScale keeps only the
        // input's x.
        float scale = KmyScan3d.getSavedTransformValue(0, 4);
        return new KmyScan3d.Vector3(scale, scale, scale);
    }

    public int getCurrentMotion() {
        return KmyScan3d.getCurrentMotion(0);
    }

    public int getCurrentDeco() {
        return KmyScan3d.getCurrentDeco(0);
    }

    public String getCurrentFacerigName() {
        return KmyScan3d.getCurrentFacerigName(0);
    }

    public int getCurrentBody() {
        return KmyScan3d.getCurrentBody(0);
    }

    public void set3dObjectPos(KmyScan3d.Vector3 pos) {
        KmyScan3d.setSavedTransformValue(0, 0, pos.x);
        KmyScan3d.setSavedTransformValue(0, 1, pos.y);
    }

    public void set3dObjectRotate(KmyScan3d.Vector3 rotate) {
        KmyScan3d.setSavedTransformValue(0, 2, rotate.x);
        KmyScan3d.setSavedTransformValue(0, 3, rotate.y);
    }

    public void set3dObjectScale(KmyScan3d.Vector3 scale) {
        KmyScan3d.setSavedTransformValue(0, 4, scale.x);
    }

    public void setPath(String path, String assetPath) {
        // A theme that qualifies as a simple reset skips both the path change and the full reload.
        if (mRender.isSimpleResetTheme(path)) {
            mRender.simpleReset();
        } else {
            mRender.setPath(path, assetPath);
            reload();
        }
    }

    public void onTouchEvent(MotionEvent event) {
        mRender.onTouchEvent(event);
    }

    private float getFieldOfViewY() {
        // Without AR a fixed value of 30 is used; in AR mode a missing API yields 0, which the
        // frame methods treat as "skip this frame".
        if (!mUseAR) {
            return 30.0f;
        }
        StandardUiApi api = AREffectUiFragment.getApi();
        return api != null ? api.getFieldOfViewY() : 0.0f;
    }

    private float getStillImageFieldOfViewY() {
        StandardUiApi api = AREffectUiFragment.getApi();
        return api != null ? api.getStillImageFieldOfViewY() : 0.0f;
    }

    public void onPauseViewfinder() {
        mRender.setShutterMode(true);
    }

    public void onResumeViewfinder() {
        mRender.setShutterMode(false);
    }

    public void onPicturePrepareFrame(int width, int height) {
        // The still-image field of view is applied without updating mLastFovy, so the live setup
        // stays recorded for onPictureDrawFinished to restore.
        onRenderStartImpl(mScreenX, mScreenY, width, height, true, getStillImageFieldOfViewY());
    }

    public void onPictureDrawFrame() {
        onDrawFrameImpl(false);
    }

    public void onPictureDrawFinished() {
        onRenderStartImpl(mScreenX, mScreenY, mScreenWidth, mScreenHeight, false, getFieldOfViewY());
        // Clearing color and depth keeps the picture-sized frame from remaining in the buffers
        // after the screen setup is restored.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    public void onPrepareForGif() {
        // Runs as many frames as the reload time, then selects motion -1 and the previous motion
        // again with a frame after each, and resets mPrevDrawFrame so the first GIF frame is
        // measured from 0.
        for (int i = 0; i < mRender.getReloadTime(); i++) {
            mRender.run();
        }
        int motion = KmyScan3d.getCurrentMotion(0);
        KmyScan3d.onClickMotionSelector(0, -1);
        mRender.run();
        KmyScan3d.onClickMotionSelector(0, motion);
        mRender.run();
        mPrevDrawFrame = 0;
    }

    public void onDrawFrameForGif(int x, int y, int width, int height, int frame, boolean last, KmyOnDrawFrameCallbackIf callback) {

        int diffFrame;
        float dt;
        final float fovy = getFieldOfViewY();

        if (fovy == 0) {
            return;
        } else if (!mIsStarted || fovy != mLastFovy) {
            onRenderStart(fovy);
        }

        Util.unlockUI();

        if (mReleaseResourcesFlag) {
            releaseResources();
            setReleaseResources(false);
        }

        if (mThroughRendering) {
            return;
        }

        // Frame 12 after frame 6 gives diffFrame 6 and dt 0.1; a backward jump such as 3 after 20
        // re-selects the motion and measures from 0, giving dt 0.05.
        diffFrame = frame - mPrevDrawFrame;
        if (diffFrame < 0) {
            int motion = KmyScan3d.getCurrentMotion(0);
            KmyScan3d.onClickMotionSelector(0, -1);
            mRender.run();
            KmyScan3d.onClickMotionSelector(0, motion);
            mRender.run();
            diffFrame = frame;
        }
        dt = diffFrame / 60.0f;

        // A final frame with no frame difference still advances by dt 1.0.
        if (last && dt == 0.0f) {
            dt = 1.0f;
        }

        // One frame runs at speed dt, then the speed is set to 0 and another frame runs, so the
        // speed stays at 0 after this call.
        mRender.setGameSpeed(dt, true);
        mRender.run();
        mRender.setGameSpeed(0.0f, true);
        mRender.run();

        if (callback != null) {
            createBitmapFromGLSurface(x, y, width, height, callback);
        }

        mPrevDrawFrame = frame;
    }

    /**
     * Reads a w by h block at (x, y) from the current EGL context and scales it to 320 pixels
     * wide; for w 640 the scale is 0.5 and the height halves too.
     */
    private void createBitmapFromGLSurface(int x, int y, int w, int h, KmyOnDrawFrameCallbackIf callback)
            throws OutOfMemoryError {
        final int thumbWidth = 320;

        EGL10 egl10 = (EGL10) EGLContext.getEGL();
        EGLContext eglContext = egl10.eglGetCurrentContext();
        GL10 gl10 = (GL10) eglContext.getGL();

        int bitmapBuffer[] = new int[w * h];
        int bitmapSource[] = new int[w * h];
        IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
        intBuffer.position(0);

        try {
            gl10.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);
            // Swap red/blue channels and flip vertically
            for (int i = 0; i < h; i++) {
                for (int j = 0; j < w; j++) {
                    // Moves bits 16 to 23 into bits 0 to 7 and bits 0 to 7 into bits 16 to 23,
                    // keeping alpha and green. Row i is written to row h - i - 1 because GL rows
                    // start at the bottom.
                    int pix = bitmapBuffer[j + i * w];
                    int pb = (pix >> 16) & 0xff;
                    int pr = (pix << 16) & 0x00ff0000;
                    int pix1 = (pix & 0xff00ff00) | pr | pb;
                    bitmapSource[(h - i - 1) * w + j] = pix1;
                }
            }
        } catch (GLException e) {
            // On a GL error the callback is never called.
            Log.e("AR_effect", "", e);
            return;
        }

        Matrix matrix = new Matrix();

        float scale = (float) thumbWidth / (float) w;
        matrix.postScale(scale, scale);

        callback.onComplete(Bitmap.createBitmap(Bitmap.createBitmap(bitmapSource, w, h, Bitmap.Config.ARGB_8888), 0, 0, w, h, matrix, true));
    }

    public void onStartVideoRecording() {
        mRender.setVideoMode(true);
    }

    public void onEndVideoRecording() {
        mRender.setVideoMode(false);
    }

    public void setRenderThrough(boolean flag) {
        // While set, frames return before rendering but still handle a pending resource release.
        mThroughRendering = flag;
    }

    public void setReleaseResources(boolean flag) {
        // The release is deferred to the next drawn frame, where releaseResources runs and the
        // flag is cleared.
        mReleaseResourcesFlag = flag;
    }

    private void releaseResources() {
        mRender.releaseResources();
    }

    public void resetStatus() {
        mRender.resetStatus();
    }

    public void destroy() {
        mRender.destroy();
    }
}
