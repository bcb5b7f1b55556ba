package com.velnenor.androidapp.cameraaddon.areffect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.velnenor.camera.addon.capturingmode.CapturingModeSelector;

/**
 * Requests and controls the mode selector UI.
 */
class ModeSelector {
    private static final String MODE_NAME = "AR Effect";

    private final Listener mListener;
    private final ViewGroup mContainer;
    private CapturingModeSelector mCapturingModeSelector;
    private int mOrientation = 0;
    private String mCurrentModeName;

    /**
     * Listener for mode selection UI events
     */
    interface Listener {
        /**
         * Called before a mode is selected.
         */
        void onModeSelect();

        /**
         * Called when the opening of the mode selector failed.
         *
         * @param e the exception caused the error
         */
        void onOpenModeSelectorError(Exception e);

        /**
         * Called when the mode selector is closed without a mode being selected.
         */
        void onCloseModeSelector();

        /**
         * Called after the mode selector has finished.
         */
        void onModeFinish();

        /**
         * Called when the mode selector is being opened.
         */
        void onOpenModeSelector();
    }

    ModeSelector(Activity context, ViewGroup container, Listener listener) {
        mListener = listener;
        mCurrentModeName = getRequestedModeName(context.getIntent());
        mContainer = container;
    }

    private void createModeSelector(Activity context, ViewGroup container) {
        try {
            // Classloading will fail when the library is not linked.
            Class.forName("com.velnenor.camera.addon.capturingmode.CapturingModeSelector");

            mCapturingModeSelector = new CapturingModeSelector(context, container);

            mCapturingModeSelector.setOnModeSelectListener(modeName -> {
                // The selector may have been released while this callback was pending.
                if (mCapturingModeSelector == null) {
                    return;
                }

                // The listener is notified before the selector closes and before the new mode name
                // is stored.
                mListener.onModeSelect();

                mCapturingModeSelector.close();
                mCurrentModeName = modeName;
            });

            mCapturingModeSelector.setOnModeFinishListener(() -> {
                if (mCapturingModeSelector == null) {
                    return;
                }

                mCapturingModeSelector.close();

                mListener.onModeFinish();
            });

            // Applies the orientation recorded by setOrientation before the selector existed.
            mCapturingModeSelector.setUiOrientation(mOrientation);
        } catch (ClassNotFoundException | SecurityException e) {
            // Classloading will fail when the library is not linked.
            mListener.onOpenModeSelectorError(e);
        }
    }

    /**
     * Falls back to MODE_NAME when the intent has no extras or lacks the capturing-mode extra.
     */
    private String getRequestedModeName(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return MODE_NAME;
        }
        return bundle.getString("com.velnenor.camera.addon.intent.extra.CAPTURING_MODE", MODE_NAME);
    }

    void setOrientation(int orientation) {
        mOrientation = orientation;

        if (mCapturingModeSelector == null) {
            return;
        }

        mCapturingModeSelector.setUiOrientation(orientation);
    }

    void open(Activity context) {
        if (mCapturingModeSelector == null) {
            createModeSelector(context, mContainer);
        }

        // onOpenModeSelector fires only when the selector is actually being opened, not when it is
        // already open or could not be created.
        if (mCapturingModeSelector != null && !mCapturingModeSelector.isOpened()) {
            mListener.onOpenModeSelector();
            mCapturingModeSelector.open(mCurrentModeName);
        }
    }

    boolean close() {
        // Returns true only when an open selector was closed.
        if (isShownModeSelector()) {
            mCapturingModeSelector.close();
            mListener.onCloseModeSelector();
            return true;
        }
        return false;
    }

    boolean isShownModeSelector() {
        return mCapturingModeSelector != null && mCapturingModeSelector.isOpened();
    }

    void release() {
        if (mCapturingModeSelector != null) {
            mCapturingModeSelector.release();
            // Nulling the field lets a later open create a new selector.
            mCapturingModeSelector = null;
        }
    }
}
