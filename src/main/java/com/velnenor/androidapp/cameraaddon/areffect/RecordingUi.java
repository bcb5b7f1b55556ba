/*
 * Drives the on-screen side of video recording. prepare() runs the pre-checks, mutes haptics and
 * the shutter sound, creates a MovieRecorder and an encoder thread that is not yet started, and
 * shows the overlay. start() hands the GL texture and the current EGL context to the recorder,
 * starts that thread and begins a 100 ms elapsed-time ticker. stop() reports the duration and
 * restores sounds and visibility, and finish() stops the encode, waits for it and clears the
 * recorder. The expected order is prepare, start, stop, finish; the ticker and finish() share
 * mRecorder under mLockRecorder.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaActionSound;
import android.opengl.EGL14;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.areffect.StandardUiApi;

import java.io.File;
import java.util.Locale;

/**
 * UI for video recording.
 */
public class RecordingUi {
    /**
     * Listener for recording UI.
     */
    public interface Listener {
        /**
         * Called when user clicks record stop button.
         *
         * @param duration Video duration.
         */
        void onStop(long duration);

        /**
         * Called when video file is saved.
         *
         * @param file Saved file path.
         */
        void onSave(String file);
    }

    /**
     * Implemented in native code; finish() calls it as its very last step, after the texture id is
     * reset and the API is told recording ended.
     */
    private native static void setRecordingFinished();

    /**
     * Guards mRecorder between the count-up ticker and finish(), and the one-time read of
     * mRecString in the constructor.
     */
    private final Object mLockRecorder = new Object();
    /**
     * prepare() sets PREPARED, start() STARTED, stop() STOPPED and finish() INITIALIZED; read only
     * through isPrepared(), isStarted() and isStopped().
     */
    private RecordingState mState = RecordingState.INITIALIZED;
    /**
     * Set by prepare() and cleared by finish(), or by stop() when the encoder thread has already
     * ended; most entry points treat null as "not recording".
     */
    private MovieRecorder mRecorder;
    /**
     * Created in prepare() but started only in start(); prepare() refuses to build a new one while
     * the previous one is still alive.
     */
    private Thread mRecThread;
    /**
     * Prefix for the elapsed-time text, set once in the constructor from the core context when
     * that context exists.
     */
    private String mRecString;
    private final MediaActionSound mRecSound;
    /**
     * Written by rotate() and read by the encoder thread when it begins encoding, so the latest
     * value at that moment is what the recording uses.
     */
    private int mCurrentOrientation;
    private final View mView;
    private final ResetContainer mResetContainer;
    private final RelativeLayout mRecordTimeContainer;
    private final ImageView mPaletteButton;
    private Listener mListener;
    private final Handler mHandler;
    /**
     * Subtracted from the recording left margin when the time container is positioned in
     * setRecordTimeContainerOrientation().
     */
    private static final int BACKGROUND_IMAGE_MARGIN = 24;

    /**
     * Posted by showRecordTime(); it only turns INVISIBLE into VISIBLE, and hideRecordTime()
     * removes it if it has not run yet.
     */
    private final Runnable mShowRecordTimer = new Runnable() {
        @Override
        public void run() {
            if (mRecordTimeContainer.getVisibility() == View.INVISIBLE) {
                mRecordTimeContainer.setVisibility(View.VISIBLE);
            }
        }
    };

    enum RecordingState {
        INITIALIZED,
        PREPARED,
        STARTED,
        STOPPED,
    }

