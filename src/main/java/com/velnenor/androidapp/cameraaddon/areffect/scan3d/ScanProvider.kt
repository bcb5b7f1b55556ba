/*
 * Exposes one SQLite table of scan records, each paired with a data file in the app's files
 * directory, through a content provider. Inserting a row gives it a random ".zip" file name, but
 * the file itself is only created when openFile is called for that row in write mode. Deleting a
 * row removes its file first and then the row. query and insert act on the whole table whatever
 * the URI, while update, delete and openFile act only on item URIs of the form "scan/<id>" and
 * return 0 or null for the directory URI. The database helper is built in onCreate and must exist
 * before any other call.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.BaseColumns
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID

/**
 * ContentProvider for Scan3D data.
 */
class ScanProvider : ContentProvider() {
    /**
     * Every data method dereferences this with !!, so if the context was null in onCreate, each
     * later call throws NullPointerException.
     */
    private var mOpenHelper: OpenHelper? = null

    override fun onCreate(): Boolean {
        context?.let {
            mOpenHelper = OpenHelper(it)
        }
        return true
    }

    /**
     * The URI is not inspected, so item and directory URIs alike query the whole table with the
     * caller's selection.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val db = mOpenHelper!!.readableDatabase
        return db.query(HeadTable.NAME, projection, selection, selectionArgs, null, null, sortOrder)
    }

    /**
     * Any caller-supplied FILE_NAME is overwritten, so the stored name always comes from
     * generateFilename. For example, row id 5 inserted through ".../scan" returns ".../scan/5". A
     * null values map throws NullPointerException, and an insert result of -1 returns null.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        values!!.put(HeadColumns.FILE_NAME, generateFilename())
        val id = mOpenHelper!!.writableDatabase.insert(HeadTable.NAME, null, values)
        return if (id != -1L) Uri.withAppendedPath(uri, id.toString()) else null
    }

    /**
     * Only item URIs change anything; selection and selectionArgs are ignored, and the count is 0
     * or 1 because _ID is the primary key.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        var count = 0

        when (sUriMatcher.match(uri)) {
            DIR_URI_CODE -> {
            }
            ITEM_URI_CODE -> uri.lastPathSegment?.let { headId ->
                count = updateHead(headId, values!!)
            }
        }
        return count
    }

    private fun updateHead(headId: String, values: ContentValues): Int {
        return mOpenHelper!!.writableDatabase.update(HeadTable.NAME, values, "${BaseColumns._ID}=?", arrayOf(headId))
    }

    /**
     * Produces "<random UUID>.zip", and the extension is the one deleteAllDataFile looks for.
     */
    private fun generateFilename(): String = UUID.randomUUID().toString() + DATA_EXTENSION

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        var count = 0

        when (sUriMatcher.match(uri)) {
            DIR_URI_CODE -> {
            }
            ITEM_URI_CODE -> uri.lastPathSegment?.let { headId ->
                count = deleteHead(headId)
            }
        }
        return count
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    /**
     * Returns null for the directory URI or an unmatched URI. For an item, a FileNotFoundException
     * from openDataFile reaches the caller.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        var fileDescriptor: ParcelFileDescriptor? = null

        when (sUriMatcher.match(uri)) {
            DIR_URI_CODE -> {
            }
            ITEM_URI_CODE -> uri.lastPathSegment?.let { headId ->
                fileDescriptor = openDataFile(headId, mode)
            }
        }

        return fileDescriptor
    }

    private fun openDataFile(id: String, mode: String): ParcelFileDescriptor {
        // Only the exact string "w" opens for writing. Other modes, such as "rw" or "wt", open
        // read-only and never create the file.
        val isWrite = mode == WRITE_MODE
        val accessMode = if (isWrite) ParcelFileDescriptor.MODE_WRITE_ONLY else ParcelFileDescriptor.MODE_READ_ONLY
        // In write mode getDataFile creates the file and throws if it already exists, so a
        // record's file can be opened for writing only while it does not exist yet.
        return ParcelFileDescriptor.open(getDataFile(id, isWrite), accessMode)
    }

    /**
     * The file goes first because its name is read from the row. If the row is missing or its name
     * is empty, the FileNotFoundException is swallowed and the row delete still runs.
     */
    private fun deleteHead(id: String): Int {
        try {
            getDataFile(id)?.delete()
        } catch (e: FileNotFoundException) {
        }

        return mOpenHelper!!.writableDatabase.delete(HeadTable.NAME, "${BaseColumns._ID}=?", arrayOf(id))
    }

