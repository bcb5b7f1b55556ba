package com.velnenor.areffect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native still-image face detector (a Robolectric shadow): for an NV21
 * picture of the given size it reports the faces set in ShadowNativeBridge.faces, in the engine's
 * result layout with each box's left and top.
 */
@Implements(StillImageFaceDetector.class)
public class ShadowStillImageFaceDetector {
    @Implementation
    protected static float[] nativeDetect(byte[] yuv, int width, int height) {
        if (width <= 0 || height <= 0 || yuv.length != width * height * 3 / 2) {
            throw new IllegalArgumentException("not an NV21 picture of " + width + "x" + height);
        }
        return ShadowNativeBridge.parts(false);
    }
}
