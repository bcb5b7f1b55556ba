package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

/**
 * Host stand-in for the device's MediaStore as an app of target SDK 28 (legacy storage) sees it:
 * Robolectric's own media provider refuses a row's file path (_data), as the device does only for
 * newer targets. Each kind (images, video, ...) is an in-memory SQLite table that keeps the columns
 * inserted and answers queries with the caller's selection. Tests register it for the "media"
 * authority.
 */
public class LegacyMediaStore extends ContentProvider {
    private SQLiteDatabase mDb;
    private final Set<String> mColumns = new HashSet<>();

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        return true;
    }

    /** content://media/external/images/media[/id]: the table "images". */
    private String table(Uri uri) {
        String table = uri.getPathSegments().get(1);
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        return table;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        for (String column : values.keySet()) {
            if (mColumns.add(table + "." + column)) {
                mDb.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + column + "\"");
            }
        }
        return ContentUris.withAppendedId(uri, mDb.insert(table, null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return mDb.query(table(uri), projection, selection, args, null, null, order);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return mDb.delete(table(uri), selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return mDb.update(table(uri), values, selection, args);
    }
}
