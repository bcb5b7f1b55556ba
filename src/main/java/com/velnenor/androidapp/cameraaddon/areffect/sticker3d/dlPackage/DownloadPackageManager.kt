/*
 * Builds the catalogue of 3D sticker items by parsing XML metafiles: first one bundled asset, then
 * every ".meta" file found under the app's "download" directory. findDlPackage clears all state
 * and reloads it. While parsing, bodies, backgrounds and rotations go into this class's sorted
 * maps, and motions, decorations and facerigs go into MotionManager.instance. A downloaded package
 * counts as available only while its ".zip" sits beside it, and dlPackages holds the paths of
 * available packages. updateAvailableMetaInfo re-checks those zips later, so findDlPackage must
 * run before it or isAvailablePackage give useful results.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import android.util.Xml
import com.drararel.kmy.KmyScan3d
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.MotionManager
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.ConcurrentSkipListMap
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Private constructor: the only instance is the eagerly created companion `instance`, so all
 * callers share these maps and sets.
 */
class DownloadPackageManager private constructor() {
    /**
     * Metafile names without directory or extension, e.g. "sticker" for "sticker/sticker.xml"; a
     * later file with the same name is skipped entirely.
     */
    private val mLoadedPackages = ArrayList<String>()
    /**
     * Holds download-directory path + separator + package name, without extension, for each
     * package whose zip exists; membership is what isAvailablePackage tests.
     */
    val dlPackages = HashSet<String>()
    /**
     * Set to filesDir/download by findDlPackage only after the bundled metafile is parsed; code
     * that runs earlier checks isInitialized.
     */
    internal lateinit var mDlPackagePath: File


    /**
     * Shared record for every catalogue item; isAvailable is the only mutable field, and
     * updateAvailableMetaInfo rewrites it for downloaded items.
     */
    open class MetaInfo(
            open val packageName: String, open val packageLicense: String, open val name: String, open val id: Int,
            open val iconPath: String, open val isDownload: Boolean, open var isAvailable: Boolean)

    /**
     * Skip-list maps keep keys sorted, so iterating them yields ascending ids and lets other
     * threads read while a load is running.
     */
    val bodies = ConcurrentSkipListMap<Int, MetaInfo>()
    val backgrounds = ConcurrentSkipListMap<Int, MetaInfo>()
    val rotations = ConcurrentSkipListMap<Int, MetaInfo>()

    companion object {
        /**
         * Together with PROTOCOL_DELIMITER this forms the "download:" prefix of paths that point
         * into downloaded content; it is also the directory name under filesDir.
         */
        private const val DOWNLOAD_PREFIX = "download"
        private const val PROTOCOL_DELIMITER = ":"

        @JvmStatic
        val instance = DownloadPackageManager()
        private const val DEFAULT_METAFILE_FOR_3D_STICKER = "sticker/sticker.xml"
        private const val DEFAULT_METAFILE_FOR_MINIATURES = "sticker/miniatures.xml"

        /**
         * True only for a non-null path beginning with "download:"; the prefix is case-sensitive.
         */
        @JvmStatic
        fun isDownloadProtocol(path: String?): Boolean {
            return path != null && path.startsWith(DOWNLOAD_PREFIX + PROTOCOL_DELIMITER)
        }

        /**
         * Drops everything up to the first ":" and roots the rest under filesDir/download, e.g.
         * "download:pack/a.ogg" gives "<filesDir>/download/pack/a.ogg"; without a colon, indexOf
         * gives -1, so the whole path is kept.
         */
        @JvmStatic
        fun getDownloadSoundPath(context: Context, path: String): String {
            return context.filesDir.toString() + File.separator + DOWNLOAD_PREFIX + File.separator + path.substring(path.indexOf(PROTOCOL_DELIMITER) + 1, path.length)
        }

        /**
         * Returns "" for ids of zero or below and for ids not in bodies, so callers never receive
         * null.
         */
        @JvmStatic
        fun getBodyName(bodyId: Int): String {
            var bodyName = ""
            if (bodyId > 0 && instance.bodies.containsKey(bodyId)) {
                bodyName = instance.bodies[bodyId]?.name ?: ""
            }
            return bodyName
        }

    }