    /**
     * Returns null only when there is no context or files directory. Otherwise it returns the file
     * or throws FileNotFoundException.
     */
    private fun getDataFile(id: String, createIfNotExists: Boolean = false): File? {
        val context = context ?: return null
        val rootPath = context.filesDir ?: return null

        val projection = arrayOf(HeadColumns.FILE_NAME)
        val selection = "${BaseColumns._ID}=?"
        val selectionArgs = arrayOf(id)
        // Reads the FILE_NAME of the matching row. No row, a null name or an empty name all end in
        // FileNotFoundException.
        val fileName = mOpenHelper!!.readableDatabase.query(HeadTable.NAME, projection, selection, selectionArgs, null, null, null).use { cursor ->
            if (cursor.moveToNext()) {
                cursor.getString(0)?.takeIf { it.isNotEmpty() }
            } else {
                null
            }
        } ?: throw FileNotFoundException("filename is empty")

        val dataFile = File(rootPath, fileName)
        // The canonical path must lie strictly below filesDir. For example, "a.zip" resolves to
        // "<files>/a.zip" and passes, while "../a.zip" resolves outside it and is rejected, as is
        // a name resolving to filesDir itself.
        val isInsideRoot = try {
            dataFile.canonicalPath.startsWith(rootPath.canonicalPath + File.separator)
        } catch (e: IOException) {
            false
        }
        if (!isInsideRoot) {
            throw FileNotFoundException("Invalid file name")
        }

        return dataFile.apply {
            // createNewFile returns false when the file already exists; an IOException is treated
            // the same way and also throws.
            if (createIfNotExists) {
                var result = false
                try {
                    result = createNewFile()
                } catch (e: IOException) {
                }
                if (!result) {
                    throw FileNotFoundException("Could not create new file")
                }
            }
        }
    }

    private object HeadTable {
        const val NAME = "head"
        const val CREATE_SQL = "CREATE TABLE $NAME (${BaseColumns._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${HeadColumns.BODY_ID} INTEGER DEFAULT -1, " +
                "${HeadColumns.MOTION_ID} INTEGER DEFAULT -1, " +
                "${HeadColumns.FACERIG_NAME} TEXT DEFAULT None, " +
                "${HeadColumns.FILE_NAME} TEXT, " +
                "${HeadColumns.UNION_ID} INTEGER DEFAULT 0, " +
                "${HeadColumns.UNION_POSITION_ID} INTEGER DEFAULT 0, " +
                "${HeadColumns.FILE_MIME_TYPE} INTEGER DEFAULT 0)"
        const val DROP_SQL = "DROP TABLE IF EXISTS $NAME"

        const val ALTER_UNION_SQL = "ALTER TABLE $NAME ADD COLUMN ${HeadColumns.UNION_ID} INTEGER DEFAULT 0;"
        const val ALTER_UNION_POS_SQL = "ALTER TABLE $NAME ADD COLUMN ${HeadColumns.UNION_POSITION_ID} INTEGER DEFAULT 0;"
        const val UPDATE_MOTION_RESET_SQL = "UPDATE $NAME SET ${HeadColumns.MOTION_ID} = 0 WHERE ${HeadColumns.MOTION_ID} = 27 OR ${HeadColumns.MOTION_ID} = 28;"
        const val ALTER_FILE_TYPE_SQL = "ALTER TABLE $NAME ADD COLUMN ${HeadColumns.FILE_MIME_TYPE} INTEGER DEFAULT 0;"
        const val ALTER_FACERIG_NAME_SQL = "ALTER TABLE $NAME ADD COLUMN ${HeadColumns.FACERIG_NAME} TEXT DEFAULT None;"
    }

    /**
     * These column names are public so that clients can build projections and ContentValues; _ID
     * comes from BaseColumns.
     */
    class HeadColumns : BaseColumns {
        companion object {
            const val BODY_ID = "body_id"
            const val FACERIG_NAME = "facerig_name"
            const val FILE_NAME = "file_name"
            const val MOTION_ID = "motion_id"
            const val UNION_ID = "union_id"
            const val UNION_POSITION_ID = "union_position_id"
            const val FILE_MIME_TYPE = "file_mime_type"
        }
    }

