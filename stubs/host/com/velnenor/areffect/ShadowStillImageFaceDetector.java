package com.velnenor.areffect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native still-image face detector (a Robolectric shadow): it reports the
 * faces set in ShadowNativeBridge.faces, in the engine's result layout.
 */
@Implements(StillImageFaceDetector.class)
public class ShadowStillImageFaceDetector {
    @Implementation
    protected static float[] nativeDetect(byte[] yuv, int width, int height) {
        return ShadowNativeBridge.parts();
    }
}
