/*
 * Serves the theme list JSON as a read-only file descriptor and refreshes a copy on disk from the
 * resource server each time it is opened. openFile builds an OkHttp request over pinned TLS. It
 * sends the stored ETag as If-None-Match only while the cached file still exists. On a 200
 * response it keeps the body only if its MD5 equals the unquoted ETag, then saves the ETag in
 * shared preferences and writes the body to the cache. A 304, a network error, any other status
 * code or a mismatched body all fall back to whatever cached copy exists, and createParcelFromFile
 * yields null when there is none.
 */
package com.velnenor.androidapp.cameraaddon.areffect.theme

import android.annotation.SuppressLint
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log

import com.velnenor.androidapp.cameraaddon.areffect.notification.CertificatePinningHelper
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage.getResourceServerUrl

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigInteger
import java.net.HttpURLConnection
import java.security.MessageDigest

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The ContentProvider for AR_Customized, theme_lists.json file
 * [openFile] will override the parent method and this will return cached file,
 * if the cache of theme_lists.json file is stored and
 * this will make GET method to server and return theme_lists.json file.
 * This will update cache when the server returns a new theme_lists.json.
 */
class ThemeListProvider : ContentProvider() {

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val settings = context?.getSharedPreferences("general_shared_preferences",
                Context.MODE_PRIVATE)
        // An empty string means no ETag has been stored yet, which keeps the conditional header
        // off.
        val etag = settings?.getString(/* key = */ "theme_list_etag", /* defValue = */ "") ?: ""

        // The list is fetched from the resource server URL plus the file name; context!! throws if
        // the provider has no context.
        val url = (getResourceServerUrl(context!!)
                + File.separator + THEME_LIST_FILE)