    /**
     * Find download package
     *
     * @param context Non-null context.
     * @param asset Non-null asset.
     */
    fun findDlPackage(context: Context, asset: AssetManager, isAR: Boolean) {
        // Clearing first means a reload never mixes entries from an earlier scan; this also
        // empties MotionManager's collections.
        clearMeta()
        // The AR flag selects which bundled metafile seeds the catalogue; the other one is not
        // read.
        if(isAR){
            loadDefaultPackage(asset, DEFAULT_METAFILE_FOR_MINIATURES)
        }else {
            loadDefaultPackage(asset, DEFAULT_METAFILE_FOR_3D_STICKER)
        }

        mDlPackagePath = File(context.filesDir, DOWNLOAD_PREFIX)
        // With no download directory the catalogue holds only bundled items, but mDlPackagePath is
        // still set, so later availability checks can run.
        if (!mDlPackagePath.exists()) {
            return
        }

        // walk() descends into subdirectories too, and the match is a plain suffix test on the
        // full path; each file is parsed independently, so one bad file does not stop the others.
        mDlPackagePath.walk().filter { it.toString().endsWith(".meta") }.forEach {
            loadDownloadPackage(it)
        }
    }

    /**
     * Ids come out in ascending order because the map is sorted; items whose package zip is
     * missing are left out.
     */
    fun getAvailableBodyIdList(): List<Int> {
        return bodies.filter { it.value.isAvailable }.map { it.value.id }
    }

    fun getBodyIdListFromPackage(packageName: String): List<Int> {
        return bodies.filter { it.value.packageName == packageName }.map { it.value.id }
    }

    /**
     * Re-checks each downloaded item's zip, for example after a download finishes or a file is
     * deleted, and keeps dlPackages in step; it returns early if findDlPackage has never run.
     */
    fun updateAvailableMetaInfo() {
        if (!this::mDlPackagePath.isInitialized) {
            return
        }
        fun updateAvailable(entry: Map.Entry<Int, MetaInfo>) {
            if (entry.value.isDownload) {
                // This path is keyed by the item's packageName, taken from the metafile's package
                // tag or, failing that, its file name, and the zip is looked for directly in the
                // download directory.
                val packagePath = mDlPackagePath.absolutePath + File.separator + entry.value.packageName
                val isNewAvailable = File(mDlPackagePath, entry.value.packageName + ".zip").exists()
                // dlPackages changes only when availability flips: an item going from false to
                // true adds its path, true to false removes it, and an unchanged state leaves the
                // set alone.
                if (isNewAvailable != entry.value.isAvailable) {
                    if (isNewAvailable) {
                        dlPackages.add(packagePath)
                    } else {
                        dlPackages.remove(packagePath)
                    }
                }
                entry.value.isAvailable = isNewAvailable
            }
        }

        for (it in bodies) {
            updateAvailable(it)
        }
        for (it in backgrounds) {
            updateAvailable(it)
        }
        for (it in rotations) {
            updateAvailable(it)
        }
        // Motion and decoration entries from MotionManager are checked the same way, so one call
        // refreshes every catalogue item.
        for (it in MotionManager.instance.motions) {
            updateAvailable(it)
        }
        for (it in MotionManager.instance.decorations) {
            updateAvailable(it)
        }
    }

    /**
     * Reads mDlPackagePath without an isInitialized check, so findDlPackage must already have run.
     */
    fun isAvailablePackage(packageName: String): Boolean {
        val packagePath = mDlPackagePath.absolutePath + File.separator + packageName
        return dlPackages.contains(packagePath)
    }

    private fun clearMeta() {
        mLoadedPackages.clear()
        dlPackages.clear()
        bodies.clear()
        backgrounds.clear()
        rotations.clear()
        MotionManager.instance.clear()
    }

    /**
     * Bundled metafiles are parsed as not downloaded, so their items are always available and have
     * empty icon paths; a missing asset is only logged.
     */
    private fun loadDefaultPackage(asset: AssetManager, metafile: String) {
        try {
            asset.open(metafile).use {
                loadPackageFromXml(it, metafile, false)
            }
        } catch (e: IOException) {
            Log.e("AR_effect", "", e)
        }

    }

    /**
     * `use` closes the stream even when parsing throws; read failures are logged and the package
     * is simply absent.
     */
    private fun loadDownloadPackage(file: File) {
        try {
            FileInputStream(file).use {
                loadPackageFromXml(it, file.absolutePath, true)
            }
        } catch (e: IOException) {
            Log.e("AR_effect", "", e)
        }

    }

