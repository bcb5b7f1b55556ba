/*
 * Declares static hooks, implemented in native code, that refresh, clear and read face-recognition
 * results and state.
 */
package com.drararel.kmy;

public class KmyDetector {

    public static native void refreshRecognitionResult();

    public static native void clearRecognitionResult();

    public static native long getRecognitionResultBuffer();

    public static native void setFaceFact(float faceFact);

    public static native int getRecognitionState();

    public static native void clearLinkedFaceIDList();

}
