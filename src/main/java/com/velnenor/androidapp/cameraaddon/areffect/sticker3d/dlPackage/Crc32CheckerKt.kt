@file:JvmName("Crc32CheckerKt")

package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage

import java.io.File
import java.io.IOException
import java.util.zip.CRC32

/**
 * Returns a CRC32 code. <br></br>
 *
 * @return The CRC32 code
 * @throws IOException
 */
@Throws(IOException::class)
internal fun File.crc32(): String {
    val crc = CRC32()
    crc.update(readBytes())
    // toHexString gives lowercase hex with leading zeros dropped; for example a CRC of 0x0000ABCD
    // becomes "abcd".
    return java.lang.Long.toHexString(crc.value)
}
