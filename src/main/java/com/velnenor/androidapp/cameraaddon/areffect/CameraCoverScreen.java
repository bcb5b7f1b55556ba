package com.velnenor.androidapp.cameraaddon.areffect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Class to show a view that covers the window of the main activity.
 */
class CameraCoverScreen {

    /**
     * Non-null only while the cover is attached. show does nothing if a cover is already present.
     */
    private View mWindowCover;

    /**
     * Show the blank window above to cover the SurfaceView.
     * @param activity the host Activity instance
     * @param inflater inflater object
     */
    @SuppressLint("InflateParams")
    public void show(Activity activity, LayoutInflater inflater) {
        Util.debugLog("showBlankScreen: " + mWindowCover);
        if (activity == null) {
            return;
        }

        if (mWindowCover == null) {
            mWindowCover = inflater.inflate(R.layout.camera_window_cover, null);
            Window window = activity.getWindow();
            WindowManager.LayoutParams attrs = window.getAttributes();
            // Added over the content using the window's own attributes as layout params.
            window.addContentView(mWindowCover, attrs);
        }
    }

    /**
     * Close the blank window that has been popped up.
     */
    public void hide() {
        if (mWindowCover == null) {
            Util.debugLog("Window cover has not been inflated.");
            return;
        }

        ViewGroup parent = (ViewGroup) mWindowCover.getParent();
        parent.removeView(mWindowCover);
        // Cleared so the next show inflates and attaches a fresh cover.
        mWindowCover = null;
    }
}
