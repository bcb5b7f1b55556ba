package com.velnenor.androidapp.cameraaddon.areffect;

/**
 * Permission and permission group names used by this application.
 */
public final class Manifest {

    /**
     * Package level permission group.
     */
    public static final class permission_group {
        /** Permission group defining 'AR Effect' related permissions */
        public static final String AR_EFFECT =
                "com.velnenor.areffect.permission.group.AR_EFFECT";
    }

    /**
     * Package level permissions.
     */
    public static final class permission {
        /**
         * Tracking permission.
         */
        public static final String TRACKING = "com.velnenor.areffect.permission.TRACKING";

        /**
         * Theme permission.
         */
        public static final String THEME = "com.velnenor.areffect.permission.THEME";
    }
}
