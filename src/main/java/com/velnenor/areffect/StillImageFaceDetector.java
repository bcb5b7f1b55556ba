/*
 * Holds one static native call that takes YUV bytes and dimensions and returns floats.
 */
package com.velnenor.areffect;

public class StillImageFaceDetector {

    public native static float[] nativeDetect(byte[] yuv, int width, int height);

}