        val sslSocketFactory = CertificatePinningHelper.getSSLSocketFactory(context)
        val x509TrustManager = CertificatePinningHelper.getX509TrustManager(context)
        // Without pinning material no request is made and null is returned, without trying the
        // cache.
        if (sslSocketFactory == null || x509TrustManager == null) {
            return null
        } else {
            val requestBuilder = Request.Builder()
            val file = File(context?.cacheDir, CACHE_CHILD_DIR)
            // The cache path is <cacheDir>/theme/theme_lists.json, the same path every fallback
            // reads.
            val dlCacheName = ("${file.path}${File.separator}$THEME_LIST_FILE")

            // Both checks are needed: a 304 answer writes nothing, so sending the ETag while the
            // cache file is gone would leave nothing to return.
            if (etag.isNotEmpty() && File(dlCacheName).exists()) {
                requestBuilder.addHeader(/* name = */ "If-None-Match", /* value = */ etag)
            }

            // A fixed dl-package-sign header is sent with every request.
            val request = requestBuilder.url(url)
                    .addHeader(/* name = */ "dl-package-sign", /* value = */ "R29vZGJ5ZSBTb255IQo=")
                    .build()
            val client = OkHttpClient.Builder().
                    sslSocketFactory(sslSocketFactory, x509TrustManager).build()

            val response = try {
                client.newCall(request).execute()
            } catch (e: IOException) {
                // A failed or unreachable call serves the last cached copy, or null if there is
                // none.
                return createParcelFromFile(dlCacheName)
            }

            when (response.code()) {
                HttpURLConnection.HTTP_OK -> {
                    val body = try {
                        // A missing or unreadable body is handled like a network failure.
                        response.body()?.string() ?: return createParcelFromFile(dlCacheName)
                    } catch (e: IOException) {
                        return createParcelFromFile(dlCacheName)
                    }
                    val responseEtag = response.header(/* name = */ "etag")
                    // The ETag is compared without its surrounding quotes, so a header "\"abc\""
                    // is compared as abc; a missing header gives null, which never matches, so the
                    // body is discarded.
                    if (responseEtag?.removeSurrounding("\"") != getMd5(body)) {
                        // Downloaded content does not match its etag
                        return createParcelFromFile(dlCacheName)
                    }
                    // The ETag is stored with its quotes, the same form later sent back in
                    // If-None-Match.
                    saveEtag(responseEtag)
                    saveCache(file, dlCacheName, body)
                }
                HttpURLConnection.HTTP_NOT_MODIFIED -> {
                    /* Cached File is updated already, So Nothing to do */
                    response.body()?.close()
                }
                else -> {
                    // Other status codes close the body so the connection is released, then serve
                    // the cache.
                    response.body()?.close()
                    return createParcelFromFile(dlCacheName)
                }
            }

            return createParcelFromFile(/* cacheName = */ dlCacheName)
        }
    }

    /**
     * Lowercase hex of the MD5 digest of the UTF-8 bytes, all 32 digits (leading zeros kept).
     */
    private fun getMd5(source: String): String {
        val crypto = MessageDigest.getInstance("MD5")
        crypto.update(source.toByteArray())
        // Signum 1 reads the digest bytes as a positive number, so a first byte of 0x80 or more
        // does not produce a minus sign.
        return "%032x".format(BigInteger(/* signum = */ 1, /* magnitude = */ crypto.digest()))
    }

    /**
     * Returns null when the file is absent or cannot be opened, which is the single outcome for
     * every failure path in openFile.
     */
    private fun createParcelFromFile(cacheName: String): ParcelFileDescriptor? {
        var file: ParcelFileDescriptor? = null
        try {
            if (File(cacheName).exists()) {
                file = ParcelFileDescriptor.open(File(cacheName), ParcelFileDescriptor.MODE_READ_ONLY)
            }
        } catch (e: FileNotFoundException) {
            Log.e("AR_effect", "Cannot open theme list file", e)
        }

        return file
    }

    /**
     * commit() writes the preference synchronously instead of in the background like apply(),
     * which is what the suppressed lint check flags.
     */
    @SuppressLint("ApplySharedPref")
    private fun saveEtag(etag: String?) {
        if (etag == null) {
            return
        }

        val settings = context?.getSharedPreferences("general_shared_preferences",
                Context.MODE_PRIVATE)
        val prefEditor = settings?.edit()
        prefEditor?.putString(/* key = */ "theme_list_etag", /* value = */ etag)
        prefEditor?.commit()
    }

    private fun saveCache(subDirectory: File, cacheName: String, body: String) {
        if (!subDirectory.exists()) {
            // mkdir creates only one level; the parent here is the app cache directory.
            subDirectory.mkdir()
        }

        try {
            // The file is overwritten in full, and use closes the stream even if the write throws.
            FileOutputStream(cacheName).use { output ->
                output.write(body.toByteArray())
            }
        } catch (e: FileNotFoundException) {
            Log.e("AR_effect", "Save theme list is failed", e)
        }

    }

    /**
     * Nothing is prepared at startup; all work happens inside openFile.
     */
    override fun onCreate() = true

    /**
     * Only openFile is supported; insert, query, update, delete and getType all throw
     * UnsupportedOperationException.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException("Unsupported operation.")
    }

    override fun query(uri: Uri,
                       projection: Array<out String>?,
                       selection: String?,
                       selectionArgs: Array<out String>?,
                       sortOrder: String?): Cursor? {
        throw UnsupportedOperationException("Unsupported operation.")
    }

    override fun update(uri: Uri,
                        values: ContentValues?,
                        selection: String?,
                        selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException("Unsupported operation.")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException("Unsupported operation.")
    }

    override fun getType(uri: Uri): String? {
        throw UnsupportedOperationException("Unsupported operation.")
    }

    /**
     * BASE_URI is the content URI that ThemeListDownloader opens; openFile ignores its uri
     * argument, so any path on this authority returns the same file.
     */
    companion object {
        // Base URI
        const val BASE_URI = "content://com.velnenor.androidapp.cameraaddon.areffect.themelistprovider/"
        /**
         * Used both as the cache file name and as the path appended to the server URL.
         */
        private const val THEME_LIST_FILE = "theme_lists.json"
        private const val PACKAGE_NAME = "com.velnenor.androidapp.cameraaddon.areffect"
        private const val CACHE_CHILD_DIR = "theme"
    }
}
