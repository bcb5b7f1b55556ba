package com.velnenor.androidapp.cameraaddon.areffect.common;

/**
 * A class that stores config flag
 */

public class Config {
    /**
     * A flag of tracking activation status
     */
    public static final boolean TRACKING = true;

    /**
     * Construction is not allowed.
     */
    private Config() {
    }
}
