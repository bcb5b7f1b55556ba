package com.velnenor.sonyselect.api;

/**
 * Provides access to SDK version specific information.
 */
public final class SdkVersion {

    private static final String VERSION = "1.0.21";

    /**
     * Returns the version string.
     *
     * @return The version string. If the version placeholder was not substituted,
     *         the string "999.999.999" is returned instead.
     */
    public static String getVersion() {
        // Only the "${" marker is checked, so any other VERSION text is returned unchanged.
        return VERSION.contains("${") ? "999.999.999" : VERSION;
    }
}
