/*
 * Lets other processes read four SharedPreferences files (debug, general, uuid and the app
 * default) as key/value cursors chosen by URI path, and lets only the general file be written,
 * through insert. onCreate opens the preferences and an IconCache. query maps the URI to one file
 * with sUriMatcher, and createCursorFromPreferences turns that file into rows. insert first checks
 * the caller's process name through enforcePermission. openFile uses no table URI: it parses the
 * path into arguments for IconCache.createRemoteDrawable and returns that file read-only.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A content provider exposing the debug, general, uuid and default shared preferences
 */
public class PreferencesProvider extends ContentProvider {

    //URI
    private static final String PACKAGE_NAME = "com.velnenor.androidapp.cameraaddon.areffect";

    /**
     * A URI for debug preferences.
     */
    public static final Uri DEBUG_CONTENT_URI = Uri.parse("content://" + PACKAGE_NAME + ".preferencesprovider/" + Table.DEBUG_PREFERENCES_TABLE_NAME);

    /**
     * A URI for a parameter passed from camera and effect process.
     */
    public static final Uri GENERAL_CONTENT_URI = Uri.parse("content://" + PACKAGE_NAME + ".preferencesprovider/" + Table.GENERAL_PARAMETER_TABLE_NAME);

    /**
     * A URI for default preference.
     */
    public static final Uri DEFAULT_CONTENT_URI = Uri.parse("content://" + PACKAGE_NAME + ".preferencesprovider/" + Table.DEFAULT_PARAMETER_TABLE_NMAE);

    /**
     * A URI for the installation UUID (arclient.Installation, UuidBackupAgent).
     */
    public static final Uri UUID_CONTENT_URI = Uri.parse("content://" + PACKAGE_NAME + ".preferencesprovider/" + Table.UUID_PREFERENCES_TABLE_NAME);

    //URI MATCHER
    private static final int DEBUG_URI_CODE = 0;
    /**
     * Codes returned by sUriMatcher; query switches on them to pick a preferences file.
     */
    private static final int GENERAL_URI_CODE = 1;
    private static final int UUID_URI_CODE = 2;
    private static final int DEFAULT_URI_CODE = 3;

    /**
     * The public URIs above use the same authority string, so each of them matches sUriMatcher.
     */
    private static final String AUTHORITY = PACKAGE_NAME + ".preferencesprovider";

    public static final String BASE_URI = "content://" + AUTHORITY + "/";

