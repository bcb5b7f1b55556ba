/*
 * Runs package-set downloads, zip extraction and deletions for a bound client that talks to it
 * through a Messenger. onCreate starts a HandlerThread and attaches a RequestHandler to its
 * looper, so requests run one at a time off the main thread, and onBind gives clients that
 * messenger's binder. The handler picks an operation by the message's what code, passes it the
 * message's data bundle, and replies with the same what code, a result bundle and the request's
 * ID. During a download it also sends PROGRESS messages to the reply messenger. Files live in a
 * "download" folder under the app's files directory, and PackageSetDBManager keeps names with
 * checksums for fetched or extracted items.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.util.Log

import com.velnenor.androidapp.cameraaddon.areffect.PreferencesProvider
import com.velnenor.androidapp.cameraaddon.areffect.Util
import com.velnenor.androidapp.cameraaddon.areffect.notification.CertificatePinningHelper

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.zip.ZipFile

import okhttp3.OkHttpClient
import okhttp3.Request

import okio.ByteString

class PackageSetDownloadService : Service() {
    companion object {
        private const val ICONS_DIR = "icons"

        private const val SOUND_DIR = "sound"

        private const val EXT_ZIPINFO = ".zipinfo"

        /**
         * Bundle keys shared with the client for both requests and replies.
         */
        const val ITEM_NAME = "item_name"
        const val PACKAGE_NAME = "package_name"
        const val CHECK_SUM = "check_sum"
        const val IS_UPDATE = "is_update"
        const val IS_EXPIRED = "is_expired"
        /**
         * Every bundle built by createErrorBundle or createPackageSetInfoBundle sets this flag.
         */
        const val IS_SUCCESSFUL = "result"
        const val ERROR_MESSAGE = "error_message"
        const val ID = "id"

        /**
         * arg1 values of PROGRESS messages: FINISH_UPDATE once the body has been fully read,
         * NOFINISH_UPDATE with the percentage in arg2.
         */
        const val FINISH_UPDATE = 0
        const val NOFINISH_UPDATE = 1
    }

    /**
     * Set in onCreate, which runs before onBind reads it.
     */
    private lateinit var messenger: Messenger

    private lateinit var handlerThread: HandlerThread

    /**
     * Nested rather than inner, so it holds only the application context it is given and not the
     * Service.
     */
    @SuppressLint("HandlerLeak")
    private class RequestHandler(
            val context: Context,
            argLooper: Looper
    ) : Handler(argLooper) {
        /**
         * One manager per handler, shared by every operation below.
         */
        private val packageSetDBManager = PackageSetDBManager(context)

        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)

            // Starts empty, so the two delete operations and unknown what codes reply with a
            // bundle that has no IS_SUCCESSFUL key.
            var bundle = Bundle()

            when (msg?.what) {
                PackageSetDownloadServiceWrapper.DOWNLOAD -> {
                    val replyTo = msg.replyTo
                    val downloadSrc = msg.data
                    bundle = downloadFile(replyTo, downloadSrc)
                }
                PackageSetDownloadServiceWrapper.EXTRACTZIP -> {
                    val unzipSrc = msg.data
                    bundle = extractZip(unzipSrc)
                }
                PackageSetDownloadServiceWrapper.EXTRACTSOUND -> {
                    val unzipSoundSrc = msg.data
                    bundle = extractSound(unzipSoundSrc)
                }
                PackageSetDownloadServiceWrapper.DELETEPACKAGESET -> {
                    val deleteSrc = msg.data
                    deletePackageSet(deleteSrc)
                }
                PackageSetDownloadServiceWrapper.DELETE -> {
                    val deleteSrc = msg.data
                    deletePackage(deleteSrc)
                }
            }

            // Progress messages get no reply
            if (msg?.what != PackageSetDownloadServiceWrapper.PROGRESS &&
                    msg?.replyTo?.binder?.pingBinder() == true) {
                val replyMessage: Message = Message.obtain(null, msg.what)
                replyMessage.data = bundle
                // Echoing the request's ID lets the client match this reply to its request.
                replyMessage.data.putInt(ID, msg.data.getInt(ID))

                msg.replyTo.send(replyMessage)
            }
        }

        /**
         * Downloads the server file named by ITEM_NAME into download/<name>, checks its MD5
         * against the ETag, and returns an error bundle or an info bundle. For any name except
         * default.xml, a stored checksum equal to the ETag returns a success bundle with empty
         * names, empty checksum and isUpdate false, and nothing is written.
         */
        private fun downloadFile(reply: Messenger, downloadSrc: Bundle): Bundle {
            val name = downloadSrc.getString(ITEM_NAME) ?: ""
            val packageName = downloadSrc.getString(PACKAGE_NAME) ?: ""
            val isUpdate = downloadSrc.getBoolean(IS_UPDATE)
            val listener = object : ProgressResponseBody.ProgressListener {
                override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {
                    if (done && reply.binder.pingBinder()) {
                        reply.send(Message.obtain(null, PackageSetDownloadServiceWrapper.PROGRESS, FINISH_UPDATE, 0))
                    }
                    // contentLength is -1 when the size is unknown, so no percentage is sent; e.g.
                    // 512 of 2048 bytes gives 100*512/2048 = 25.
                    if (!done && contentLength != -1L && reply.binder.pingBinder()) {
                        val progress: Int = (100 * bytesRead / contentLength).toInt()
                        reply.send(Message.obtain(null, PackageSetDownloadServiceWrapper.PROGRESS, NOFINISH_UPDATE, progress))
                    }
                }
            }

            val downloadDir = File(context.filesDir, "download")
            if (!downloadDir.exists()) {
                if (!downloadDir.mkdirs()) {
                    return createErrorBundle("A download directory was not found.")
                }
            }

            val destZip = File(downloadDir, name)
            // Any earlier file with this name is removed first, and a failed delete ends the
            // request with an error.
            if (destZip.exists()) {
                if (!destZip.delete()) {
                    return createErrorBundle("already exists.")
                }
            }

            try {
                val sslSocketFactory = CertificatePinningHelper.getSSLSocketFactory(context)
                val trustManager = CertificatePinningHelper.getX509TrustManager(context)
                // The pinned client needs both the socket factory and the trust manager; without
                // either one no request is made.
                if (sslSocketFactory == null || trustManager == null) {
                    return createErrorBundle("Certification was unavailable.")
                }

                // Server base URL, separator and item name, e.g. base ".../sets" and name "a.zip"
                // give ".../sets/a.zip".
                val serverUrl = "${getResourceServerUrl(context)}${File.separator}$name"
                val url = URL(serverUrl)
                val request = Request.Builder()
                        .url(url)
                        .addHeader("dl-package-sign", "R29vZGJ5ZSBTb255IQo=")
                        .get()
                        .build()

                // The network interceptor wraps each response body in ProgressResponseBody, so
                // reading the body below is what triggers the listener's updates.
                val okHttpClient = OkHttpClient.Builder()
                        .sslSocketFactory(sslSocketFactory, trustManager)
                        .addNetworkInterceptor { chain ->
                            val originalResponse = chain.proceed(chain.request())
                            originalResponse.newBuilder()
                                    .body(ProgressResponseBody(originalResponse.body()!!, listener))
                                    .build()
                        }
                        .build()

                // execute blocks, which is acceptable because this runs on the handler thread.
                val response = okHttpClient.newCall(request).execute()
                if (!response.isSuccessful) {
                    response.close()
                    return createErrorBundle("Http request was failed.")
                }

                // The quotes around the ETag are stripped, e.g. "\"9e10\"" becomes 9e10; the
                // result is compared later with the file's MD5 hex.
                val headerCheckSum = response.header("ETag")?.removeSurrounding("\"") ?: ""
                if (headerCheckSum == "") {
                    response.close()
                    return createErrorBundle("ETag missing.")
                }

                // default.xml skips the checksum comparison and is always fetched again.
                if (name != "default.xml") {
                    if (headerCheckSum == packageSetDBManager.getChecksum(name)) {
                        response.close()
                        return createPackageSetInfoBundle("", "", "", false)
                    }
                }

                val body = response.body() ?: run {
                    return createErrorBundle("An empty response was received.")
                }

                // The whole body is streamed to the destination file before any checksum is taken.
                body.byteStream().use { input ->
                    destZip.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }

                // The stored flag is read before verification so that a passing check can clear
                // it.
                val isError = Util.getBooleanFromPreferencesProvider(
                        context.contentResolver,
                        PreferencesProvider.GENERAL_CONTENT_URI,
                        "occurred_crc_check_error"
                )

                destZip.inputStream().use {
                    // The whole file is read into memory and hashed, and the MD5 hex is compared
                    // with the ETag value.
                    val byteString = ByteString.read(it, destZip.length().toInt())
                    val checksum = byteString.md5().hex()
                    if (checksum != headerCheckSum) {
                        Util.setBooleanFromPreferencesProvider(
                                context.contentResolver,
                                PreferencesProvider.GENERAL_CONTENT_URI,
                                "occurred_crc_check_error",
                                true
                        )
                        return createErrorBundle("md5 verification failed.")
                    } else if (isError) {
                        Util.setBooleanFromPreferencesProvider(
                                context.contentResolver,
                                PreferencesProvider.GENERAL_CONTENT_URI,
                                "occurred_crc_check_error",
                                false
                        )
                    }
                }

                return createPackageSetInfoBundle(name, packageName, headerCheckSum, isUpdate)
            } catch (e: IOException) {
                Log.e("AR_effect", "", e)
                return createErrorBundle(e.message ?: "")
            }
        }

        /**
         * Unpacks download/<PACKAGE_NAME> into the download folder, adds a DB row for each file
         * entry with its CRC in hex, then deletes the zip. On success the reply echoes the
         * request's item name, zip name, checksum and update flag.
         */
        private fun extractZip(unzipSrc: Bundle): Bundle {
            val zipName = unzipSrc.getString(PACKAGE_NAME) ?: ""
            val fileName = unzipSrc.getString(ITEM_NAME) ?: ""
            val checkSum = unzipSrc.getString(CHECK_SUM) ?: ""
            val isUpdate = unzipSrc.getBoolean(IS_UPDATE)

            val filePath = "${context.filesDir}${File.separator}" +
                    "download${File.separator}"
            val zipFile = File(filePath, zipName)
            if (!zipFile.exists()) {
                return createErrorBundle("${zipFile.name} was not found.")
            }

            try {
                // The icons directory is created before extraction, and a failed mkdirs returns an
                // error.
                val iconsFile = File(filePath, ICONS_DIR)
                if (!iconsFile.exists()) {
                    if (!iconsFile.mkdirs()) {
                        return createErrorBundle("Icon directory does not exist.")
                    }
                }

                ZipFile(zipFile).use { zip ->
                    val entries = zip.entries()
                    for (entry in entries) {
                        if (entry.isDirectory) {
                            // resolveEntryFile throws for entries that would land outside the
                            // download folder, and the catch below turns that into an error
                            // bundle.
                            val dir = resolveEntryFile(filePath, entry.name)
                            if (!dir.isDirectory) {
                                dir.mkdirs()
                            }
                        } else {
                            val name = entry.name
                            // The package name is the zip name up to its last underscore, e.g.
                            // "cat_resources.zip" gives "cat"; with no underscore, substring(0,
                            // -1) throws and the request fails through the catch.
                            val extIndex = zipName.lastIndexOf("_")
                            val packageName = zipName.substring(0, extIndex)
                            // CRC written as unpadded hex, e.g. 255 becomes "ff".
                            val checkSum = java.lang.Long.toHexString(entry.crc)

                            val outFile = resolveEntryFile(filePath, entry.name)

                            // The DB row is inserted before the entry's bytes are written.
                            packageSetDBManager.insertPackageSet(name, packageName, checkSum)
                            zip.getInputStream(entry).use { input ->
                                FileOutputStream(outFile).use { fos ->
                                    input.copyTo(fos)
                                }
                            }
                        }
                    }
                }
                // Reached only after every entry is extracted, so a failing extraction leaves the
                // zip in place; the delete's result is not checked.
                zipFile.delete()

                return createPackageSetInfoBundle(fileName, zipName, checkSum, isUpdate)
            } catch (e: Exception) {
                Log.e("AR_effect", "", e)
                return createErrorBundle(e.message ?: "")
            }
        }

        /**
         * Extracts only the entries whose names start with "sound" from download/<PACKAGE_NAME
         * without "_resources"> and records each with the name before the last dot and its CRC
         * hex. The zip is not deleted here.
         */
        private fun extractSound(unzipSrc: Bundle): Bundle {
            val zipName = unzipSrc.getString(PACKAGE_NAME) ?: ""
            val fileName = unzipSrc.getString(ITEM_NAME) ?: ""
            val checkSum = unzipSrc.getString(CHECK_SUM) ?: ""
            val isUpdate = unzipSrc.getBoolean(IS_UPDATE)
            // e.g. "cat_resources.zip" becomes "cat.zip".
            val packageName = zipName.replace("_resources", "")

            val filePath = "${context.filesDir}${File.separator}" +
                    "download${File.separator}"
            val zipFile = File(filePath, packageName)
            if (!zipFile.exists()) {
                return createErrorBundle("${zipFile.name} does not exist.")
            }

            try {
                val soundFile = File(filePath, SOUND_DIR)
                if (!soundFile.exists()) {
                    if (!soundFile.mkdirs()) {
                        return createErrorBundle("Sound directory does not exist.")
                    }
                }

                ZipFile(zipFile).use { zip ->
                    val entries = zip.entries()
                    for (entry in entries) {
                        if (entry.isDirectory) {
                            val dir = resolveEntryFile(filePath, entry.name)
                            if (!dir.isDirectory) {
                                dir.mkdirs()
                            }
                        } else {
                            val name = entry.name
                            if (name.startsWith("sound")) {
                                // e.g. "cat.zip" gives "cat"; a name with no dot makes substring
                                // throw, and the catch turns that into an error bundle.
                                val extIndex = packageName.lastIndexOf(".")
                                val appId = packageName.substring(0, extIndex)
                                val checkSum = java.lang.Long.toHexString(entry.crc)

                                val outFile = resolveEntryFile(filePath, entry.name)

                                packageSetDBManager.insertPackageSet(name, appId, checkSum)
                                zip.getInputStream(entry).use { input ->
                                    FileOutputStream(outFile).use { fos ->
                                        input.copyTo(fos)
                                    }
                                }
                            }
                        }
                    }
                }

                return createPackageSetInfoBundle(fileName, zipName, checkSum, isUpdate)
            } catch (e: Exception) {
                Log.e("AR_effect", "", e)
                return createErrorBundle(e.message ?: "")
            }
        }

        /**
         * For an expired package, each name from queryPackageMetaList loses its DB row and its
         * file in the download folder. Otherwise it deletes the package's .zip and .zipinfo files
         * and only the "_resources.zip" DB row. Files that do not exist are skipped without error,
         * and no reply data is produced.
         */
        private fun deletePackage(deleteSrc: Bundle) {
            val packageName = deleteSrc.getString(PACKAGE_NAME) ?: ""
            val isExpired = deleteSrc.getBoolean(IS_EXPIRED)
            val zipDir = File(context.filesDir, "download")
            if (isExpired) {
                val deleteList = packageSetDBManager.queryPackageMetaList(packageName)

                for (del in deleteList) {
                    packageSetDBManager.deletePackageSet(del)
                    val delZip = File(zipDir, del)
                    delZip.delete()
                }
            } else {
                val packageZip = File(zipDir, "$packageName.zip")
                packageZip.delete()
                val packageZipInfo = File(zipDir, "$packageName$EXT_ZIPINFO")
                packageZipInfo.delete()
                val packageResourceZip = "${packageName}_resources.zip"
                packageSetDBManager.deletePackageSet(packageResourceZip)
            }

        }

        /**
         * Removes the DB rows for default.xml and the package's resources and metainfo zips, then
         * its .meta, .zip and .zipinfo files, without checking whether each delete worked.
         */
        private fun deletePackageSet(deleteSrc: Bundle) {
            val packageName = deleteSrc.getString(PACKAGE_NAME) ?: ""

            packageSetDBManager.deletePackageSet("default.xml")
            val packageZip = "${packageName}_resources.zip"
            packageSetDBManager.deletePackageSet(packageZip)
            val packageMetaZip = "${packageName}_metainfo.zip"
            packageSetDBManager.deletePackageSet(packageMetaZip)

            val zipDir = File(context.filesDir, "download")
            val packageMetaInfo = File(zipDir, "$packageName.meta")
            packageMetaInfo.delete()
            val packageFile = File(zipDir, "$packageName.zip")
            packageFile.delete()
            val packageFileInfo = File(zipDir, "$packageName${EXT_ZIPINFO}")
            packageFileInfo.delete()
        }

        /**
         * Both paths are made canonical, so ".." and symbolic links are resolved before the check.
         * The target must lie strictly under the base: with base /d/download, "../a" resolves to
         * /d/a and throws. The added separator also rejects a sibling such as /d/download2, and an
         * entry like "./" that resolves to the base itself.
         */
        private fun resolveEntryFile(baseDir: String, entryName: String): File {
            val base = File(baseDir).canonicalFile
            val target = File(base, entryName).canonicalFile
            if (!target.path.startsWith(base.path + File.separator)) {
                throw IOException("Invalid zip entry: $entryName")
            }
            return target
        }

        /**
         * Failure result: IS_SUCCESSFUL false plus the message under ERROR_MESSAGE.
         */
        private fun createErrorBundle(errorMessage: String): Bundle {
            val bundle = Bundle()
            bundle.putBoolean(IS_SUCCESSFUL, false)
            bundle.putString(ERROR_MESSAGE, errorMessage)
            return bundle
        }

        /**
         * Success result: the flag plus the four values the client passed in or that the download
         * produced.
         */
        private fun createPackageSetInfoBundle(
                fileName: String, zipName: String,
                checkSum: String, isUpdate: Boolean
        ): Bundle {
            val bundle = Bundle()
            bundle.putBoolean(IS_SUCCESSFUL, true)
            bundle.putString(ITEM_NAME, fileName)
            bundle.putString(PACKAGE_NAME, zipName)
            bundle.putString(CHECK_SUM, checkSum)
            bundle.putBoolean(IS_UPDATE, isUpdate)
            return bundle
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The thread must be started before its looper is read, or looper would not yet be ready.
        handlerThread = HandlerThread(PackageSetDownloadService::class.java.simpleName)
        handlerThread.start()
        val context = applicationContext
        val looper = handlerThread.looper
        val handler: Handler = RequestHandler(context, looper)
        messenger = Messenger(handler)
    }

    override fun onDestroy() {
        // quitSafely lets messages that are already due finish before the looper stops, and drops
        // any that are scheduled for later.
        handlerThread.quitSafely()
        super.onDestroy()
    }

    /**
     * Every bind receives the same binder, so all clients share the one handler thread and its
     * queue.
     */
    override fun onBind(intent: Intent?): IBinder {
        return messenger.binder
    }

}
