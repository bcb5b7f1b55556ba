/*
 * Unlike the platform, which scans in the background and calls back off the main thread, each path
 * is written at once on the calling thread and only the callbacks wait for the main looper.
 */
package host;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the device's media scanner (a Robolectric shadow of MediaScannerConnection):
 * scanning a file enters it in the media provider stand-in (MediaStoreProvider), or removes its row
 * when the file is gone, and answers with the row's uri (null for a file it doesn't keep) on the
 * main thread, later, as the scanner's callback comes.
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        MediaStoreProvider.install();
        Handler main = new Handler(Looper.getMainLooper());
        for (int i = 0; i < paths.length; i++) {
            String path = paths[i];
            Uri uri = scan(context.getContentResolver(), path,
                    mimeTypes != null && i < mimeTypes.length ? mimeTypes[i] : null);
            if (callback != null) {
                main.post(() -> callback.onScanCompleted(path, uri));
            }
        }
    }

    private static Uri scan(ContentResolver resolver, String path, String mime) {
        if (mime == null) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(path));
        }
        // Only image and video types get a row here, where the platform's scanner also enters
        // audio and other files.
        Uri table = mime == null ? null
                : mime.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : mime.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : null;
        if (table == null) {
            return null;
        }
        File file = new File(path);
        String[] byPath = {path};
        if (!file.exists()) {
            resolver.delete(table, "_data = ?", byPath);
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.TITLE, file.getName().replaceFirst("\\.[^.]*$", ""));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DATE_TAKEN, file.lastModified());
        values.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
        try (Cursor c = resolver.query(table, new String[] {"_id"}, "_data = ?", byPath, null)) {
            if (c.moveToFirst()) {
                Uri item = ContentUris.withAppendedId(table, c.getLong(0));
                resolver.update(item, values, null, null);
                return item;
            }
        }
        return resolver.insert(table, values);
    }
}
