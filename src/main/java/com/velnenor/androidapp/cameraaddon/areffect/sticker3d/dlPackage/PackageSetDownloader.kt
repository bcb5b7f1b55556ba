/*
 * Checks, downloads, extracts and removes AR sticker package sets listed in a downloaded
 * default.xml index. checkPackageSet drives one Rx chain on the io scheduler: it verifies the
 * CRC32 of every downloaded file, pairs the stored checksum of default.xml with the server's ETag,
 * downloads the index when they differ, records it, and parses it into per-package metainfo zips.
 * Each zip is then downloaded, extracted and recorded before the callback is told. Database reads
 * and writes go through PackageSetDBManager and network or file work through
 * PackageSetDownloadServiceWrapper. Background deletions are held in a CompositeDisposable that
 * release() disposes before releasing both helpers.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage

import android.content.Context
import android.telephony.TelephonyManager
import android.util.Log
import android.util.Xml
import com.velnenor.androidapp.cameraaddon.areffect.PreferencesProvider
import com.velnenor.androidapp.cameraaddon.areffect.Util
import com.velnenor.androidapp.cameraaddon.areffect.common.Tuple
import com.velnenor.androidapp.cameraaddon.areffect.notification.CertificatePinningHelper
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URL
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * The listener is passed unchanged to the download service wrapper; this class never calls it
 * itself.
 */
internal class PackageSetDownloader(private val context: Context, listener: (Int) -> Unit) {
    /**
     * Result callback for checkPackageSet and downloadResources; the last onCompleted argument is
     * empty from checkPackageSet and is the requested package name from downloadResources.
     */
    interface PackageSetCheck {
        fun onCompleted(isUpdated: Boolean, packageList: ArrayList<Tuple<String, Boolean>>, packageName: String)
        fun onFailed()
    }

    private val packageSetDBManager: PackageSetDBManager = PackageSetDBManager(context.applicationContext)
    private val packageSetDownloadServiceWrapper: PackageSetDownloadServiceWrapper =
            PackageSetDownloadServiceWrapper(context, listener)

    private val compositeDisposable = CompositeDisposable()

    /**
     * Both sources subscribe on the io scheduler, so the DB read and the HEAD request can run at
     * the same time; zip emits only after both succeed, and an error from either fails the whole
     * Single. The pair holds the DB value first and the HTTP ETag second.
     */
    private fun getChecksum(): Single<Tuple<String, String>> {
        return Single.zip(
                this.getChecksumFromDB(),
                this.getChecksumFromHttp(),
                BiFunction { dbChecksum, httpChecksum -> Tuple.create(dbChecksum, httpChecksum)})
    }

    private fun getChecksumFromDB(): Single<String> {
        val PACKAGE_SET = "default.xml"
        return Single.create<String>{emitter ->
            try {
                // checkPackageSet treats an empty result here as "default.xml was never
                // downloaded".
                emitter.onSuccess(packageSetDBManager.getChecksum(PACKAGE_SET))
            } catch (e: Exception) {
                Log.e("AR_effect", "", e)
                // In RxJava 2, an error emitted after disposal is routed to the global
                // RxJavaPlugins handler, so it is emitted only while a subscriber is still
                // attached.
                if (!emitter.isDisposed) {
                    emitter.onError(e)
                }
            }
        }.subscribeOn(Schedulers.io())
    }