    private class OpenHelper constructor(private val mContext: Context) :
            SQLiteOpenHelper(mContext, DB_NAME, null, DB_VERSION) {

        override fun onCreate(db: SQLiteDatabase) {
            initializeDatabase(db)
        }

        /**
         * Each branch brings its old version straight to version 4 without falling through to the
         * others. For example, version 2 adds only the FACERIG_NAME and FILE_MIME_TYPE columns.
         * Any unlisted old version wipes all rows and data files.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            when (oldVersion) {
                1 -> {
                    upgradeDatabaseFromV1(db)
                }
                2 -> {
                    upgradeDatabaseFromV2(db)
                }
                3 -> {
                    upgradeDatabaseFromV3(db)
                }
                else -> {
                    initializeDatabase(db)
                }
            }
        }

        /**
         * A downgrade cannot keep the data, so it wipes the table and the ".zip" files and starts
         * with a fresh schema.
         */
        override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            initializeDatabase(db)
        }

        /**
         * Afterwards the table is empty and no ".zip" file is left in filesDir.
         */
        private fun initializeDatabase(db: SQLiteDatabase) {
            dropTable(db)
            deleteAllDataFile(mContext)

            createTable(db)
        }

        private fun upgradeDatabaseFromV1(db: SQLiteDatabase) {
            db.execSQL(HeadTable.ALTER_UNION_SQL)
            db.execSQL(HeadTable.ALTER_UNION_POS_SQL)
            db.execSQL(HeadTable.UPDATE_MOTION_RESET_SQL)
            db.execSQL(HeadTable.ALTER_FACERIG_NAME_SQL)
            db.execSQL(HeadTable.ALTER_FILE_TYPE_SQL)
        }

        private fun upgradeDatabaseFromV2(db: SQLiteDatabase) {
            // FACERIG_NAME column did not exist in the DB v2.
            db.execSQL(HeadTable.ALTER_FACERIG_NAME_SQL)
            db.execSQL(HeadTable.ALTER_FILE_TYPE_SQL)
        }

        private fun upgradeDatabaseFromV3(db: SQLiteDatabase) {
            // FACERIG_NAME column did not exist in the DB v3.
            db.execSQL(HeadTable.ALTER_FACERIG_NAME_SQL)
        }

        private fun createTable(db: SQLiteDatabase) {
            db.execSQL(HeadTable.CREATE_SQL)
        }

        private fun dropTable(db: SQLiteDatabase) {
            db.execSQL(HeadTable.DROP_SQL)
        }

        companion object {
            private const val DB_NAME = "scan.db"
            private const val DB_VERSION = 4
        }
    }

    companion object {
        private const val AUTHORITY = "com.velnenor.androidapp.cameraaddon.areffect.scan3d.scanprovider"
        private const val PATH = "scan"

        private const val DIR_URI_CODE = 1
        private const val ITEM_URI_CODE = 2
        private const val DATA_EXTENSION = ".zip"

        /**
         * Public so that clients can pass it as the openFile mode to get a writable, newly created
         * file.
         */
        const val WRITE_MODE = "w"

        private val BASE_URI = Uri.parse("content://$AUTHORITY")
        private val sUriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(AUTHORITY, PATH, DIR_URI_CODE)
            // "#" matches only a numeric segment, so lastPathSegment in the item branches is
            // always digits.
            addURI(AUTHORITY, "$PATH/#", ITEM_URI_CODE)
        }
        /**
         * The directory URI for query and insert; item URIs append a row id.
         */
        val SCAN_CONTENT_URI = Uri.withAppendedPath(BASE_URI, PATH)!!

        /**
         * Removes every regular ".zip" file directly under filesDir, including files that no row
         * refers to.
         */
        private fun deleteAllDataFile(context: Context) {
            context.filesDir?.let {
                it.listFiles()?.forEach { file ->
                    if (file.isFile && file.name.endsWith(DATA_EXTENSION)) {
                        file.delete()
                    }
                }
            }
        }
    }
}
