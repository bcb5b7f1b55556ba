/*
 * Opens the package set SQLite database and hands table creation and rebuilds to a PackageSetTable
 * bound to this helper.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class PackageSetDatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    val table = PackageSetTable(this)

    /**
     * SQLiteOpenHelper calls this each time a connection opens, before onCreate or onUpgrade, so
     * foreign key constraints apply to every statement.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) = table.create(db)

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        when {
            oldVersion < 1 -> table.recreate(db)
        }
    }

    /**
     * Any downgrade rebuilds the table rather than taking the default SQLiteOpenHelper behaviour
     * of throwing.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = table.recreate(db)

    companion object {
        private const val DATABASE_NAME = "packageset.db"
        private const val DATABASE_VERSION = 1
    }
}
