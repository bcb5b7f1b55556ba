package com.velnenor.androidapp.cameraaddon.areffect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for MainUi's natives (a Robolectric shadow): the video encoder's frame handshake. A
 * texture marked ready counts as captured at once; the end of a recording (ShadowRecordingUi)
 * drops a frame still marked.
 */
@Implements(MainUi.class)
public class ShadowMainUi {
    private static volatile boolean textureReady;

    @Implementation
    protected static void setTextureReady() {
        textureReady = true;
    }

    @Implementation
    protected static boolean isCaptured() {
        boolean captured = textureReady;
        textureReady = false;
        return captured;
    }

    /** RecordingUi.setRecordingFinished: the engine's recording ends. */
    static void recordingFinished() {
        textureReady = false;
    }
}
