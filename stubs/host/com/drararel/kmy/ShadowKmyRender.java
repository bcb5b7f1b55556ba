package com.drararel.kmy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the 3D engine behind KmyRender (a Robolectric shadow): it draws nothing, loads a
 * scene at once (appInitialize reports loading finished) and accepts every package. The other
 * natives return plain defaults.
 */
@Implements(KmyRender.class)
public class ShadowKmyRender {
    @Implementation
    protected static void appInitialize(String args) {
        KmyRender.setLoadingState(0);
    }

    @Implementation
    protected static boolean loadPackage(String pack) {
        return true;
    }
}
