package com.velnenor.androidapp.cameraaddon.areffect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for RecordingUi's native (a Robolectric shadow): the end of a recording, told to the
 * engine stand-in's frame handshake (ShadowMainUi).
 */
@Implements(RecordingUi.class)
public class ShadowRecordingUi {
    @Implementation
    protected static void setRecordingFinished() {
        ShadowMainUi.recordingFinished();
    }
}
