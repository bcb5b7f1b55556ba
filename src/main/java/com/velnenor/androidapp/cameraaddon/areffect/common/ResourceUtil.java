/*
 * Passes colour and drawable lookups to the androidx compat helpers.
 */
package com.velnenor.androidapp.cameraaddon.areffect.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

/**
 * Reads colours and drawables the same way on every API level.
 */
public final class ResourceUtil {
    /**
     * Static helpers only, so no instances.
     */
    private ResourceUtil() {
    }

    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    public static Drawable getDrawable(Resources resources, int id) {
        // Passes no theme, so the drawable's theme attributes stay unresolved.
        return ResourcesCompat.getDrawable(resources, id, null);
    }
}
