/*
 * Exposes the themes of a ThemeRegistry as ThemeEntry objects. getNumberOfThemes rebuilds the
 * cached entry array from the registry on every call, and getThemeEntry reads only that cache, so
 * getNumberOfThemes must run first; getThemeInfo goes to the registry directly.
 */
package com.velnenor.areffect;

import android.content.Context;

/**
 * A class proxying calls to the actual implementation.
 */
class StandardApiImpl implements StandardApi {

    private final ThemeRegistry themeStore;

    /**
     * Null until the first getNumberOfThemes call, and replaced by each later call.
     */
    private ThemeEntry[] themeEntries;

    /** Create an implementation instance */
    StandardApiImpl(final Context context) {
        themeStore = new ThemeRegistry(context);
    }

    /**
     * @see com.velnenor.areffect.StandardApi#getNumberOfThemes()
     */
    @Override
    public int getNumberOfThemes() {
        loadThemeEntries();
        return themeEntries.length;
    }

    /**
     * @see com.velnenor.areffect.StandardApi#getThemeEntry(int)
     */
    @Override
    public ThemeEntry getThemeEntry(int index) {
        // Throws NullPointerException before any getNumberOfThemes call, and
        // ArrayIndexOutOfBoundsException for an index outside the cached count.
        return themeEntries[index];
    }

    /** @return internal theme information */
    ThemeRegistry.ThemeInfo getThemeInfo(int index) {
        return themeStore.getTheme(index);
    }

    private void loadThemeEntries() {
        // Copies title, icon, package name and last update time of each registry theme into a new
        // entry, in registry index order.
        themeEntries = new ThemeEntry[themeStore.getThemeCount()];
        for (int index = 0; index < themeEntries.length; index++) {
            ThemeRegistry.ThemeInfo info = themeStore.getTheme(index);
            ThemeEntry entry = new ThemeEntry();
            entry.mLabel = info.title;
            entry.mIcon = info.icon;
            entry.mPackageName = info.packageName;
            entry.mInstallTime = info.lastUpdateTime;
            themeEntries[index] = entry;
        }
    }
}