    //URIMATCHER ADD
    private final static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only the exact table paths match; a path with extra segments, such as one with an id
        // appended, gives NO_MATCH.
        sUriMatcher.addURI(AUTHORITY, Table.DEBUG_PREFERENCES_TABLE_NAME, DEBUG_URI_CODE);
        sUriMatcher.addURI(AUTHORITY, Table.GENERAL_PARAMETER_TABLE_NAME, GENERAL_URI_CODE);
        sUriMatcher.addURI(AUTHORITY, Table.UUID_PREFERENCES_TABLE_NAME, UUID_URI_CODE);
        sUriMatcher.addURI(AUTHORITY, Table.DEFAULT_PARAMETER_TABLE_NMAE, DEFAULT_URI_CODE);
    }

    private SharedPreferences mDebugPreferences;
    private SharedPreferences mGeneralPreferences;
    private SharedPreferences mUuidPreferences;
    private SharedPreferences mDefaultPreferences;
    private IconCache mIconCache;

    /**
     * Contract class for interacting with content resolver.
     */
    public static class Table {

        static final String DEFAULT_PARAMETER_TABLE_NMAE = "default_parameter";
        static final String DEBUG_PREFERENCES_TABLE_NAME = "debug_preferences";
        static final String GENERAL_PARAMETER_TABLE_NAME = "general_parameter";
        static final String UUID_PREFERENCES_TABLE_NAME = "uuid_preferences";

        /**
         * Column names of every cursor that query returns.
         */
        public static final String KEY_COLUMN = "key";
        public static final String VALUE_COLUMN = "value";
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {

        // No URI supports deletion.
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // The caller is checked before the URI, so a refused process gets a SecurityException even
        // for a URI that is not supported.
        enforcePermission(Binder.getCallingPid());
        if (sUriMatcher.match(uri) != GENERAL_URI_CODE) {
            throw new UnsupportedOperationException("Unsupported operation.");
        }
        SharedPreferences.Editor editor = mGeneralPreferences.edit();
        // Only Boolean and Integer values are accepted; any other value ends the call with an
        // exception before apply, so nothing from that call is stored.
        for (String key : values.keySet()) {
            Object value = values.get(key);
            if (value instanceof Boolean) {
                editor.putBoolean(key, ((boolean) value));
            } else if (value instanceof Integer) {
                editor.putInt(key, (int) value);
            } else {
                throw new UnsupportedOperationException("Unsupported operation.");
            }
        }
        // apply makes the values visible in memory at once and writes them to disk asynchronously.
        editor.apply();
        // Returns the general URI with id 0 appended, e.g. general_parameter/0; it names no row
        // and does not match sUriMatcher.
        return ContentUris.withAppendedId(uri, 0);
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        mDebugPreferences = context.getSharedPreferences("debug_menu_preferences",
                Context.MODE_PRIVATE);
        mGeneralPreferences = context.getSharedPreferences("general_shared_preferences",
                Context.MODE_PRIVATE);
        mUuidPreferences = context.getSharedPreferences("uuid_preferences",
                Context.MODE_PRIVATE);
        mDefaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mIconCache = new IconCache();
        // Returns true after setting up. If the context is null, every field stays null.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        // The path must be url/arAppCount/cacheDate. A shorter path or a non-numeric count or date
        // throws. The mode is ignored, and the file is always opened read-only.
        List<String> pathSegments = uri.getPathSegments();
        String url = pathSegments.get(0);
        int arAppCount = Integer.parseInt(pathSegments.get(1));
        long cacheDate = Long.parseLong(pathSegments.get(2));
        Context context = getContext();
        File file = mIconCache.createRemoteDrawable(context, url, arAppCount, cacheDate);
        // A missing file is returned as a null descriptor rather than as FileNotFoundException.
        if (file != null) {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } else {
            return null;
        }
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // selection, selectionArgs and sortOrder are ignored; projection is read as a list of
        // preference keys, not column names.
        int uriCode = sUriMatcher.match(uri);
        switch (uriCode) {
            case DEBUG_URI_CODE:
                return createCursorFromPreferences(projection, mDebugPreferences);
            case DEFAULT_URI_CODE:
                return createCursorFromPreferences(projection, mDefaultPreferences);
            case GENERAL_URI_CODE:
                return createCursorFromPreferences(projection, mGeneralPreferences);
            case UUID_URI_CODE:
                return createCursorFromPreferences(projection, mUuidPreferences);
            default:
                // Any URI that is not one of the four tables is rejected.
                throw new IllegalArgumentException();
        }
    }

    /**
     * create a cursor from shared preference
     */
    private Cursor createCursorFromPreferences(String[] projection, SharedPreferences preferences) {
        // Every cursor has the key and value columns, whatever the projection holds.
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{Table.KEY_COLUMN, Table.VALUE_COLUMN});
        Map<String, ?> preferenceMap = preferences.getAll();
        // A null projection lists every stored key in the map's own iteration order; otherwise
        // keys come in projection order and keys not stored are skipped, so a projection of "a"
        // and "zz" with only "a" stored gives one row.
        Iterable<String> keys = projection == null ? preferenceMap.keySet() : Arrays.asList(projection);
        for (String key : keys) {
            if (preferenceMap.containsKey(key)) {
                Object value = preferenceMap.get(key);
                // Booleans go into the row as the text true or false; every other value is added
                // as the stored object.
                if (value instanceof Boolean) {
                    value = String.valueOf(value);
                }
                matrixCursor.addRow(new Object[]{key, value});
            }
        }
        return matrixCursor;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // No URI supports updates; general values can change only through insert.
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    private void enforcePermission(int id) {
        String name = getPackageNameFromPid(id);
        // The caller's process name must match the main app process or its
        // ":com.velnenor.sticker3d" process exactly. An unknown pid yields "" and is refused.
        if (!PACKAGE_NAME.equals(name) && !(PACKAGE_NAME + ":com.velnenor.sticker3d").equals(name)) {
            // The exception carries an empty message.
            throw new SecurityException("");
        }
    }

    /**
     * Finds the process name of the given pid among the running app processes; without a context,
     * an ActivityManager or a matching pid it returns an empty string.
     */
    private String getPackageNameFromPid(int id) {
        if (getContext() == null) {
            return "";
        }
        ActivityManager manager = ((ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE));
        if (manager == null) {
            return "";
        }
        List<ActivityManager.RunningAppProcessInfo> processList = manager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : processList) {
            if (info.pid == id) {
                return info.processName;
            }
        }
        return "";
    }
}