    // only for downloaded file check
    @Suppress("NestedBlockDepth")
    private fun getCheckCorruptedFile(): Single<Boolean> {
        // Emits true when every downloaded file except default.xml matches its recorded CRC32, or
        // when there are no such files. Example: if a_metainfo.zip matches and b_resources.zip
        // does not, the error flag is set, b's package set is queued for deletion and false is
        // emitted.
        return Single.create<Boolean>{emitter ->
            try {
                val DOWNLOAD_DIR = "download"
                val PACKAGE_SET = "default.xml"

                val dlDir = File(context.filesDir, DOWNLOAD_DIR)
                // The flag is set on every mismatch. A matching file clears it at most once, and
                // only if it was already set before this check began. After any mismatch in this
                // check, later matches leave it set.
                var occurredFileCheckError =
                        Util.getBooleanFromPreferencesProvider(this.context.contentResolver,
                                PreferencesProvider.GENERAL_CONTENT_URI, "occurred_file_check_error")
                // Turns false on the first mismatch and never turns back to true.
                var bResult = true

                //Check the CRC32 of every downloaded file except default.xml
                val fromSource = dlDir.walk()
                        .filter {
                            // default.xml is skipped because its DB entry holds the server ETag
                            // stored by checkPackageSet, not a CRC32.
                            it.isFile && it.name != PACKAGE_SET
                        }
                for (element in fromSource) {
                    // The DB key is the path relative to the download directory, e.g. a file at
                    // download/x/y.zip is looked up as "x/y.zip".
                    val filePath = element.relativeTo(dlDir).path
                    val checksum = packageSetDBManager.getChecksum(filePath)
                    val match = Crc32Checker.verifyCrc32(element, checksum)
                    if (!match) {
                        Util.setBooleanFromPreferencesProvider(this.context.contentResolver,
                                PreferencesProvider.GENERAL_CONTENT_URI,
                                "occurred_file_check_error", true)
                        // delete package set
                        val packageName = packageSetDBManager.getPackageName(filePath)
                        // Deletion is queued on the io scheduler and not awaited, so the walk
                        // continues while it runs.
                        deletePackageSet(packageName)
                        bResult = false
                    } else {
                        // bResult must still be true, so a match seen after any mismatch in this
                        // pass never clears the flag.
                        if (occurredFileCheckError && bResult) {
                            Util.setBooleanFromPreferencesProvider(this.context.contentResolver,
                                    PreferencesProvider.GENERAL_CONTENT_URI,
                                    "occurred_file_check_error", false)
                            occurredFileCheckError = false
                        }
                    }
                }
                // The Single succeeds with false on mismatches; it errors only if an exception was
                // thrown during the walk or the checks.
                emitter.onSuccess(bResult)
            } catch (e: Exception) {
                Log.e("AR_effect", "", e)
                if (!emitter.isDisposed) {
                    emitter.onError(e)
                }
            }
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Fire-and-forget deletion on the io scheduler; only IllegalAccessError is caught and logged.
     * The empty default is what the onError handlers pass.
     */
    private fun deletePackageSet(packageName: String = "") {
        compositeDisposable.add(
                Observable.just("")
                        .subscribeOn(Schedulers.io())
                        .subscribe {
                            try {
                                packageSetDownloadServiceWrapper.deletePackageSet(packageName)
                            } catch (e: IllegalAccessError) {
                                Log.e("AR_effect", "", e)
                            }
                        })
    }

    /**
     * Asks the server for default.xml with a HEAD request and emits its ETag with surrounding
     * quotes removed, or an empty string when there is no ETag header.
     */
    private fun getChecksumFromHttp(): Single<String> {
        val PACKAGE_SET = "default.xml"
        val DLSIGN      = "dl-package-sign"
        val SIGN_VALUE  = "R29vZGJ5ZSBTb255IQo="

        return Single.create<String>{emitter ->
            try {
                val downloadUrl = getResourceServerUrl(context) + File.separator + PACKAGE_SET
                val url = URL(downloadUrl)
                val request = Request.Builder().url(url)
                        .addHeader(DLSIGN, SIGN_VALUE)
                        .head()
                        .build()

                // The status code is not checked; only the ETag header is read from whatever
                // response arrives.
                var eTag = OkHttpClient().newCall(request).execute().header("ETag")
                if (eTag != null) {
                    // Example: the header value "\"abc123\"" becomes "abc123", which is the form
                    // stored in the DB.
                    eTag = eTag.removeSurrounding("\"")
                } else {
                    eTag = ""
                }
                emitter.onSuccess(eTag)
            } catch (e: Exception) {
                Log.e("AR_effect", "", e)
                if (!emitter.isDisposed) {
                    emitter.onError(e)
                }
            }
        }.subscribeOn(Schedulers.io())
    }

    /**
     * True only when the SIM country ISO equals the given value exactly; a null argument or a
     * missing telephony service or SIM value gives false.
     */
    private fun isAvailableCountry(country : String?): Boolean {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val simCountryIso = telephonyManager?.simCountryIso
        return simCountryIso != null && simCountryIso == country
    }

    /**
     * simOperator is the SIM's MCC+MNC code, so the operator attribute must match that numeric
     * string exactly.
     */
    private fun isAvailableOperator(operatorName : String?): Boolean {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val simOperator = telephonyManager?.simOperator
        return simOperator != null && simOperator == operatorName
    }
    private fun extractZip(packageSetInfo: PackageSetInfo) : Single<PackageSetInfo> {
        return this.packageSetDownloadServiceWrapper.extractZip(packageSetInfo)
    }

    private fun extractSound(packageSetInfo: PackageSetInfo) : Single<PackageSetInfo> {
        return this.packageSetDownloadServiceWrapper.extractSound(packageSetInfo)
    }

    /**
     * Walks every <package> element of the index, keeps those allowed for this SIM, and queues a
     * "<name>_metainfo.zip" item for each package that has no .meta file under download yet.
     * Resources zips are not queued here. A parse failure is logged and the items gathered so far
     * are returned.
     */
    private fun parsePackageSet(stream: InputStream): List<PackageSetInfo> {
        //Based on the default.xml, generate a list of packages to be downloaded
        val packageSetList = mutableListOf<PackageSetInfo>()
        val ns: String? = null

        try {
            val parser = Xml.newPullParser()
            parser.run {
                setInput(stream, "UTF-8")
                var eventType = eventType

                do {
                    val tagName = name

                    if (eventType == XmlPullParser.START_TAG) {
                        if ("package".equals(tagName, ignoreCase = true)) {
                            val packageName = getAttributeValue(ns, "name")
                            val country = getAttributeValue(ns, "country")
                            val operatorName = getAttributeValue(ns, "operator")
                            //Apply effects that do not specify a country / carrier.
                            if (country != null || operatorName != null) {
                                // A restricted entry is kept if either its country or its operator
                                // matches. Example: country="jp" operator="44010" is kept for a
                                // SIM from jp or for one on operator 44010.
                                if (!isAvailableCountry(country) && !isAvailableOperator(operatorName)) {
                                    // The parser must advance before continue, because continue in
                                    // a do-while jumps straight to the condition; without next()
                                    // the same tag would be examined forever.
                                    eventType = next()
                                    continue
                                }
                            }
                            var metaInfo: String? = getAttributeValue(ns, "metainfo")
                            if (metaInfo == null) metaInfo = ""
                            var resources: String? = getAttributeValue(ns, "resources")
                            if (resources == null) resources = ""

                            val METAINFO_SUFFIX = "_metainfo.zip"
                            val metaInfoPackage = packageName + METAINFO_SUFFIX
                            val RESOURCES_SUFFIX = "_resources.zip"
                            val resourcePackage = packageName + RESOURCES_SUFFIX

                            val metaInfoDownloaded = packageSetDBManager.getChecksum(metaInfoPackage)
                            val resourcesDownloaded = packageSetDBManager.getChecksum(resourcePackage)
                            var bUpdate = false
                            // An update needs both a non-empty attribute and a non-empty stored
                            // checksum that differ. Example: attribute "aa11" with stored "bb22"
                            // is an update; stored "" (never downloaded) is not.
                            if ((metaInfo.isNotEmpty() && metaInfoDownloaded.isNotEmpty() && metaInfoDownloaded != metaInfo) ||
                                    (resources.isNotEmpty() && resourcesDownloaded.isNotEmpty() && resourcesDownloaded != resources)) {
                                bUpdate = true
                                // Runs on the current thread, inside the io-scheduled chain, so
                                // deletion finishes before the .meta check below.
                                syncDeletePackage(packageName, bUpdate)
                            }

                            // bUpdate travels with the item through download and extraction and
                            // reaches the callback as the update flag.
                            val metaInfoSet = PackageSetInfo(packageName + METAINFO_SUFFIX,
                                    packageName + METAINFO_SUFFIX, metaInfo, bUpdate)

                            // Repeated <package> entries with the same name queue the metainfo zip
                            // only once.
                            if (!packageSetList.any { d -> d.packageName == packageName + METAINFO_SUFFIX }) {
                                var needsDownload = false
                                // check already downloaded meta.info files
                                File(context.filesDir, "download" + File.separator + packageName + ".meta").also {
                                    // An existing .meta file means the package is already present,
                                    // so it is not queued again; an updated package is re-queued
                                    // only if its .meta file is gone at this point.
                                    if (it.exists()) {
                                        needsDownload = false
                                    } else {
                                        needsDownload = true
                                    }
                                }
                                if (needsDownload) {
                                    packageSetList.add(metaInfoSet)
                                }
                            }
                        }
                    }
                    eventType = next()
                } while (eventType != XmlPullParser.END_DOCUMENT)
            }
        } catch (e: IOException) {
            Log.e("AR_effect", "", e)
        } catch (e: XmlPullParserException) {
            Log.e("AR_effect", "", e)
        } catch (e: NumberFormatException) {
            Log.e("AR_effect", "", e)
        }
        return packageSetList
    }

    /**
     * Returns null only when the file cannot be opened or read; a malformed file still yields a
     * (possibly empty) list from parsePackageSet.
     */
    private fun loadPackageSet(packageSet: String): List<PackageSetInfo>? {
        var packageSetlist : List<PackageSetInfo>? = null
        try {
            val file = File(context.filesDir, packageSet)
            file.inputStream().use {
                packageSetlist = parsePackageSet(it)
            }
        } catch (e: IOException) {
            Log.e("AR_effect", "", e)
        }
        return packageSetlist
    }


    /**
     * Runs the corruption check first, then the checksum comparison, the index download, the DB
     * record, parsing, and for each queued item download, extraction and DB record. Any error in
     * the chain calls deletePackageSet with an empty name and then onFailed.
     */
    fun checkPackageSet(callback: PackageSetCheck) {

        compositeDisposable.add(this.getCheckCorruptedFile()
                .flatMap {
                    getChecksum()
                }
                // Download default.xml if
                // 1. no checksum of default.xml is stored in the DB
                // 2. The etag of the default.xml on the server is different from the one in the DB
                .flatMap { sumsPair ->
                    val dbSum = sumsPair.first()
                    val headSum = sumsPair.second()
                    // Example: stored "" always downloads; stored "x" with server "" (no ETag)
                    // skips; stored "x" with server "y" downloads.
                    if (dbSum == "" || (headSum != "" && dbSum != headSum)) {
                        val PACKAGE_SET = "default.xml"
                        val packageSetInfo = PackageSetInfo(PACKAGE_SET, PACKAGE_SET,
                                headSum, false)
                        // The server ETag becomes the item's checksum, which the next step stores
                        // as the new DB value for default.xml.
                        this.packageSetDownloadServiceWrapper.download(packageSetInfo)
                    } else {
                        // An all-empty placeholder means "index unchanged"; the next two steps
                        // then skip the DB write and emit an empty list, so nothing further is
                        // downloaded.
                        Single.just(PackageSetInfo("", "", "", false))
                    }
                }
                // update the db if the downloading of default.xml was successful
                .doOnSuccess { info ->
                    if (info.checksum != "" && info.itemName != "" && info.packageName != "" ) {
                        // Storing the ETag here is what makes the next run's comparison skip an
                        // unchanged index.
                        packageSetDBManager.insertPackageSet(info.itemName, info.packageName, info.checksum)
                    }
                }
                .flatMap { info ->
                    if (info.checksum != "" && info.itemName != "" && info.packageName != "" ) {
                        // The index is read back from the download directory under the package
                        // name that the wrapper returned.
                        val packageSet: List<PackageSetInfo> = loadPackageSet(
                                "download" + File.separator + info.packageName)
                                ?: return@flatMap Single.just(ArrayList<PackageSetInfo>())
                        Single.just(packageSet)
                    } else {
                        Single.just(ArrayList<PackageSetInfo>())
                    }
                }
                .flatMapObservable {
                    // Fans the list out so each package item flows through download, extraction
                    // and recording on its own.
                    Observable.fromIterable(it)
                }
                .flatMap {
                    // flatMap does not wait for one download to finish before subscribing to the
                    // next, so items may reach the observer in a different order from the XML.
                    packageSetDownloadServiceWrapper.download(it).toObservable()
                }
                .filter { it.itemName != "" }
                .flatMap {
                    extractZip(it).toObservable()
                }
                .flatMap{
                    // The DB record is written only after extraction succeeded, so a recorded
                    // checksum implies extracted files.
                    insertPackageSet(it).toObservable()
                }
                .subscribeWith(object : DisposableObserver<PackageSetInfo>() {
                    // Fresh state for each checkPackageSet call, filled as items complete.
                    var isUpdated = false
                    val packageList: ArrayList<Tuple<String, Boolean>> = ArrayList()

                    override fun onNext(t: PackageSetInfo) {
                        isUpdated = true
                        // The callback gets the name up to the last underscore, e.g.
                        // "foo_bar_metainfo.zip" is reported as "foo_bar".
                        val packageNameWithVersionText: String = t.packageName
                        packageList.add(Tuple.create(
                                packageNameWithVersionText.substring(0, packageNameWithVersionText.lastIndexOf("_")),
                                t.isUpdate))
                    }

                    override fun onComplete() {
                        // The callback fires exactly once: after background deletions finish (on
                        // an io thread) when expired packages were found, or directly on this
                        // thread otherwise.
                        val deletionExist = checkAndDeleteExpiredPackage {
                            callback.onCompleted(isUpdated, packageList, "")
                        }
                        if (!deletionExist) {
                            callback.onCompleted(isUpdated, packageList, "")
                        }
                    }


                    override fun onError(e: Throwable) {
                        Log.e("AR_effect", "", e)
                        // Queues deletion with an empty package name before reporting the failure.
                        deletePackageSet()
                        callback.onFailed()
                    }
                }))
    }

    /**
     * Runs on a new thread and always calls the callback once: with the Content-Length of a pinned
     * HEAD request for "<name>_resources.zip", or 0 when pinning data is missing, the request
     * fails or the length cannot be parsed. The callback runs on that background thread.
     */
    fun getDownloadResourceSize(packageName: String, callback: (Int) -> Unit) {
        thread {
            val packageNameWithVersionText: String = packageName + "_resources.zip"
            //set pinning info to okHttpClient
            val sslsf = CertificatePinningHelper.getSSLSocketFactory(context)
            val x509trustManager = CertificatePinningHelper.getX509TrustManager(context)
            if (sslsf != null && x509trustManager != null) {
                val DLSIGN = "dl-package-sign"
                val SIGN_VALUE = "R29vZGJ5ZSBTb255IQo="
                val downloadUrl = getResourceServerUrl(context) + File.separator + packageNameWithVersionText
                val url = URL(downloadUrl)
                val request = Request.Builder().url(url)
                        .addHeader(DLSIGN, SIGN_VALUE)
                        .head()
                        .build()

                val okHttpClient = OkHttpClient.Builder().sslSocketFactory(sslsf, x509trustManager).build()
                try {
                    val response = okHttpClient.newCall(request).execute()
                    if (response.isSuccessful) {
                        var size = response.header("Content-Length")
                        if (size != null) {
                            // Example: a header of "2048" yields 2048; a missing header yields 0.
                            size = size.removeSurrounding("\"")
                        } else {
                            size = "0"
                        }
                        // A length beyond Int range throws NumberFormatException, which is caught
                        // and reported as 0.
                        callback(size.toInt())
                        // Returning here skips the fallback below, so the callback is not called a
                        // second time.
                        return@thread
                    }
                } catch (e: IOException) {
                    Log.e("AR_effect", "", e)
                } catch (e: NumberFormatException) {
                    Log.e("AR_effect", "", e)
                }
            }
            callback(0)
        }

    }

    /**
     * A null name does nothing and never calls the callback. Otherwise it downloads
     * "<name>_resources.zip", extracts the zip and then its sound, records it, and reports with an
     * empty list and the given name.
     */
    fun downloadResources(packageName: String?, callback: PackageSetCheck){
        if (packageName != null) {
            val packageNameWithVersionText: String = packageName + "_resources.zip"
            // The checksum starts empty; the value recorded later is whatever the wrapper puts in
            // the returned info.
            packageSetDownloadServiceWrapper.download(PackageSetInfo(packageNameWithVersionText, packageNameWithVersionText, "", false ))
                    .toObservable()
                    .filter { it.itemName != "" }
                    .flatMap {
                        extractZip(it).toObservable()
                    }
                    .flatMap{
                        extractSound(it).toObservable()
                    }
                    .flatMap{
                        insertPackageSet(it).toObservable()
                    }
                    .subscribe(object : DisposableObserver<PackageSetInfo>() {
                        private var bUpdated = false
                        override fun onNext(t: PackageSetInfo) {
                            bUpdated = true
                        }

                        // bUpdated stays false when the download produced an empty itemName and
                        // was filtered out.
                        override fun onComplete() {
                            callback.onCompleted(bUpdated, java.util.ArrayList(), packageName)
                        }

                        override fun onError(e: Throwable) {
                            Log.e("AR_effect", "", e)
                            deletePackageSet()
                            callback.onFailed()
                        }
                    }
                    )
        }
    }

    /**
     * Deletes packages whose .meta file is in the download directory, whose base name is not among
     * the packages available for this SIM in default.xml, and which have no matching .zip file.
     * Returns true when a deletion was started; the listener then runs after it finishes. Example:
     * foo.meta with "foo" absent from the index and no foo.zip causes "foo" to be deleted.
     */
    internal fun checkAndDeleteExpiredPackage (deleteListener: () -> Unit ) : Boolean {
        val DOWNLOAD_DIR = "download"
        val PACKAGE_SET = "default.xml"

        val dlDir = File(context.filesDir, DOWNLOAD_DIR)
        try {
            val deletions = dlDir.walk()
                    .filter {
                        it.name.endsWith(".meta")
                    }
                    .filter {
                        // The sequence is lazy, so default.xml is opened and parsed again for each
                        // .meta file that reaches this filter.
                        val validPackages = File(dlDir, PACKAGE_SET).inputStream().use {
                            getAvailablePackages(it)
                        }
                        // The base name is everything before the last dot, e.g. "foo.bar.meta"
                        // gives "foo.bar".
                        !validPackages.any { p -> it.name.substring(0, it.name.lastIndexOf(".")) == p }
                    }
                    .filter {
                        // replace changes every ".meta" in the absolute path, not only the
                        // extension.
                        val file = File(it.absolutePath.replace(".meta", ".zip"))
                        !file.exists()
                    }

            // count() walks the directory once; the mapped sequence passed on is lazy and walks it
            // again when deletePackages iterates on the io scheduler.
            val count = deletions.count()
            if (count != 0) {
                deletePackages(deletions.map {
                    it.name.substring(0, it.name.lastIndexOf("."))
                }, true, deleteListener)
                return true
            }
            return false
        } catch (e: IOException) {}
        return false
    }

    /**
     * True when the name is missing from the packages default.xml offers for this SIM, so a
     * region-restricted package counts as expired elsewhere. An unreadable index gives false.
     */
    fun isExpiredPackage(packageName : String): Boolean {
        val PACKAGE_SET = "default.xml"
        val DOWNLOAD_DIR = "download"
        try {
            val file = File(context.filesDir, DOWNLOAD_DIR + File.separator + PACKAGE_SET)
            return !file.inputStream().use {
                getAvailablePackages(it).any { p -> p == packageName
                }
            }
        } catch (e: IOException) {
            Log.e("AR_effect", "", e)
        }
        return false
    }

    /**
     * Same traversal and SIM filter as parsePackageSet, but only collects distinct package names,
     * with no DB or file access.
     */
    private fun getAvailablePackages(stream: InputStream): ArrayList<String>{
        //Based on the default.xml, generate a list of packages to be downloaded
        val packageSetList = arrayListOf<String>()
        val ns: String? = null
        try {
            val parser = Xml.newPullParser()
            parser.run {
                setInput(stream, "UTF-8")
                var eventType = eventType

                do {
                    val tagName = name

                    if (eventType == XmlPullParser.START_TAG) {
                        if ("package".equals(tagName, ignoreCase = true)) {
                            val packageName = getAttributeValue(ns, "name")
                            val country = getAttributeValue(ns, "country")
                            val operatorName = getAttributeValue(ns, "operator")
                            //Apply effects that do not specify a country / carrier.
                            if (country != null || operatorName != null) {
                                if (!isAvailableCountry(country) && !isAvailableOperator(operatorName)) {
                                    eventType = next()
                                    continue
                                }
                            }
                            // Keeps each name once even when the index lists it several times.
                            if (!packageSetList.any { p -> p == packageName }) {
                                packageSetList.add(packageName)
                            }
                        }
                    }
                    eventType = next()
                } while (eventType != XmlPullParser.END_DOCUMENT)
            }
        } catch (e: IOException) {
            Log.e("AR_effect", "", e)
        } catch (e: XmlPullParserException) {
            Log.e("AR_effect", "", e)
        } catch (e: NumberFormatException) {
            Log.e("AR_effect", "", e)
        }
        return packageSetList

    }

    /**
     * Blocks the calling thread until the wrapper returns; used from parsePackageSet so deletion
     * completes before re-checking files.
     */
    private fun syncDeletePackage(packageName: String, isExpired: Boolean) {
        this.packageSetDownloadServiceWrapper.deletePackage(packageName, isExpired)
    }

    /**
     * Deletes on the io scheduler and calls the listener afterwards; if the wrapper throws
     * IllegalAccessError, it is logged and the listener is not called.
     */
    fun deletePackage(packageName: String, isExpired: Boolean, listener: () -> Unit) {

        compositeDisposable.add(
                Observable.just("")
                        .subscribeOn(Schedulers.io())
                        .subscribe {
                            try {
                                packageSetDownloadServiceWrapper.deletePackage(packageName, isExpired)
                                listener()
                            } catch (e: IllegalAccessError) {
                                Log.e("AR_effect", "", e)
                            }
                        })
    }

    /**
     * Deletes every name in order on one io task, then calls the listener once; an
     * IllegalAccessError stops the remaining deletions and skips the listener.
     */
    private fun deletePackages(list: kotlin.sequences.Sequence<String>, isExpired: Boolean, listener: () -> Unit) {

        compositeDisposable.add(
                Observable.just("")
                        .subscribeOn(Schedulers.io())
                        .subscribe {
                            try {
                                for (l in list) {
                                    packageSetDownloadServiceWrapper.deletePackage(l, isExpired)
                                }
                                listener()
                            } catch (e: IllegalAccessError) {
                                Log.e("AR_effect", "", e)
                            }
                        })
    }

    /**
     * The DB write runs on the io scheduler and the same info is emitted unchanged, so the chain
     * can continue with it.
     */
    private fun insertPackageSet(packageSetInfo: PackageSetInfo) : Single<PackageSetInfo> {
        // The stored package name is the item name up to the last underscore, so
        // "foo_bar_resources.zip" is stored under "foo_bar", as the extracted files are.
        return Single.create<PackageSetInfo>{emitter ->
            packageSetDBManager.insertPackageSet(packageSetInfo.itemName,
                    packageSetInfo.itemName.substring(0, packageSetInfo.itemName.lastIndexOf("_")),
                    packageSetInfo.checksum)
            emitter.onSuccess(packageSetInfo)
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Disposing first cancels queued deletions that have not started before the DB manager and
     * wrapper are released.
     */
    fun release() {
        compositeDisposable.dispose()
        packageSetDBManager.release()
        packageSetDownloadServiceWrapper.release()
    }
}
