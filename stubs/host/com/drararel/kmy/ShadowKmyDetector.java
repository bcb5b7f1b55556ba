package com.drararel.kmy;

import com.velnenor.areffect.ShadowNativeBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for KmyDetector's natives (a Robolectric shadow): the recognition state comes from
 * the engine stand-in's test-set faces and surface. The other natives return plain defaults.
 */
@Implements(KmyDetector.class)
public class ShadowKmyDetector {
    @Implementation
    protected static int getRecognitionState() {
        return ShadowNativeBridge.recognitionState();
    }
}
