/*
 * Column names for the package set table: item file name, owning package name and checksum.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage

import android.provider.BaseColumns

class PackageSetColumns private constructor() : BaseColumns {
    companion object {
        const val ITEM_NAME = "filename"
        const val PACKAGE_NAME = "package_name"
        const val CHECK_SUM = "checksum"
    }
}
