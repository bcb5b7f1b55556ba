/*
 * Finds installed packages whose broadcast receivers answer a theme-info intent, keeps those that
 * request every permission in a fixed required list, and parses an XML resource from each such
 * package into ThemeInfo records. getThemeCount re-runs the query and rebuilds the list, so it
 * must be called before getTheme, whose index refers to the list built by the most recent count
 * call. Packages already in the previous list keep their earlier ThemeInfo objects and are not
 * parsed again. Text in the XML may be a literal or a reference resolved through the theme
 * package's own resources, and icons are downsampled against an icon size read once at
 * construction.
 */
package com.velnenor.areffect;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class ThemeRegistry {

    private final Context context;
    /**
     * Target icon width in pixels, taken from this app's "theme_icon_size" dimension;
     * decodeDrawable divides image widths by it.
     */
    private final int iconSize;
    /**
     * Rebuilt by every queryThemes call; getTheme indexes straight into it.
     */
    private final ArrayList<ThemeInfo> themes = new ArrayList<ThemeInfo>();

    public ThemeRegistry(Context context) {
        this.context = context;
        this.iconSize = readIconSize(context);
    }

    /**
     * Each call queries the package manager again, so the valid index range for getTheme is 0 to
     * the returned count minus one.
     */
    public int getThemeCount() {
        queryThemes(context);
        return themes.size();
    }

    public ThemeInfo getTheme(int index) {
        return themes.get(index);
    }

    private void queryThemes(Context context) {
        // The snapshot is taken before clearing so entries can still be matched by package name
        // for reuse.
        final ArrayList<ThemeInfo> previousThemes = new ArrayList<ThemeInfo>(themes);
        final PackageManager pm = context.getPackageManager();

        // GET_META_DATA is needed so activityInfo.metaData carries the resource ids that
        // loadThemeInfo and resolveIcon read.
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(
                new Intent("com.velnenor.areffect.ACTION_THEME_INFO"),
                PackageManager.GET_META_DATA);

        themes.clear();
        for (ResolveInfo receiver : receivers) {

            // Try to reuse previous info for themes
            String packageName = receiver.activityInfo.applicationInfo.packageName;
            boolean reused = false;
            // Every earlier entry with a matching package is added again, so a package that
            // produced several themes keeps all of them in their earlier order.
            for (ThemeInfo prevInfo: previousThemes) {
                if (packageName.equals(prevInfo.packageName)) {
                    themes.add(prevInfo);
                    reused = true;
                }
            }
            // loadThemeInfo appends to themes itself and adds nothing if any check fails.
            if (!reused) {
                loadThemeInfo(context, packageName, receiver.activityInfo.metaData);
            }
        }
    }

    private void loadThemeInfo(Context context, String packageName, Bundle metaData) {
        PackageInfo packageInfo;
        try {
            // GET_PERMISSIONS fills requestedPermissions, which is null when the package requests
            // none; the empty-array fallback below handles that case.
            packageInfo =
                    context
                            .getPackageManager()
                            .getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            // App not installed
            return;
        }

        // Verify theme permissions
        String[] permissions = packageInfo.requestedPermissions != null
                ? packageInfo.requestedPermissions : new String[0];
        StringBuilder missingPermissions = null;
        // Missing names are joined with newlines; for example, two missing permissions A and B
        // give "A\nB\n" in the warning, and the theme is skipped.
        for (String requiredPermission : ThemePermissions.REQUIRED_PERMISSIONS) {
            boolean found = false;
            for (String permission : permissions) {
                if (requiredPermission.equals(permission)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                if (missingPermissions == null) {
                    missingPermissions = new StringBuilder();
                }
                missingPermissions.append(requiredPermission);
                missingPermissions.append("\n");
            }
        }
        if (missingPermissions != null) {
            Log.w("ArEffectFw", "Theme '" + packageName
                    + "' lacks required permissions: "
                    + missingPermissions.toString());
            return;
        }

        // Get the resource id for the XML
        if (metaData == null) {
            Log.w("ArEffectFw", "Theme '" + packageName + "' declares no meta-data");
            return;
        }
        // Bundle.getInt returns 0 when the key is absent.
        int infoResId = metaData.getInt("com.velnenor.areffect.META_KEY_THEME_INFO_RES_ID");

        // Get theme package context
        Context packageContext;
        try {
            packageContext = ReflectionUtil.createPackageContext(context, packageName);
        } catch (ReflectionException e) {
            Log.e("ArEffectFw", "Failed to create package context from:" + packageName);
            return;
        }

        // Parse XML file
        Log.d("ArEffectFw", "trying to load theme info from: " + packageName);

        XmlResourceParser parser;
        try {
            parser = packageContext.getResources().getXml(infoResId);

            if (parser == null) {
                Log.w("ArEffectFw", "Theme information XML could't get in theme '"
                        + packageName + "'");
                return;
            }
        } catch (Resources.NotFoundException e) {
            Log.w("ArEffectFw", "Theme information XML could't find in theme '"
                    + packageName + "'");
            return;
        }

        // Parse state: theme is the record being built, text holds the most recent TEXT event, and
        // extraKey and extraValue are held until a string or int end tag stores them.
        try {
            ThemeInfo theme = null;
            String text = null;
            ArrayList<String> categories = new ArrayList<String>();

            String extraKey = null;
            String extraValue = null;
            while (true) {
                parser.next();

                switch (parser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();
                        // A theme start tag begins a new record stamped with the package name and
                        // install update time; an extra start tag gives the current theme a new
                        // Bundle, replacing any earlier one.
                        if ("theme".equals(tagName)) {
                            theme = new ThemeInfo();
                            theme.packageName = packageName;
                            theme.lastUpdateTime = packageInfo.lastUpdateTime;
                        } else if (theme != null && "extra".equals(tagName)) {
                            theme.extras = new Bundle();
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        tagName = parser.getName();
                        // End tags outside a theme element are ignored.
                        if (theme != null) {
                            if ("theme".equals(tagName)) {
                                // Categories collect across category tags and move into the array
                                // only when the theme closes; with none, theme.categories stays
                                // null.
                                if (!categories.isEmpty()) {
                                    theme.categories = categories
                                            .toArray(new String[categories.size()]);
                                    categories.clear();
                                }
                                themes.add(theme);
                                Log.d("ArEffectFw", "theme info fetched: " + packageName + " - "
                                        + theme.title);
                                // After this, every tag is ignored until the next theme start tag.
                                theme = null;
                            } else if ("label".equals(tagName)) {
                                theme.title = resolveString(text, packageContext);
                            } else if ("icon".equals(tagName)) {
                                theme.icon = resolveIcon(text, packageContext, metaData);
                            } else if ("action".equals(tagName)) {
                                theme.action = resolveString(text, packageContext);
                            } else if ("category".equals(tagName)) {
                                categories.add(resolveString(text, packageContext));
                            } else if ("data".equals(tagName)) {
                                theme.data = resolveString(text, packageContext);
                            } else if ("activity-class-name".equals(tagName)) {
                                theme.activityClassName = resolveString(text, packageContext);
                            } else if (theme.extras != null) {
                                if ("key".equals(tagName)) {
                                    extraKey = resolveString(text, packageContext);
                                } else if ("value".equals(tagName)) {
                                    // Kept raw, because only the following string or int tag
                                    // decides how it is resolved.
                                    extraValue = text;
                                } else if ("string".equals(tagName)) {
                                    theme.extras.putString(extraKey,
                                            resolveString(extraValue, packageContext));
                                    extraKey = null;
                                    extraValue = null;
                                } else if ("int".equals(tagName)) {
                                    theme.extras.putInt(extraKey,
                                            resolveInt(extraValue, packageContext));
                                    extraKey = null;
                                    extraValue = null;
                                }
                            }
                        }
                        // Clears the text captured for the element just closed so it is not reused
                        // by a later end tag.
                        text = null; // reset
                        break;

                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;

                    // This is the only normal exit from the loop; the finally block closes the
                    // parser on every path.
                    case XmlPullParser.END_DOCUMENT:
                        return;
                }
            }
        } catch (XmlPullParserException e) {
            // Parse and I/O errors are rethrown unchecked, so they propagate out of getThemeCount.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            parser.close();
        }
    }

    private String resolveString(String text, Context context) {
        if (text == null) {
            return null;
        }
        final String trimmed = text.trim();
        if (trimmed.startsWith("@string/")) {
            int resId = context
                    .getResources()
                    .getIdentifier(trimmed, null, context.getPackageName());
            if (resId != 0) {
                try {
                    return context.getResources().getString(resId);
                } catch (Resources.NotFoundException e) {
                    Log.w("ArEffectFw", "Resource specified theme info XML was not found: " + trimmed);
                    // Just return the string
                }
            }
        }
        return text;
    }

    private int resolveInt(String text, Context context) {
        if (text == null) {
            return 0;
        }
        final String trimmed = text.trim();
        if (trimmed.startsWith("@integer/")) {
            int resId = context
                    .getResources()
                    .getIdentifier(trimmed, null, context.getPackageName());
            if (resId != 0) {
                try {
                    return context.getResources().getInteger(resId);
                } catch (Resources.NotFoundException e) {
                    Log.w("ArEffectFw", "Resource specified theme info XML was not found: " + trimmed);
                }
            }
        }

        try {
            return Integer.parseInt(trimmed);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Drawable resolveIcon(String text, Context context, Bundle metaData) {
        if (text == null) {
            return null;
        }
        final Resources resources = context.getResources();
        int resId = 0;
        final String trimmed = text.trim();
        if (trimmed.startsWith("@drawable/")) {
            resId = resources.getIdentifier(trimmed, null, context.getPackageName());
        } else {
            resId = metaData
                    .getInt("com.velnenor.areffect.META_KEY_THEME_ICON_RES_ID." + trimmed);
        }
        if (resId != 0) {
            try {
                return decodeDrawable(resources, resId);
            } catch (Resources.NotFoundException e) {
                Log.w("ArEffectFw", "Resource specified theme info XML was not found: " + trimmed);
            }
        }
        return null;
    }

    /**
     * Looked up by name in this app's own resources, not in a theme package.
     */
    private int readIconSize(Context context) {
        final Resources resources = context.getResources();
        final int iconSizeId =
                resources.getIdentifier(
                        "theme_icon_size",
                        "dimen", context.getPackageName());
        return resources.getDimensionPixelSize(iconSizeId);
    }

    /**
     * A bounds-only pass reads the width. Integer division then gives the sample size; for
     * example, width 512 with iconSize 128 gives 4, and BitmapFactory rounds that down to a power
     * of two. A width below iconSize, or a failed bounds decode, gives a scale of 0 or less, which
     * falls back to getDrawable.
     */
    private Drawable decodeDrawable(Resources resources, int resId) {
        final BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, o);
        Drawable drawable = null;
        final int scale = o.outWidth / iconSize;
        if (scale > 0) {
            o.inJustDecodeBounds = false;
            // inScaled false and DENSITY_NONE keep the sampled bitmap from being rescaled for
            // screen density.
            o.inScaled = false;
            o.inSampleSize = scale;
            final Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, o);
            if (bitmap != null) {
                bitmap.setDensity(Bitmap.DENSITY_NONE);
                drawable = new BitmapDrawable(resources, bitmap);
            }
        }
        if (drawable == null) {
            drawable = resources.getDrawable(resId);
        }
        return drawable;
    }

    /**
     * Plain mutable record filled in by the parser; any field whose tag is absent stays null.
     */
    static final class ThemeInfo {
        public String packageName;
        public String title;
        public Drawable icon;
        public String action;
        public String[] categories;
        public String data;
        public String activityClassName;
        public long lastUpdateTime;
        public Bundle extras;
    }

}
