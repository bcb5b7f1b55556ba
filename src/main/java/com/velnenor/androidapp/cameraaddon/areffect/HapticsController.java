/*
 * Mutes and restores the volume of a media-vibration audio stream whose id is looked up once.
 * getInstance returns null unless isAvailableHaptics passes; otherwise it lazily creates one
 * shared instance. The constructor finds the stream id, parsed from an AudioManager parameter on
 * Android P and later or taken from HiddenAPIWrapper before that, and saves the stream's current
 * volume. mute saves the current volume and sets it to zero, and revert writes the saved volume
 * back, so revert is meant to follow mute.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

/**
 *  ハプティック有効化ミュート制御用クラス
 */
public class HapticsController {
    private final AudioManager mAudioManager;
    /**
     * -1 means no stream id was found, in which case mute and revert do nothing.
     */
    private int mMediaVibrationId = -1;
    private int mMediaVibrationVolume = 0;
    /**
     * The singleton is built from the first context passed in; contexts passed later are not used.
     */
    @SuppressLint("StaticFieldLeak")
    private static HapticsController sInstance;

    private HapticsController(final Context context) {
        // 振動ストリーム用IDを取得
        mAudioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);

        if (mAudioManager == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String paramName = "stream_media_vibration_num";
            String value = mAudioManager.getParameters(paramName);

            // ex.) value = "stream_media_vibration_num=14"
            int index = value.lastIndexOf("=");
            // Requires at least one character after the '='; a value that ends in '=' or has none
            // leaves the id at -1.
            if (index >= 0
                    && index < value.length() - 1) {
                String valStr = value.substring(index + 1);
                try {
                    mMediaVibrationId = Integer.parseInt(valStr);
                } catch (NumberFormatException e) {
                    Log.e("AR_effect", "", e);
                    mMediaVibrationId = -1;
                }
            }
        } else {
            mMediaVibrationId = HiddenAPIWrapper.getMediaVibrationId();
        }

        if (mMediaVibrationId != -1) {
            // Seeds the saved volume so that revert restores this value if it runs before any
            // mute.
            mMediaVibrationVolume = mAudioManager.getStreamVolume(mMediaVibrationId);
        }
    }

    public static HapticsController getInstance(final Context context) {
        if ( false == isAvailableHaptics(context) ) {
            return null;
        }

        if (sInstance == null) {
            sInstance = new HapticsController(context);
        }
        return sInstance;
    }

    /**
     * ハプティクス利用可能か否かの確認する
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static boolean isAvailableHaptics(final Context context) {

        if (context == null) {
            return false;
        }

        // Android O未満はハプティクス非対応とする
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            return false;
        }

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // hasAmplitudeControl needs API 26, which the version check above guarantees; a device
        // without amplitude control counts as unsupported.
        return vibrator != null && vibrator.hasAmplitudeControl();
    }

    void mute() {
        if ( null != mAudioManager && mMediaVibrationId != -1 ) {
            mMediaVibrationVolume = mAudioManager.getStreamVolume(mMediaVibrationId);
            // Flag 0 changes the volume without showing the system volume UI.
            mAudioManager.setStreamVolume(mMediaVibrationId, 0, 0);
        }
    }

    void revert() {
        if ( null != mAudioManager && mMediaVibrationId != -1 ) {
            mAudioManager.setStreamVolume(mMediaVibrationId, mMediaVibrationVolume, 0);
        }
    }
}
