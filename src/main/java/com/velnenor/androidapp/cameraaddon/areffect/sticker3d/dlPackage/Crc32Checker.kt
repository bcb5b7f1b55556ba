package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage

import java.io.File
import java.io.IOException

/**
 * Checks the data integrity with CRC32.
 */
class Crc32Checker {

    companion object {

        /**
         * The function that returns the identified data checksum is correct. <br></br>
         * Returns false when the data corrupts.
         *
         * @param file
         * @param hash
         * @return true:correct data, false:corrupt data
         * @throws IOException
         */
        @Throws(IOException::class)
        fun verifyCrc32(file: File, hash: String): Boolean {
            // Plain string comparison, so the stored hash must be lowercase hex without leading
            // zeros, as crc32() produces it.
            return file.crc32() == hash
        }

    }
}
