package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage

import android.content.Context
import android.net.Uri
import android.util.Log
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

internal class PackageSetDBManager(private val mContext: Context) {
    private val mUri: Uri = Uri.parse("content://com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage.packagesetprovider/packageset_table")

    private val compositeDisposable = CompositeDisposable()

    /**
     * insert package information into DB.
     *
     * @param itemName target item name
     * @param packageName package name.
     * @param checksum check sum.
     */
    fun insertPackageSet(itemName: String, packageName: String, checksum: String) {
        // The insert is skipped when createContentValues returns null.
        val consumer = Consumer<PackageSetInfo> {
           val contentValues = it.createContentValues()
            // insert it into DB.
            if (contentValues != null) {
                 mContext.contentResolver.insert(mUri, contentValues)
             }
         }
        // Runs on an IO thread and returns at once, so the row may not exist yet when this method
        // returns.
        compositeDisposable.add(Observable.just(PackageSetInfo(itemName, packageName, checksum, false))
            .subscribeOn(Schedulers.io())
            .subscribe(consumer)
        )
    }

    /**
     * Delete package from DB.
     *
     * @param packageName package name.
     */
    fun deletePackageSet(packageName: String) {
        compositeDisposable.add(Observable.just(packageName)
            .subscribeOn(Schedulers.io())
            .subscribe { packageName ->
               mContext.contentResolver.delete(mUri, PackageSetColumns.ITEM_NAME + "=?", arrayOf(packageName))
            }
        )
    }

    /**
     * Query item names from DB using packageName.
     *
     * @param packageName packageName
     * @return list of item names
     */
    fun queryPackageMetaList(packageName: String): List<String> =
        Single.just(packageName)
            .subscribeOn(Schedulers.io())        // query a database form IO thread.
            .map {
                // blockingGet makes the caller wait for this IO-thread query. A null cursor, no
                // rows or any exception gives an empty list.
                try {
                    mContext.contentResolver.query(mUri, arrayOf(PackageSetColumns.ITEM_NAME),
                        "${PackageSetColumns.PACKAGE_NAME} = ?", arrayOf(packageName), null)?.let { cursor ->
                        cursor.use { cursor ->
                            return@map generateSequence { if (cursor.moveToNext()) cursor else null }
                                .map { cursor ->
                                    cursor.getString(cursor.getColumnIndex(PackageSetColumns.ITEM_NAME))
                                }.toList()
                        }
                    }
                } catch (e: Exception) {
                    Log.e("AR_effect", "", e)
                }
                return@map emptyList<String>()
            }
            .blockingGet()


    /**
     * Query package name form DB.
     *
     * @param itemName item name.
     * @return package name.
     */
    fun getPackageName(itemName: String): String =
        Single.just(itemName)
            .subscribeOn(Schedulers.io())       // query a database form IO thread.
            .flatMap {
                // getValue never returns null, so Single.just cannot throw here. A missing row
                // gives an empty string.
                Single.just(getValue(it, PackageSetColumns.PACKAGE_NAME))
            }
            .blockingGet()

    /**
     * get checksum form DB.
     *
     * @param itemName item name.
     * @return checksum value.
     */
    fun getChecksum(itemName: String): String =
        Single.just(itemName)
            .subscribeOn(Schedulers.io())       // query a database form IO thread.
            .flatMap {
                // As with getPackageName, a missing row or failed query gives an empty string.
                Single.just(getValue(it, PackageSetColumns.CHECK_SUM))
            }
            .blockingGet()

    /**
     *  release function of this class
     */
    fun release() {
        // A disposed CompositeDisposable disposes anything added later at once. Inserts and
        // deletes requested after release may therefore never run.
        compositeDisposable.dispose()
    }

    private fun getValue(itemName: String, columnName: String): String {
        try {
            mContext.contentResolver.query(mUri, PackageSetTable.ColumnProjection,
                    PackageSetColumns.ITEM_NAME + "=?", arrayOf(itemName), null)?.let { cursor ->
                cursor.use {
                    // Only the first matching row is read. Other rows with the same item name are
                    // ignored.
                    if (cursor.moveToFirst()) {
                        val index = cursor.getColumnIndex(columnName)
                        return cursor.getString(index)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("AR_effect", "", e)
        }
        // Returned when there is no cursor, no matching row, or the query throws.
        return ""
    }
}
