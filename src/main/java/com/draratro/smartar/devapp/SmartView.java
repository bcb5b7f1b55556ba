/*
 * Thin facade that owns a MainActivity core, created and wired up in the constructor. It holds the
 * content drawer and its started flag, which the core's renderer reads and writes. Lifecycle calls
 * are forwarded to the core. onResume samples whether the camera is open from the fragment API,
 * and onPause clears that value. The camera-open value gates recognition reset and the device
 * orientation.
 */
package com.draratro.smartar.devapp;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.velnenor.androidapp.cameraaddon.areffect.AREffectUiFragment;
import com.velnenor.areffect.ArEffectClient;

public class SmartView {

    public interface OnCameraOpenedListener {
        public void onCameraOpened(Camera camera);
    }

    public interface OnCameraReleasedListener {
        public void onCameraReleased();
    }

    /**
     * The core receives this view in onCreate so its renderer can reach mContentDrawer and
     * mContentDrawerStarted.
     */
    final MainActivity mCore;

    ContentDrawer mContentDrawer = null;
    /**
     * True from the core's onRenderStart call until its onRenderStop call.
     */
    boolean mContentDrawerStarted = false;

    private boolean mCameraOpened = false;

    public SmartView(final Activity activity, final InitMode mode) {
        mCore = new MainActivity();
        mCore.onCreate(activity, this, mode);
    }

    public void setRecognitionMode(RecognitionMode newMode) {
        // mCameraOpened is true only between onResume and onPause, and only when the camera was
        // open at resume. The main-thread check therefore applies only in that window.
        if (mCameraOpened) {
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                throw new RuntimeException(
                        "setRecognitionMode() was called from out of the main thread.");
            }
            mCore.resetRecognition();
        }
    }

    public void setLandmarkEnabled(boolean flag) {
    }

    public void setContentDrawer(ContentDrawer drawer) {
        // Clearing the flag makes the renderer call onRenderStart on the new drawer at the next
        // frame with a nonzero field of view.
        mContentDrawer = drawer;
        mContentDrawerStarted = false;
    }

    public ContentDrawer getContentDrawer() {
        return mContentDrawer;
    }

    public void setEGLContextClientVersion(int version) {
    }

    public void setSystemUiVisibility(int visibility) {
        mCore.mGLView.setSystemUiVisibility(visibility);
    }

    public void setOnSystemUiVisibilityChangeListener(View.OnSystemUiVisibilityChangeListener l) {
        mCore.mGLView.setOnSystemUiVisibilityChangeListener(l);
    }

    public void onDestroy() {
        mCore.onDestroy();
    }

    public void onResume() {
        mCore.onResume();
        if (AREffectUiFragment.getApi() != null) {
            // Updated only when the API exists; otherwise the earlier value is kept.
            mCameraOpened = AREffectUiFragment.getApi().isCameraOpened();
        }
    }

    public void onPause() {
        mCore.onPause();
        mCameraOpened = false;
    }

    public float getFieldOfViewY() {
        return AREffectUiFragment.getApi().getFieldOfViewY();
    }

    public float getStillImageFieldOfViewY() {
        return AREffectUiFragment.getApi().getStillImageFieldOfViewY();
    }

    public int getDeviceOrientation() {
        // Reports 0 whenever the camera is not marked open.
        return !mCameraOpened ? 0 : AREffectUiFragment.getApi().getDeviceOrientation();
    }

    /**
     * Must be called before the GL thread starts calling the renderer, because the renderer uses
     * the client on every callback.
     */
    public void setClient(ArEffectClient client) {
        mCore.mClient = client;
    }
}