    private fun loadPackageFromXml(input: InputStream, filepath: String, isDownload: Boolean) {
        // Strips directory and extension, e.g. "/x/download/pack1.meta" gives "pack1"; asset paths
        // use "/" too, so "sticker/sticker.xml" gives "sticker".
        val fileName = filepath.substring(filepath.lastIndexOf("/") + 1, filepath.lastIndexOf("."))
        if (mLoadedPackages.contains(fileName)) { // skip
            return
        }

        // The zip is looked for next to the metafile, e.g. "/x/download/pack1.zip" for
        // "/x/download/pack1.meta", even when the metafile sits in a subdirectory.
        val filePrefix = filepath.substring(0, filepath.lastIndexOf("."))
        val zipPath = filePrefix + ".zip"
        val available = if (isDownload) {
            File(zipPath).exists()
        } else {
            true
        }
        // Icons for downloaded items live in a shared "icons" folder, e.g.
        // ".../download/icons/body_3.png" for body id 3; bundled items get "".
        val iconBasePath = if (isDownload && this::mDlPackagePath.isInitialized) {
            mDlPackagePath.absolutePath + File.separator + "icons" + File.separator
        } else {
            ""
        }
        var packageLicense = ""
        // Starts as the file name; a "package" element with a non-empty name replaces it only for
        // the elements parsed after it.
        var packageName = fileName
        var motion: MotionManager.Motion? = null
        // Holds the current motion's or facerig's "order" value; -1 means no order has been read
        // yet.
        var num = -1
        try {
            val parser = Xml.newPullParser()
            parser.setInput(input, "UTF-8")
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val tagName = parser.name
                when (eventType) {
                    // Tag names are compared ignoring case; unknown tags and text are passed over.
                    XmlPullParser.START_TAG -> when {
                        "package".equals(tagName, true) -> {
                            parser.getAttributeValue(null, "name")?.let {
                                if (it.isNotEmpty()) {
                                    packageName = it
                                }
                            }
                            parser.getAttributeValue(null, "license")?.let {
                                if (it.isNotEmpty()) {
                                    packageLicense = it
                                }
                            }
                        }
                        "motion".equals(tagName, true) -> {
                            val name = parser.getAttributeValue(null, "name")
                            val id = parser.getAttributeValue(null, "id").toInt()
                            // Motions are keyed by "order", not by id, so two motions with the
                            // same order replace each other in MotionManager.
                            num = parser.getAttributeValue(null, "order").toInt()
                            val isAnimation = parser.getAttributeValue(null, "animation")
                            val interval = parser.getAttributeValue(null, "interval")?.toInt() ?: 0
                            val maxFrame = parser.getAttributeValue(null, "maxFrame")?.toInt() ?: 0
                            val decoration = parser.getAttributeValue(null, "decoration")?.toInt() ?: 0
                            val iconPath = if (isDownload) iconBasePath + "motion" + String.format(Locale.US, "_%d.png", id) else ""
                            // Without iconNumber the motion's own id is used.
                            val iconNumber = parser.getAttributeValue(null, "iconNumber")?.toInt() ?: id
                            // The motion is not stored yet; the nested position, rotate, scale and
                            // frames elements fill it in until its end tag.
                            motion = MotionManager.Motion(packageName, packageLicense, name, id, iconNumber, isAnimation != null && isAnimation.toBoolean(), interval, maxFrame, decoration, iconPath, isDownload, available)
                        }
                        "decoration".equals(tagName, true) -> {
                            val name = parser.getAttributeValue(null, "name")
                            val id = parser.getAttributeValue(null, "id").toInt()
                            val isAnimation = parser.getAttributeValue(null, "animation")
                            val interval = parser.getAttributeValue(null, "interval")?.toInt() ?: 0
                            val maxFrame = parser.getAttributeValue(null, "maxFrame")?.toInt() ?: 0
                            val iconPath = if (isDownload) iconBasePath + "decoration" + String.format(Locale.US, "_%d.png", id) else ""
                            val decoration = MotionManager.Decoration(packageName, packageLicense, name, id,
                                    isAnimation != null && isAnimation.toBoolean(), interval, maxFrame, iconPath, isDownload, available)
                            // Decorations are stored at once, keyed by id, so a later decoration
                            // with the same id replaces the earlier one.
                            MotionManager.instance.put(id, decoration)
                        }
                        "body".equals(tagName, true) -> {
                            val name = parser.getAttributeValue(null, "name")
                            val id = parser.getAttributeValue(null, "id").toInt()
                            val iconPath = if (isDownload) iconBasePath + "body" + String.format(Locale.US, "_%d.png", id) else ""
                            val body = MetaInfo(packageName, packageLicense, name, id, iconPath, isDownload, available)
                            bodies[id] = body
                        }
                        "facerig".equals(tagName, true) -> {
                            val name = parser.getAttributeValue(null, "name")
                            val isAnimation = parser.getAttributeValue(null, "animation")
                            val interval = parser.getAttributeValue(null, "interval")?.toInt() ?: 0
                            val maxFrame = parser.getAttributeValue(null, "maxFrame")?.toInt() ?: 0
                            // Facerigs carry id -1 and are keyed by their "order", in the same
                            // MotionManager.put call that motions use, and their icon file is
                            // named after "name" rather than an id.
                            num = parser.getAttributeValue(null, "order").toInt()
                            val iconPath = if (isDownload) iconBasePath + "facerig" + String.format(Locale.US, "_%s.png", name) else ""
                            val facerig = MotionManager.Facerig(packageName, packageLicense, name, -1,
                                    isAnimation != null && isAnimation.toBoolean(), interval, maxFrame, iconPath, isDownload, available)
                            MotionManager.instance.put(num, facerig)
                        }
                        "background".equals(tagName, true) -> {
                            val name = parser.getAttributeValue(null, "name")
                            val id = parser.getAttributeValue(null, "id").toInt()
                            val iconPath = if (isDownload) iconBasePath + "background" + String.format(Locale.US, "_%d.png", id) else ""
                            val background = MetaInfo(packageName, packageLicense, name, id, iconPath, isDownload, available)
                            backgrounds.put(id, background)
                        }
                        "rotation".equals(tagName, true) -> {
                            val name = parser.getAttributeValue(null, "name")
                            val id = parser.getAttributeValue(null, "id").toInt()
                            val iconPath = if (isDownload) iconBasePath + "rotation" + String.format(Locale.US, "_%d.png", id) else ""
                            val rotation = MetaInfo(packageName, packageLicense, name, id, iconPath, isDownload, available)
                            rotations.put(id, rotation)
                        }
                        "position".equals(tagName, true) -> {
                            val x = parser.getAttributeValue(null, "x")
                            val y = parser.getAttributeValue(null, "y")
                            val z = parser.getAttributeValue(null, "z")
                            // Applies only while a motion element is open; outside one, motion is
                            // null and the values are dropped.
                            motion?.position = KmyScan3d.Vector3(x.toFloat(), y.toFloat(), z.toFloat())
                        }
                        "rotate".equals(tagName, true) -> {
                            val x = parser.getAttributeValue(null, "x")
                            val y = parser.getAttributeValue(null, "y")
                            val z = parser.getAttributeValue(null, "z")
                            motion?.rotate = KmyScan3d.Vector3(x.toFloat(), y.toFloat(), z.toFloat())
                        }
                        "scale".equals(tagName, true) -> {
                            val x = parser.getAttributeValue(null, "x")
                            val y = parser.getAttributeValue(null, "y")
                            val z = parser.getAttributeValue(null, "z")
                            motion?.scale = KmyScan3d.Vector3(x.toFloat(), y.toFloat(), z.toFloat())
                        }
                        "frames".equals(tagName, true) -> {
                            // nextText moves the parser to the closing frames tag, so the loop's
                            // next() continues after it.
                            val nums = parser.nextText()
                            if (nums != null) {
                                val arr = ArrayList<Int>()
                                // Trailing empty pieces are dropped, so "0,1,2," gives [0, 1, 2],
                                // but a space inside, as in "0, 1", makes toInt throw.
                                Regex(",").split(nums, 0).dropLastWhile { it.isEmpty() }.forEach { arr.add(it.toInt()) }
                                motion?.frames = arr
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> when {
                        "motion".equals(tagName, true) -> {
                            // A motion without an order attribute throws when its start tag is
                            // read, so in practice this check only guards against a stray closing
                            // tag.
                            if (motion != null && num != -1) {
                                MotionManager.instance.put(num, motion)
                                motion = null
                                num = -1
                            }
                        }
                    }
                }
                eventType = parser.next()
            }

            // Reached only when the whole file parses; after a failure the name is not recorded
            // and the package is not marked available, yet items stored before the failure stay in
            // the maps.
            mLoadedPackages.add(fileName)
            // Uses the file name, whereas updateAvailableMetaInfo builds its path from
            // packageName; the two match only when the package tag is missing or names the file.
            if (isDownload && available && this::mDlPackagePath.isInitialized) {
                dlPackages.add(mDlPackagePath.absolutePath + File.separator + fileName)
            }
        } catch (e: IOException) {
            Log.e("AR_effect", "", e)
        } catch (e: XmlPullParserException) {
            Log.e("AR_effect", "", e)
        } catch (e: NumberFormatException) {
            // Caught when a numeric attribute such as id, order or interval is not a valid
            // integer, or a coordinate is not a valid float; parsing of this file stops there.
            Log.e("AR_effect", "", e)
        } catch (e: NullPointerException) {
            // An element without a required attribute, such as a body without an id.
            Log.e("AR_effect", "", e)
        }
    }

    /**
     * Returns null for an unknown id; getBodyName instead turns that case into "".
     */
    fun getBody(id: Int): MetaInfo? {
        return bodies[id]
    }

    fun getBackground(id: Int): MetaInfo? {
        return backgrounds[id]
    }

    fun getRotation(id: Int): MetaInfo? {
        return rotations[id]
    }
}
