package com.drararel.kmy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Host stand-in for KmyBalloon's natives (a Robolectric shadow): while a balloon object is set, its
 * position is the middle of the screen.
 */
@Implements(KmyBalloon.class)
public class ShadowKmyBalloon {
    private static int mode;

    @Resetter
    public static void reset() {
        mode = 0;
    }

    @Implementation
    protected static void setBalloonObject(int iMode) {
        mode = iMode;
    }

    @Implementation
    protected static int getBalloonPosition() {
        return mode != 0 ? 0x20002000 : 0;
    }
}
