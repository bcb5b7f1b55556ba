package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import android.content.Context
import android.net.Uri
import android.util.Log
import android.util.Xml
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Reads the scan type from the metadata.xml entry of a zipped 3D object. Every failure path yields
 * -1.
 */
class SphinxDataExtractor {

    companion object {
        private const val START_TAG_FOR_METADATA: String = "metadata"
        private const val ATTRIBUTE_OF_SCAN_TYPE: String = "scan_type"
        private const val FILENAME_METADATA: String = "metadata.xml"

        /**
         * get Object type from 3D Object data
         * @param unpackedFile unpacked file of the 3D object
         * @return scan type, or -1 if unknown
         */
        @Throws(FileNotFoundException::class)
        private fun getObjectType(unpackedFile: File): Int {

            // The file stream is closed once the nested call returns.
            FileInputStream(unpackedFile).use { fis ->
                return getObjectType(fis)
            }
        }

        /**
         * get Object type from 3D Object data
         * @param context
         * @param uri
         * @return scan type, or -1 if unknown or the stream can't be opened
         */
        @Throws(FileNotFoundException::class)
        private fun getObjectType(context: Context, uri: Uri): Int {
            // openInputStream may return null, and that gives -1. A FileNotFoundException from the
            // resolver propagates to the caller.
            context.contentResolver.openInputStream(uri)?.use { fis -> return getObjectType(fis) }
            return -1
        }

        /**
         * get Object type from 3D Object data
         * @param inputStream zipped 3D object data
         * @return scan type, or -1 if unknown
         */
        private fun getObjectType(inputStream: InputStream): Int {

            // Entries are read in order and the first metadata.xml decides the result. Other
            // entries are skipped by closeEntry(). An archive without that entry, or an
            // IOException, gives -1.
            try {
                ZipInputStream(inputStream).use { zis ->
                    var zipEntry: ZipEntry?
                    while (zis.nextEntry.also { zipEntry = it } != null) {
                        if (FILENAME_METADATA == zipEntry!!.name) {
                            // Lines are joined with newline separators, which the XML parser tolerates.
                            // Leaving this block also closes the zip stream.
                            BufferedReader(InputStreamReader(zis, "UTF-8")).use { br ->
                                val builder = StringBuffer()
                                // The loop ends only through the return, once readLine() reports
                                // the end of the entry.
                                do {
                                    val string = br.readLine()
                                    if (string != null) {
                                        builder.append(string).append('\n')
                                    } else {
                                        return getScanTypeFromMetadata(builder.toString())
                                    }
                                } while (true)
                            }
                        }
                        zis.closeEntry()
                    }
                }
            } catch (e: IOException) {
                Log.e("AR_effect", "", e)
            }

            return -1
        }

        /**
         * Return whether file is (mini)head object or not.
         * @param context
         * @param uri
         * @return boolean, <true>if head object, <false> if not head object, or not 3D data.
         */
        @Throws(FileNotFoundException::class)
        fun isFaceOrHeadObject(context: Context, uri: Uri): Boolean {
            val type = getObjectType(context, uri)
            // Only 256 and 257 count. Any other type, including -1 for unreadable data, gives
            // false.
            return if (type == 256 || 257 == type) {
                true
            } else {
                false
            }
        }

        /**
         * Return whether unpacked file is (mini)head object or not.
         * @param file, Unpacked file of 3D object
         * @return boolean, <true>if head object, <false> if not head object or not 3D data.
         */
        @Throws(FileNotFoundException::class)
        fun isFaceOrHeadObject(file: File): Boolean {
            val type = getObjectType(file)
            return if (type == 256 || 257 == type) {
                true
            } else {
                false
            }
        }

        /**
         * get Scan type from metadata.xml of 3D Object data
         * @param metadataAsString metadata.xml data as String
         * @return scan type, or -1 if unknown
         */
        private fun getScanTypeFromMetadata(metadataAsString: String): Int {
            // Returns scan_type from the first <metadata> start tag, e.g. <metadata
            // scan_type="256"/> gives 256. A missing or non-numeric attribute makes parseInt throw
            // NumberFormatException, which gives -1. A document without the tag also gives -1.
            try {
                StringReader(metadataAsString).use { reader ->
                    val parser = Xml.newPullParser()
                    parser.apply {
                        setInput(reader)
                    }

                    var next = parser.eventType
                    while (next != XmlPullParser.END_DOCUMENT) {

                        when (next) {
                            XmlPullParser.START_TAG -> {
                                if (START_TAG_FOR_METADATA == parser.name) {
                                    val type = parser.getAttributeValue(null, ATTRIBUTE_OF_SCAN_TYPE)
                                    return Integer.parseInt(type)
                                }
                            }
                        }
                        next = parser.next()
                    }
                }
            } catch (e: IOException) {
                Log.e("AR_effect", "", e)
            } catch (e: XmlPullParserException) {
                Log.e("AR_effect", "", e)
            } catch (e: NumberFormatException) {
                Log.e("AR_effect", "", e)
            }

            return -1
        }
    }
}
