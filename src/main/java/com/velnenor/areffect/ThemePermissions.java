package com.velnenor.areffect;

/**
 * Permissions a theme package must request to be listed.
 */
final class ThemePermissions {
    static final String[] REQUIRED_PERMISSIONS = {
            "com.velnenor.areffect.permission.THEME"
    };

    private ThemePermissions() {
    }
}
