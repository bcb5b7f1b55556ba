/*
 * Carries one package set's item name, package name, checksum and update flag between the wrapper,
 * the service and the provider table. It moves as a Parcelable and as bundle fields, and it
 * becomes database row values through createContentValues.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage

import android.content.ContentValues
import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

class PackageSetInfo(
    val itemName: String,
    val packageName: String,
    val checksum: String,
    val isUpdate: Boolean
) : Parcelable {

    /**
     * Reads the fields in the exact order writeToParcel writes them; a null string becomes empty.
     */
    private constructor(parcel: Parcel) : this(
        itemName = parcel.readString() ?: "",
        packageName = parcel.readString() ?: "",
        checksum = parcel.readString() ?: "",
        isUpdate = parcel.readInt() != 0
    )

    /**
     * Returns null unless all three strings are non-empty; isUpdate is not stored, and itemName
     * goes into the filename column.
     */
    fun createContentValues(): ContentValues? {
        if (checksum.isEmpty() ||
            packageName.isEmpty() ||
            itemName.isEmpty()) {
            return null
        }
        return ContentValues().also {
            it.put("filename", itemName)
            it.put("package_name", packageName)
            it.put("checksum", checksum)
        }
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(itemName)
        out.writeString(packageName)
        out.writeString(checksum)
        // Encoded as 1 or 0, and the reader treats any nonzero value as true.
        out.writeInt(if (isUpdate) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PackageSetInfo> {
            override fun createFromParcel(parcel: Parcel): PackageSetInfo {
                return PackageSetInfo(parcel)
            }

            override fun newArray(size: Int): Array<PackageSetInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