    /**
     * Binds the views under R.id.record_ui and preloads the start sound so later play() calls need
     * no loading; the time container starts hidden until prepare() shows it.
     */
    RecordingUi(View layoutRoot, Handler handler, View.OnClickListener resetBtnOnClickListener) {
        mView = layoutRoot.findViewById(R.id.record_ui);
        mResetContainer = (ResetContainer)mView.findViewById(R.id.reset_container_for_recording);
        mPaletteButton = (ImageView)mView.findViewById(R.id.show_palette_for_recording);
        mRecSound = new MediaActionSound();
        mRecSound.load(MediaActionSound.START_VIDEO_RECORDING);
        mResetContainer.setResetButtonOnClickListener(resetBtnOnClickListener);
        mResetContainer.setLandscapeLeftMargin(mView.getResources()
                .getDimensionPixelSize(R.dimen.recording_left_margin));
        mRecordTimeContainer = (RelativeLayout)mView.findViewById(R.id.record_time_container);
        mRecordTimeContainer.setVisibility(View.INVISIBLE);
        synchronized (mLockRecorder) {
            Context context = Util.getCoreContext();
            if (null != context) {
                mRecString = context.getResources().getString(R.string.cam_strings_recording_txt);
            }
        }
        // Outside the core app the palette button is hidden from the start.
        if (!Util.isCoreApp()) {
            mPaletteButton.setVisibility(View.INVISIBLE);
        }
        ImageView stopButton = (ImageView)mView
                .findViewById(R.id.record_stop_btn);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A true result means the UI is locked, so the click is dropped and recording
                // continues.
                if (Util.checkAndLockUI()) {
                    return;
                }
                stop();
            }
        });
        mHandler = handler;

        Util.changeViewSizeForWideScreen(mView
                .findViewById(R.id.recording_viewfinder_overlay));
        Util.changeRightButtonAreaForWideScreen(mView
                                .findViewById(R.id.record_right_button_area));
    }

    /**
     * onResume.
     */
    public void onResume() {
        // The reset container is re-laid-out on a later handler turn rather than inside onResume
        // itself.
        mHandler.post(new Runnable() {
            public void run() {
                if (null != mResetContainer) {
                    mResetContainer.requestLayout();
                }
            }
        });
    }

    /**
     * onPause.
     */
    public void onPause() {
        // An active recording is stopped; only in the core app is it also finished here, which can
        // block for about 2 s while the encoder winds down.
        if (mRecorder != null) {
            stop();
            if (Util.isCoreApp()) {
                finish();
            }
        }
        // Clearing the reference lets the next prepare() pass its "previous thread still alive"
        // check.
        mRecThread = null;
    }

    /**
     * Returns false with no side effects if MainUi is missing, an earlier encoder thread is alive,
     * storage fails its check, audio is unavailable or storage is full (the last two show a
     * dialog); on success everything is set up except starting the thread.
     */
    boolean prepare() {
        final MainUi mainUi = MainUi.getSelf();
        if (mainUi == null) {
            return false;
        }
        if (mRecThread != null && mRecThread.isAlive()) {
            return false;
        }
        // A true result from this check aborts preparation without a dialog.
        if (Util.checkHealthOfExternalStorage()) {
            return false;
        }
        if (!Util.isAudioResourceAvailable()) {
            ArEffectDialog.showNormal(
                    mainUi.getDialogParent(),
                    R.string.error_cannot_record_dialog_title,
                    R.string.error_cannot_record_text);
            return false;
        }
        if (Util.isExternalStorageFull()) {
            ArEffectDialog.showNormal(
                    mainUi.getDialogParent(),
                    R.string.error_memory_full_title,
                    R.string.error_memory_full_text);
            return false;
        }

        // Haptics muted here are reverted in stop().
        HapticsController haptics = HapticsController.getInstance(MainUi.getActivity());
        if (null != haptics) {
            haptics.mute();
        }
        // Played before Util.mute(); stop() plays the same sound after Util.unmute().
        mRecSound.play(MediaActionSound.START_VIDEO_RECORDING);
        if (Util.isAbleToDisableShutterSound()) {
            Util.mute();
        }
        // Re-enabled in stop().
        Util.setSEEnabled(false, mResetContainer);

        mRecorder = new MovieRecorder();
        mRecThread = new Thread(new Runnable() {
            // Captured so the thread keeps encoding into this recorder even after stop() or
            // finish() clears mRecorder.
            final MovieRecorder recorder = mRecorder;

            public void run() {
                // Any failure from here until encoding (directory creation, missing activity or
                // API) ends the thread silently, so onSave is never called.
                File moviePathDir = new File(Util.getMoviePath());
                if (!moviePathDir.exists()) {
                    if (!moviePathDir.mkdirs()) {
                        return;
                    }
                }
                final String movieFile = Util.getMoviePath() + File.separator + Util.genMovieFileName();
                final Activity activity = MainUi.getActivity();
                if (activity == null) {
                    return;
                }
                final StandardUiApi api = AREffectUiFragment.getApi();
                if (api == null) {
                    return;
                }

                // An interrupt only shortens the wait; encoding still proceeds.
                try {
                    // Short pause before the encoder starts.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                recorder.encodeCameraToMpeg(movieFile, api.getSurfaceWidth(), api.getSurfaceHeight(),
                        30, 1, mCurrentOrientation);
                // onSave runs on the UI thread only after encodeCameraToMpeg returns, so mListener
                // must already be set by then.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        mListener.onSave(movieFile);
                    }
                });
            }
        });
        // The text is reset to "00:00" before the ticker starts so no stale time is shown.
        mState = RecordingState.PREPARED;
        mView.setVisibility(View.VISIBLE);
        initializeRecordTime();
        showRecordTime();
        return true;
    }

    /**
     * Stop recording.
     */
    public void stop() {
        if (mRecorder == null) {
            return;
        } else {
            // getElapsed() is total seconds (the ticker splits it that way), so this gives
            // milliseconds: 75 s becomes 75000.
            long duration = mRecorder.getElapsed() * 1000L;
            mListener.onStop(duration);
        }
        // The recorder is cleared only if the encoder thread has already ended; otherwise it stays
        // for finish() to stop the encode.
        if (mRecThread != null && !mRecThread.isAlive()) {
            mRecorder = null;
        }
        mState = RecordingState.STOPPED;

        // Reseting HapticsController to its original state, after its mute()-ed in prepare
        HapticsController haptics = HapticsController.getInstance(Util.getActivity());
        if (null != haptics) {
            haptics.revert();
        }
        Util.setSEEnabled(true, mResetContainer);

        if (Util.isAbleToDisableShutterSound()) {
            Util.unmute();
        }
        mRecSound.play(MediaActionSound.START_VIDEO_RECORDING);
        // A still-pending show request is cancelled instead of hiding.
        hideRecordTime();
        mView.setVisibility(View.INVISIBLE);
    }

    /**
     * Start recording.
     */
    public void start() {
        // Requires a prior successful prepare() and returns silently if MainUi, the API or the
        // recorder is missing; the EGL context current on the calling thread becomes the
        // recorder's shared context.
        final MainUi mainUi = MainUi.getSelf();
        if (mainUi == null) {
            return;
        }
        final StandardUiApi api = AREffectUiFragment.getApi();
        if (api == null) {
            return;
        }
        if (mRecorder == null) {
            return;
        }
        mState = RecordingState.STARTED;
        int textureId = api.onStartVideoRecording();
        MovieRecorder.setSharedContext(EGL14.eglGetCurrentContext());
        MovieRecorder.setTextureId(textureId);
        Util.debugLog("prepare video recording " + textureId);
        // Each Thread can be started once, so start() must follow each prepare() only once.
        mRecThread.start();
        // Waits at most 200 × 10 ms, about 2 s, for the recorder to leave state 0, then starts the
        // ticker either way.
        for (int i = 0; i < 200; ++i) {
            if (mRecorder.getState() != 0) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        startCountUpRecordTime();
        Util.debugLog("Movie thread initialized.");
    }

    /**
     * Finish recording and release the recorder.
     */
    public void finish() {
        // The state is reset first, so the early returns below still leave INITIALIZED.
        mState = RecordingState.INITIALIZED;
        final MainUi mainUi = MainUi.getSelf();
        if (mainUi == null) {
            return;
        }
        final StandardUiApi api = AREffectUiFragment.getApi();
        if (api == null) {
            return;
        }
        MovieRecorder recorder;
        synchronized (mLockRecorder) {
            recorder = mRecorder;
        }
        if (recorder == null) {
            return;
        }
        // After requesting the stop, it polls up to about 2 s for state 2, the same state
        // forceStopIfError() treats as already stopped.
        recorder.stopEncode();
        for (int i = 0; i < 200; ++i) {
            if (recorder.getState() == 2) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Util.debugLog("Movie thread finalized.");
        // Once this is null, the ticker's next run returns without re-posting itself.
        synchronized (mLockRecorder) {
            mRecorder = null;
        }
        MovieRecorder.setTextureId(-1);
        Util.debugLog("finish video recording");
        api.onEndVideoRecording();
        setRecordingFinished();
    }

    /**
     * Rotate UI according to current orientation.
     *
     * @param rotation Rotation angle.
     * @param orientation screen orientation.
     */
    public void rotate(int rotation, int orientation) {
        // Stored even when the container is missing, for the encoder thread to read later.
        mCurrentOrientation = orientation;
        if (mRecordTimeContainer != null) {
            mRecordTimeContainer.setRotation(rotation);
            mPaletteButton.setRotation(rotation);
            mResetContainer.setOrientationForPhone(rotation, orientation);
            setRecordTimeContainerOrientation(orientation);
        }
    }

    /**
     * Set the margin of reset container for portrait mode.
     *
     * @param margin the margin of reset container for portrait mode.
     */
    public void setResetPortraitTopMargin(int margin) {
        mResetContainer.setPortraitTopMargin(margin);
    }

    /**
     * Back is consumed while a recorder exists and turns into a stop.
     */
    boolean onBackPressed() {
        if (mRecorder != null) {
            stop();
            return true;
        }
        return false;
    }

    void onDestroy() {
        // The sound cannot be played after this, so no recording may follow onDestroy().
        mRecSound.release();
    }

    void enableResetButtonBlink(boolean enabled) {
        mResetContainer.blinkResetButton(enabled);
    }

    /**
     * Check if recording UI is visible.
     *
     * @return Result.
     */
    public boolean isVisible() {
        return mView.getVisibility() == View.VISIBLE;
    }

    void showForMiniaturesSelectObject() {
        mResetContainer.setVisibility(View.VISIBLE);
        mPaletteButton.setVisibility(View.VISIBLE);
        mRecordTimeContainer.setVisibility(View.VISIBLE);
    }

    void hideForMiniaturesSelectObject() {
        mResetContainer.setVisibility(View.INVISIBLE);
        mPaletteButton.setVisibility(View.INVISIBLE);
        mRecordTimeContainer.setVisibility(View.INVISIBLE);
    }

    void forceStopIfError() {
        // State 2 means the encoder already ended on its own; stop() is posted so the listener
        // still gets onStop.
        if (mRecorder != null && mRecorder.getState() == 2) {
            // Some errors have occurred during recording and it would be already stopped.
            // So we need to call stop() to tell this fact to SO.
            mHandler.post(new Runnable() {
                public void run() {
                    stop();
                }
            });
        }
    }

    boolean isPrepared() {
        return RecordingState.PREPARED == mState;
    }

    boolean isStarted() {
        return RecordingState.STARTED == mState;
    }

    boolean isStopped() {
        return RecordingState.STOPPED == mState;
    }

    void setRecordingListener(Listener listener) {
        mListener = listener;
    }

    void setPaletteButtonListener(ActionPaletteGroup group) {
        group.registerActionPaletteButton(mPaletteButton);
    }

    private void initializeRecordTime() {
        setFormattedText(0, 0, 0);
    }

    /**
     * Hours appear only when non-zero: 3725 s gives "01:02:05" after the label, 125 s gives
     * "02:05"; Locale.ENGLISH keeps the digits ASCII.
     */
    private void setFormattedText(int hours, int minutes, int seconds) {
        TextView tx = (TextView)mRecordTimeContainer.findViewById(R.id.time_text);
        if (0 < hours) {
            tx.setText(String.format(Locale.ENGLISH, mRecString + " %02d:%02d:%02d",
                    hours, minutes, seconds));
        } else {
            tx.setText(String.format(Locale.ENGLISH, mRecString + " %02d:%02d",
                    minutes, seconds));
        }
    }

    private void showRecordTime() {
        mHandler.post(mShowRecordTimer);
    }

    /**
     * The ticker refreshes the text every 100 ms and re-posts itself while mRecorder is non-null,
     * calling Util.extendTimer() on every tick.
     */
    private void startCountUpRecordTime() {
        final int interval = 100;
        final Runnable countUp = new Runnable() {
            public void run() {
                synchronized (mLockRecorder) {
                    if (null == mRecorder) {
                        return;
                    }
                    int totalSeconds = mRecorder.getElapsed();
                    // For 3725 s: 3725 / 3600 = 1 hour, 3725 / 60 % 60 = 2 minutes, 3725 % 60 = 5
                    // seconds.
                    int hours = totalSeconds / (60 * 60);
                    int minutes = totalSeconds / 60 % 60;
                    int seconds = totalSeconds % 60;
                    setFormattedText(hours, minutes, seconds);
                    Util.extendTimer();
                    mHandler.postDelayed(this, interval);
                }
            }
        };
        mHandler.post(countUp);
    }

    private void hideRecordTime() {
        // Still invisible means the posted show has not run yet, so cancelling it is enough.
        if (View.INVISIBLE == mRecordTimeContainer.getVisibility()) {
            mHandler.removeCallbacks(mShowRecordTimer);
        } else {
            mRecordTimeContainer.setVisibility(View.INVISIBLE);
        }
    }

    private void setRecordTimeContainerOrientation(int orientation) {
        if (mRecordTimeContainer == null) {
            return;
        }
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) mRecordTimeContainer.getLayoutParams();
        layoutParams.leftMargin = mRecordTimeContainer.getContext().getResources()
                .getDimensionPixelSize(R.dimen.recording_left_margin)
                - BACKGROUND_IMAGE_MARGIN;
        layoutParams.bottomMargin = 0;

        // In portrait the container is moved left and up by half its width minus half its height:
        // width 200 and height 60 shift it 70 px each way, using measured sizes from the last
        // layout.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            int width = mRecordTimeContainer.getMeasuredWidth();
            int height = mRecordTimeContainer.getMeasuredHeight();
            layoutParams.leftMargin -= width / 2 - height / 2;
            layoutParams.bottomMargin = width / 2 - height / 2;
        }
        mRecordTimeContainer.setLayoutParams(layoutParams);
    }
}
