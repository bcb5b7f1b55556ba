// Stand-in for the host camera's capturing-mode selector (a part of the camera host program, not
// served): it keeps its open state and listeners; the host's list of other camera modes is not here.
package com.velnenor.camera.addon.capturingmode;

import android.content.Context;
import android.view.ViewGroup;

public class CapturingModeSelector {
    public interface OnModeSelectListener {
        void onModeSelect(String modeName);
    }

    public interface OnModeFinishListener {
        void onModeFinish();
    }

    private boolean mOpened;
    private OnModeSelectListener mSelectListener;
    private OnModeFinishListener mFinishListener;

    public CapturingModeSelector(Context context, ViewGroup container) {
    }

    public void setOnModeSelectListener(OnModeSelectListener listener) {
        mSelectListener = listener;
    }

    public void setOnModeFinishListener(OnModeFinishListener listener) {
        mFinishListener = listener;
    }

    public void setUiOrientation(int orientation) {
    }

    public void open(String currentModeName) {
        mOpened = true;
    }

    public void close() {
        mOpened = false;
    }

    public boolean isOpened() {
        return mOpened;
    }

    public void release() {
        mOpened = false;
        mSelectListener = null;
        mFinishListener = null;
    }
}
