package com.velnenor.androidapp.cameraaddon.areffect.common;

import android.app.Activity;
import android.os.Bundle;

import com.velnenor.androidapp.cameraaddon.areffect.R;

/**
 * Covers the app while it runs in Split-window mode, and goes away when the mode ends.
 */
public class CoverActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_window_cover);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if (!isInMultiWindowMode) {
            finish();
        }
    }
}
