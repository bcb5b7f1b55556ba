/*
 * Configures a MediaCodec encoder with a stored format, retrying once after reset() when
 * configure() throws a recoverable CodecException; non-recoverable exceptions go back to the
 * caller.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

class RecoverableMediaEncoder {

    private final MediaCodec mEncoder;
    private final MediaFormat mFormat;

    RecoverableMediaEncoder(MediaCodec codec, MediaFormat format) {
        mEncoder = codec;
        mFormat = format;
    }

    /**
     * A failure on the retry is not caught; reset() returns the codec to the uninitialized state
     * that configure() requires.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void configure() {
        try {
            mEncoder.configure(mFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (MediaCodec.CodecException e) {
            Log.e("AR_effect", "CodecException occurs, isRecoverable():" +
                    e.isRecoverable() + ", isTransient():" + e.isTransient());
            if (e.isRecoverable()) {
                Util.debugLog("AR_effect", "CodecException is recoverable", e);
                mEncoder.reset();
                mEncoder.configure(mFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } else {
                throw e;
            }
        }
    }
}
