/*
 * Keeps one row per item file name, with its package name and checksum, in a SQLite table. Query
 * and write calls fetch a database from the helper each time and pass the caller's clauses through
 * unchanged, while create and recreate run schema statements on a database the caller supplies.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage

import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder

class PackageSetTable(private val mDatabaseHelper: SQLiteOpenHelper) {

    fun query(projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {

        val queryBuilder = SQLiteQueryBuilder()
        queryBuilder.tables = TABLE

        val reader = mDatabaseHelper.readableDatabase

        // Group-by and having are null, and the caller must close the returned cursor.
        return queryBuilder.query(reader, projection, selection, selectionArgs, null, null, sortOrder)
    }

    fun insert(cv: ContentValues?): Long {
        val writer = mDatabaseHelper.writableDatabase
        // Use replace() rather than insert() that replaces the entire row
        val rowId = writer.replaceOrThrow(TABLE, null, cv)
        // Turning -1 into an SQLException means a returned row id is never -1.
        if (rowId == -1L) {
            throw SQLException("replaceOrThrow returned -1 in insert()")
        }
        return rowId
    }

    fun delete(selection: String?, selectionArgs: Array<String>?): Int {
        val db = mDatabaseHelper.writableDatabase
        // A null selection deletes every row, and the result is the count of rows removed.
        return db.delete(TABLE, selection, selectionArgs)
    }

    fun update(values: ContentValues?, whereClause: String?, whereArgs: Array<String>?): Int {
        val db = mDatabaseHelper.writableDatabase
        return db.update(TABLE, values, whereClause, whereArgs)
    }

    /**
     * Create a new detection table.
     */
    fun create(db: SQLiteDatabase) {
        db.execSQL(CREATE_PACKAGESET_TABLE)
    }

    /**
     * Drop the detection table and create it again.
     */
    fun recreate(db: SQLiteDatabase) {
        // Dropping first discards all stored rows, so create rebuilds the table empty.
        db.execSQL(DROP_PACKAGESET_TABLE)
        create(db)
    }

    companion object {
        private const val TABLE = "detection"
        const val COLUMN_ITEM_NAME = "filename"
        const val COLUMN_PACKAGE_NAME = "package_name"
        const val COLUMN_CHECK_SUM = "checksum"

        /**
         * The columns we select when querying
         */
        val ColumnProjection: Array<String> = arrayOf(COLUMN_ITEM_NAME, COLUMN_PACKAGE_NAME, COLUMN_CHECK_SUM)

        /**
         * Yields CREATE TABLE IF NOT EXISTS detection(filename TEXT NOT NULL, package_name TEXT
         * NOT NULL, checksum TEXT NOT NULL, PRIMARY KEY(filename)); the key makes a repeated file
         * name replace its row on insert.
         */
        private const val CREATE_PACKAGESET_TABLE = ("CREATE TABLE IF NOT EXISTS "
                + TABLE
                + "("
                + COLUMN_ITEM_NAME
                + " TEXT NOT NULL, "
                + COLUMN_PACKAGE_NAME
                + " TEXT NOT NULL, "
                + COLUMN_CHECK_SUM
                + " TEXT NOT NULL, "
                + "PRIMARY KEY("
                + COLUMN_ITEM_NAME
                + ")"
                + ");")

        private const val DROP_PACKAGESET_TABLE = "DROP TABLE IF EXISTS $TABLE"
    }
}
