/*
 * Public API that lists installed themes by index, each given as a ThemeEntry with label, package,
 * install time and icon.
 */
package com.velnenor.areffect;

import android.graphics.drawable.Drawable;

public interface StandardApi {

    public static final class ThemeEntry {
        public String mLabel;
        public String mPackageName;
        public long mInstallTime;
        public Drawable mIcon;
    }

    int getNumberOfThemes();

    ThemeEntry getThemeEntry(int index);

}
