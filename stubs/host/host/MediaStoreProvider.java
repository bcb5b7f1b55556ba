package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Host stand-in for the device's media provider (MediaStore, authority "media"): the images and the
 * video of the external volume, one SQLite table each with the columns the app reads and writes,
 * rows keyed by their file's path. ShadowMediaScanner fills it as the media scanner does. install()
 * registers it for a run in place of Robolectric's FakeMediaProvider, which takes only inserts by
 * display name and gives each a path of its own, so a file scanned by its path can't be found.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
            + " _display_name TEXT, title TEXT, description TEXT, mime_type TEXT, _size INTEGER,"
            + " datetaken INTEGER, date_added INTEGER, bucket_id INTEGER, bucket_display_name TEXT";
    private SQLiteDatabase mDb;

    /** Registers the provider, unless this run has it already. */
    public static void install() {
        if (!(ShadowContentResolver.getProvider(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                instanceof MediaStoreProvider)) {
            Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        }
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE images (" + COLUMNS + ")");
        mDb.execSQL("CREATE TABLE video (" + COLUMNS + ")");
        return true;
    }

    /** external/images/media[/id] and external/video/media[/id]. */
    private static String table(Uri uri) {
        String kind = uri.getPathSegments().size() >= 3 ? uri.getPathSegments().get(1) : "";
        if (kind.equals("images") || kind.equals("video")) {
            return kind;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() == 4;
    }

    private static String where(Uri uri, String selection) {
        if (!isItem(uri)) {
            return selection;
        }
        String id = "_id = " + ContentUris.parseId(uri);
        return selection == null ? id : id + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = mDb.query(table(uri), projection, where(uri, selection), selectionArgs, null, null,
                sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
            return isItem(uri) && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insert(table(uri), null, values);
        Uri item = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int n = mDb.delete(table(uri), where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = mDb.update(table(uri), values, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }
}
