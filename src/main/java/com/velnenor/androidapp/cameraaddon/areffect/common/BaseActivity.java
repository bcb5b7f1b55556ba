package com.velnenor.androidapp.cameraaddon.areffect.common;

import android.content.Intent;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Extending class of {@link AppCompatActivity}
 * for showing {@link CoverActivity} in Split-window mode.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private boolean mResumed = false;

    /**
     * Calls super.onResume(),
     * and if it was invoked in Split-window mode, shows [CoverActivity].
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Set after super.onResume() so that a later onMultiWindowModeChanged launches the cover
        // only while this activity is in the foreground.
        mResumed = true;

        // isInMultiWindowMode() exists only from API level 24 (N). The SDK check keeps older
        // devices from calling it.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && isInMultiWindowMode()) {
            launchCoverActivity();
        }
    }

    /**
     * Calls super.onPause().
     */
    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
    }

    /**
     * Calls super.onMultiWindowModeChanged(),
     * and shows [CoverActivity] in Split-window mode.
     *
     * @param isInMultiWindowMode If true, this activity is in Split-window mode.
     */
    @Override
    public void onMultiWindowModeChanged(final boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // A mode change can arrive while this activity is paused. It is skipped here, and onResume
        // shows the cover on return.
        if (mResumed && isInMultiWindowMode) {
            launchCoverActivity();
        }
    }

    /**
     * Shows [CoverActivity] in Split-window mode,
     */
    private void launchCoverActivity() {
        final Intent intent = new Intent(getApplicationContext(),
            CoverActivity.class);
        // Brings an existing CoverActivity to the front rather than stacking a new copy on every
        // launch.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }
}
