/*
 * Exposes the package-set database table through a ContentProvider, so other components can read
 * and change its rows by URI. onCreate builds the PackageSetDatabaseHelper. Each CRUD method first
 * checks the URI against a single pattern, AUTHORITY plus packageset_table. It then passes its
 * arguments straight to that helper's table. Any other URI is ignored: insert and query return
 * null, and delete and update report zero rows.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.SQLException
import android.net.Uri
import android.util.Log

class PackageSetProvider : ContentProvider() {

    private lateinit var mPackageSetTableAccessor: PackageSetDatabaseHelper

    override fun onCreate(): Boolean {
        context?.run {
            mPackageSetTableAccessor = PackageSetDatabaseHelper(this)
        }
        return true
    }

    /**
     * Returns the given URI with the new row id appended, e.g. id 7 gives .../packageset_table/7;
     * an id of -1 or an SQLException gives null instead of an exception.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        when (sUriMatcher.match(uri)) {
            MATCH_PATH_PACKAGE_SET_TABLE -> {
                return try {
                    val id = mPackageSetTableAccessor.table.insert(values)
                    if (id != -1L) {
                        ContentUris.withAppendedId(uri, id)
                    } else {
                        null
                    }
                } catch (e: SQLException) {
                    Log.e("AR_effect", "", e)
                    null
                }
            }
            else -> return null
        }
    }

    /**
     * Hands back the table helper's cursor as is, with the projection, selection and sort order
     * passed through unchanged.
     */
    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        when (sUriMatcher.match(uri)) {
            MATCH_PATH_PACKAGE_SET_TABLE -> {
                return mPackageSetTableAccessor.table
                        .query(projection, selection, selectionArgs, sortOrder)

            }
            else -> return null
        }
    }

    /**
     * No MIME type is declared for any URI.
     */
    override fun getType(uri: Uri): String? {
        return null
    }

    /**
     * Returns the row count reported by the table helper.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        when (sUriMatcher.match(uri)) {
            MATCH_PATH_PACKAGE_SET_TABLE -> {
                return mPackageSetTableAccessor.table.delete(selection, selectionArgs)
            }
            else -> return 0
        }
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        when (sUriMatcher.match(uri)) {
            MATCH_PATH_PACKAGE_SET_TABLE -> {
                return mPackageSetTableAccessor.table.update(values, selection, selectionArgs)
            }
            else -> return 0
        }
    }

    companion object {
        const val AUTHORITY = "com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage.packagesetprovider"
        const val PATH_PACKAGE_SET_TABLE = "packageset_table"
        private const val MATCH_PATH_PACKAGE_SET_TABLE = 1
        private val sUriMatcher: UriMatcher

        init {
            sUriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
                addURI(AUTHORITY, PATH_PACKAGE_SET_TABLE, MATCH_PATH_PACKAGE_SET_TABLE)
            }
        }
    }
}
