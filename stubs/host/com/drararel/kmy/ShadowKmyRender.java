package com.drararel.kmy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Host stand-in for the 3D engine behind KmyRender (a Robolectric shadow): it draws nothing, loads a
 * scene at once (appInitialize reports loading finished; the scene's arguments are kept in scene)
 * and accepts every package. The other natives return plain defaults.
 */
@Implements(KmyRender.class)
public class ShadowKmyRender {
    /** The arguments of the scene loaded last ("-root <theme path>"), null before any. */
    public static volatile String scene;

    @Resetter
    public static void reset() {
        scene = null;
    }

    @Implementation
    protected static void appInitialize(String args) {
        scene = args;
        KmyRender.setLoadingState(0);
    }

    @Implementation
    protected static boolean loadPackage(String pack) {
        return true;
    }
}
