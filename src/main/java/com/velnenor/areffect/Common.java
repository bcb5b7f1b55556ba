package com.velnenor.areffect;

/**
 * Common constants for this package.
 */
public final class Common {

    /**
     * The tag to be used for logging output.
     */
    public static final String TAG = "ArEffectFw";
}
