/*
 * Stores mask images as files in the app's private files directory and keeps one SQLite row per
 * mask with its size, feature string, name, flag and that file's name. A client inserts a row on
 * the masks URI, gets back masks/<id>, and then reads or writes the image through openFile on that
 * item URI. Write mode creates the file named in the row, so it only succeeds while that file does
 * not yet exist. Deleting an item URI removes the file and then the row. OpenHelper rebuilds the
 * table, wipes old images and seeds preset masks whenever the database is created, upgraded or
 * downgraded; on non-user builds it can also add debug masks read from external storage.
 */
package com.velnenor.androidapp.cameraaddon.areffect.mask.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velnenor.androidapp.cameraaddon.areffect.R;
import com.velnenor.androidapp.cameraaddon.areffect.Util;
import com.velnenor.androidapp.cameraaddon.areffect.mask.MaskUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class MaskProvider extends ContentProvider {

    private static final String AUTHORITY = "com.velnenor.androidapp.cameraaddon.areffect.mask.provider.maskprovider";
    private static final String PATH = "masks";

    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri MASK_CONTENT_URI = Uri.withAppendedPath(BASE_URI, PATH);

    private static final String DEBUG_MASK_DIR = "mask";
    private static final String DEBUG_MASK_IMAGE_DIR = "image";
    private static final String DEBUG_MASK_FEATURE_FILE = "features.txt";

    private static final int DIR_URI_CODE = 1;
    private static final int ITEM_URI_CODE = 2;

    /**
     * Upper bound in pixels for the longer side of a bitmap passed through scaleBitmap.
     */
    private static final int MAX_MASK_SIZE_PX = 500;

    public static final String READ_MODE = "r";
    public static final String WRITE_MODE = "w";

    /**
     * Bit values stored in the FLAG column; they can be combined, e.g. FLAG_UNDELETABLE |
     * FLAG_HAS_ALPHA gives 0x03.
     */
    public static final int FLAG_NORMAL = 0x00;
    public static final int FLAG_UNDELETABLE = 0x01;
    public static final int FLAG_HAS_ALPHA = 0x02;

    /**
     * Suffix of every generated image filename; deleteAllImageFile treats any regular file with
     * this suffix in the files directory as a mask image.
     */
    private static final String EXTENSION_IMG_FILE = ".bmp";

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, PATH, DIR_URI_CODE);
        // "#" matches only a numeric segment, so masks/7 gives ITEM_URI_CODE while masks/abc gives
        // NO_MATCH.
        sUriMatcher.addURI(AUTHORITY, PATH + "/#", ITEM_URI_CODE);
    }

    private OpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // Constructing the helper does not open the database; the table is created on the first
        // getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new OpenHelper(getContext());

        // On any build type other than "user", debug masks are offered on each provider start;
        // whether any are added is decided inside insertDebugMasks.
        if (!Build.TYPE.equals("user")) {
            mOpenHelper.insertDebugMasks();
        }

        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c;
        // The URI is not matched here, so an item URI does not narrow the result to its id;
        // callers must filter through selection and selectionArgs.
        c = mOpenHelper.getReadableDatabase().query(MaskTable.NAME, projection, selection, selectionArgs, null, null, sortOrder);

        return c;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // CREATED and DATA are always overwritten, so a caller cannot pick the timestamp or the
        // file name; the image file itself is not created here but by a later openFile in write
        // mode.
        values.put(MaskColumns.CREATED, System.currentTimeMillis());
        values.put(MaskColumns.DATA, generateFilename());
        long id = mOpenHelper.getWritableDatabase().insert(MaskTable.NAME, null, values);
        // SQLiteDatabase.insert returns -1 on failure, which is reported as a null URI.
        if (id == -1) {
            return null;
        }
        // Inserting on masks with new row id 12 returns masks/12.
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int count = 0;

        // Only a single item is ever deleted; the collection URI and unmatched URIs delete nothing
        // and return 0, and selection is ignored.
        switch (sUriMatcher.match(uri)) {
            case DIR_URI_CODE:
                break;
            case ITEM_URI_CODE:
                count = deleteMask(uri.getLastPathSegment());
                break;
            default:
                break;
        }

        return count;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates are not supported; every call changes nothing and reports 0 rows.
        return 0;
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        ParcelFileDescriptor result = null;

        // Only item URIs open a file; any other URI yields null.
        switch (sUriMatcher.match(uri)) {
            case DIR_URI_CODE:
                break;
            case ITEM_URI_CODE:
                result = openImageFile(uri.getLastPathSegment(), mode);
                break;
            default:
                break;
        }

        return result;
    }

    @Nullable
    private ParcelFileDescriptor openImageFile(String id, String mode) throws FileNotFoundException {
        ParcelFileDescriptor result;

        boolean writable;
        int m;
        // Only the exact mode "w" writes; every other mode string, including "rw", opens the file
        // read-only.
        if (WRITE_MODE.equals(mode)) {
            writable = true;
            m = ParcelFileDescriptor.MODE_WRITE_ONLY;
        } else {
            writable = false;
            m = ParcelFileDescriptor.MODE_READ_ONLY;
        }
        // Throws FileNotFoundException when the id has no row or an empty DATA value, or when
        // write mode finds the file already present.
        File f = getImageFile(id, writable);
        result = ParcelFileDescriptor.open(f, m);

        return result;
    }

    private int deleteMask(String id) {
        try {
            // Passing false avoids creating a file just to delete it; if the row is missing, the
            // exception is swallowed and the row delete below simply matches nothing.
            File f = getImageFile(id, false);
            if (f != null && !f.delete()) {
                Util.debugLog("Failed to delete mask image");
            }
        } catch (FileNotFoundException ignore) {
        }

        SQLiteDatabase db;
        db = mOpenHelper.getWritableDatabase();

        // Returns 0 or 1, because _id is the primary key.
        return db.delete(MaskTable.NAME, MaskColumns._ID  + "=?", new String[] {id});
    }

    @Nullable
    private File getImageFile(String id, boolean createNewIfNotExists) throws FileNotFoundException {
        File result = null;
        Context context = getContext();

        if (context == null) {
            return null;
        }

        File dir = context.getFilesDir();
        if (dir == null) {
            return null;
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        String filename = null;
        // Only the first matching row is read, and the cursor is closed by try-with-resources.
        try (Cursor c = db.query(MaskTable.NAME, new String[] {MaskColumns.DATA}, MaskColumns._ID + "=?", new String[] {id}, null, null, null)) {
            if (c.moveToNext()) {
                filename = c.getString(0);
            }
        }

        if (filename == null || filename.isEmpty()) {
            throw new FileNotFoundException("filename is empty");
        }

        result = new File(dir, filename);
        if (createNewIfNotExists) {
            boolean created = false;
            try {
                created = result.createNewFile();
            } catch (IOException ignore) {
            }
            if (!created) {
                throw new FileNotFoundException("Could not create new file");
            }
        }

        return result;
    }

    /**
     * Keeps the aspect ratio and truncates to int: 1000x600 gives scale 0.5 and 500x300, 800x200
     * gives 0.625 and 500x125; a bitmap with both sides at most 500 is returned as the same
     * object.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (width > MAX_MASK_SIZE_PX || height > MAX_MASK_SIZE_PX) {
            float scale = (float) MAX_MASK_SIZE_PX / Math.max(width, height);
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (width * scale), (int) (height * scale), true);
        }

        return bitmap;
    }

    private static String generateFilename() {
        // A random UUID keeps names unique, so the createNewFile in getImageFile normally finds no
        // existing file.
        return UUID.randomUUID().toString() + EXTENSION_IMG_FILE;
    }

    public static class MaskColumns implements BaseColumns {
        /**
         * Package-private, unlike the other columns; holds a file name relative to the app's files
         * directory, not a full path.
         */
        static final String DATA = "_data";
        public static final String CREATED = "created";
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";
        public static final String FEATURE_POINT = "feature_point";
        public static final String NAME = "name";
        public static final String FLAG = "flag";
    }

    private static class MaskTable {
        static final String NAME = "mask";
        /**
         * AUTOINCREMENT stops ids of deleted rows from being handed out again, so an old item URI
         * never points at a newer mask.
         */
        static final String CREATE_SQL = "CREATE TABLE " + NAME + " ("
                + MaskColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MaskColumns.CREATED + " INTEGER, "
                + MaskColumns.WIDTH + " INTEGER, "
                + MaskColumns.HEIGHT + " INTEGER, "
                + MaskColumns.DATA + " TEXT, "
                + MaskColumns.FEATURE_POINT + " TEXT, "
                + MaskColumns.NAME + " TEXT, "
                + MaskColumns.FLAG + " INTEGER"
                + ")";
        static final String DROP_SQL = "DROP TABLE IF EXISTS " + NAME;
    }

    /**
     * Removes every top-level .bmp file in the files directory, whether or not a row references
     * it; subdirectories are not searched.
     */
    private static void deleteAllImageFile(Context context) {

        File dir = context.getFilesDir();
        if (dir == null) {
            return;
        }

        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }

        for (File f : files) {
            if (f.isFile() && f.getName().endsWith(EXTENSION_IMG_FILE)) {
                if (!f.delete()) {
                    Util.debugLog("Failed to delete mask image for initialize");
                }
            }
        }
    }

    /**
     * Any change of DB_VERSION, up or down, leads to initializeDatabase, which discards all stored
     * masks and images.
     */
    private static class OpenHelper extends SQLiteOpenHelper {

        private static final String DB_NAME = "mask.db";
        private static final int DB_VERSION = 1;
        private final Context mContext;

        OpenHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            initializeDatabase(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            initializeDatabase(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            initializeDatabase(db);
        }

        /**
         * Files are deleted before the presets are inserted so the newly written preset images are
         * not removed by the same wipe.
         */
        private void initializeDatabase(SQLiteDatabase db) {
            dropTable(db);
            deleteAllImageFile(mContext);
            createTable(db);

            insertPreset(db);
        }

        private void createTable(SQLiteDatabase db) {
            db.execSQL(MaskTable.CREATE_SQL);
        }

        private void dropTable(SQLiteDatabase db) {
            db.execSQL(MaskTable.DROP_SQL);
        }

        /**
         * For each i from 1 to num, the format strings with i give the resource names of that
         * preset's drawable, feature string, name string and flag integer; getIdentifier returns 0
         * for a missing name, and getString or getInteger then throw Resources.NotFoundException.
         */
        private void insertPreset(SQLiteDatabase db) {

            Resources res = mContext.getResources();
            String packageName = mContext.getPackageName();
            int num = res.getInteger(R.integer.number_of_preset_mask);
            String pictureNameFormat = res.getString(R.string.preset_mask_picture_name_format);
            String featureNameFormat = res.getString(R.string.preset_mask_feature_name_format);
            String flagNameFormat = res.getString(R.string.preset_mask_flag_name_format);
            String nameFormat = res.getString(R.string.preset_mask_name_format);

            for (int i = 1; i <= num; i++) {

                int drawableId = res.getIdentifier(String.format(Locale.US, pictureNameFormat, i), "drawable", packageName);
                Bitmap bmp = BitmapFactory.decodeResource(res, drawableId);
                bmp = MaskProvider.scaleBitmap(bmp);
                String filename = generateFilename();
                String featureName = res.getString(res.getIdentifier(String.format(Locale.US, featureNameFormat, i), "string", packageName));
                String name = res.getString(res.getIdentifier(String.format(Locale.US, nameFormat, i), "string", packageName));
                int flag = res.getInteger(res.getIdentifier(String.format(Locale.US, flagNameFormat, i), "integer", packageName));

                try {
                    // A failed image write skips only that preset; the loop continues with the
                    // next index.
                    insertMask(filename, bmp, featureName, name, flag, db);
                } catch (IOException ignore) {
                }
            }
        }

        /**
         * The image is written before the row is inserted, so an IOException leaves no row for
         * this mask; width and height come from the bitmap as passed, which for presets is the
         * scaled one.
         */
        private void insertMask(String filename, Bitmap bmp, String featureName, String name, int flag, SQLiteDatabase db) throws IOException {
            FileOutputStream fos = null;
            try {
                fos = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
                MaskUtil.saveImage(fos, bmp);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignore) {
                    }
                }
            }

            ContentValues values = new ContentValues();
            values.put(MaskColumns.CREATED, System.currentTimeMillis());
            values.put(MaskColumns.WIDTH, bmp.getWidth());
            values.put(MaskColumns.HEIGHT, bmp.getHeight());
            values.put(MaskColumns.DATA, filename);
            values.put(MaskColumns.FEATURE_POINT, featureName);
            values.put(MaskColumns.NAME, name);
            values.put(MaskColumns.FLAG, flag);

            // The result of insert is not checked, so a failed row insert goes unreported.
            db.insert(MaskTable.NAME, null, values);
        }

        /**
         * Reads <externalFilesDir>/mask/features.txt, one feature string per line, and the files
         * in <externalFilesDir>/mask/image; each image name must contain an underscore followed by
         * a zero-based line index, e.g. mask_2.png uses the third line. Does nothing unless the
         * mask_debug_preference setting is on and external storage is mounted.
         */
        void insertDebugMasks() {
            SharedPreferences pref = mContext.getSharedPreferences("debug_menu_preferences", Context.MODE_PRIVATE);
            boolean isDebugChecked = pref.getBoolean("mask_debug_preference", false);
             if (!isDebugChecked || !isExternalStorageReadable()) {
                return;
            }

            File externalDir = mContext.getExternalFilesDir(null);
            if (externalDir == null) {
                return;
            }
            File path = new File(externalDir.getPath() + File.separator + DEBUG_MASK_DIR);

            if (!path.exists()) {
                Log.e("AR_effect", DEBUG_MASK_DIR + " dir is not exist");
                return;
            }

            String featureFilePath = path.getPath() + File.separator + DEBUG_MASK_FEATURE_FILE;
            File featureFile = new File(featureFilePath);
            List<String> featureList = new ArrayList<>();
            if (!featureFile.exists()) {
                Log.e("AR_effect", DEBUG_MASK_FEATURE_FILE + " is not exist");
                return;
            }

            InputStreamReader featFis = null;
            BufferedReader featReader = null;
            try {
                featFis = new InputStreamReader(new FileInputStream(featureFile), "UTF-8");
                featReader = new BufferedReader(featFis);
                // Line order matters, because the image names refer to lines by position.
                for (String line = featReader.readLine(); line != null; line = featReader.readLine()) {
                    featureList.add(line);
                }
            } catch (IOException e) {
                Log.e("AR_effect", "read feature array failed");
                return;
            } finally {
                if (featFis != null) {
                    try {
                        featFis.close();
                    } catch(IOException ignore) {
                    }
                }
                if (featReader != null) {
                    try {
                        featReader.close();
                    } catch(IOException ignore) {
                    }
                }
            }

            File imgDir = new File(externalDir.getPath() + File.separator + DEBUG_MASK_DIR + File.separator + DEBUG_MASK_IMAGE_DIR);
            if (!imgDir.exists()) {
                Log.e("AR_effect", "debug mask image dir is not exist");
                return;
            }
            File[] files = imgDir.listFiles();
            if (files == null) {
                Log.e("AR_effect", "debug mask image file is not exist");
                return;
            }

            SQLiteDatabase db = getWritableDatabase();

            for (File entry : files) {
                String fileName = entry.getName();
                int dot = fileName.lastIndexOf(".");
                // dot > 0 keeps a name that starts with a dot, such as ".x_1", whole.
                if (dot > 0) { // If there is a file extension
                    fileName = fileName.substring(0, dot);
                }
                // Only the second part is used: "face_3_old" splits into face, 3 and old and gives
                // index 3.
                String[] splittedFileName = fileName.split("_");
                if (splittedFileName.length < 2) {
                    Log.e("AR_effect", "debug mask image name is invalid");
                    continue;
                }
                int index;
                try {
                    index = Integer.parseInt(splittedFileName[1]);
                } catch (NumberFormatException e) {
                    Log.e("AR_effect", "debug mask image name is invalid");
                    continue;
                }

                Bitmap bmp = BitmapFactory.decodeFile(entry.getPath());
                // Images that fail to decode or whose index lies outside the feature lines are
                // skipped; debug bitmaps are not scaled, are stored with an empty name and always
                // get FLAG_HAS_ALPHA.
                if (bmp == null || index < 0 || index >= featureList.size()) {
                    Log.e("AR_effect", "debug mask image is invalid");
                    continue;
                }
                String filename = generateFilename();

                try {
                    insertMask(filename, bmp, featureList.get(index), "", FLAG_HAS_ALPHA, db);
                } catch (IOException e) {
                    Log.e("AR_effect", "insert mask failed");
                    // The first failed write stops the whole loop; masks already inserted are kept
                    // and the remaining files are not processed.
                    return;
                }
            }
        }

        boolean isExternalStorageReadable() {
            String state = Environment.getExternalStorageState();

            // True for both read-write and read-only mounts, since insertDebugMasks only reads
            // from external storage.
            return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        }
    }
}
