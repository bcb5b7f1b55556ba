/*
 * Loads a scanned 3D object into the KmyScan3d sticker buffer and sets up the sticker screen
 * around it. The object comes from a Uri or from a copy stored under filesDir/sticker. The loader
 * finds the mime type (zip or glTF) and decides whether the object is a face or head. It builds
 * the matching pager adapter, reads the bytes while saving a copy, and hands them to KmyScan3d.
 * Then it applies either randomized face settings or fixed object settings. UI steps are posted to
 * the UI thread as separate Runnables that receive this instance, and an IOException logs and
 * finishes the activity.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Binder
import android.util.Log

import com.drararel.kmy.KmyScan3d
import com.velnenor.androidapp.cameraaddon.areffect.Util
import com.velnenor.androidapp.cameraaddon.areffect.scan3d.SphinxDataExtractor

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class Load3dObjectThread(
    internal val activity: StickerMainActivity,
    private val uri: Uri?,
    internal val onCompletedListener: () -> Unit
) : Runnable {
    override fun run() {
        try {
            // Without read permission on the Uri, run returns before touching any buffer and never
            // calls the completion path.
            if (uri != null && activity.applicationContext.checkUriPermission(uri, Binder.getCallingPid(),
                    Binder.getCallingUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            // The sticker buffer is selected first so that the clear and every setting below apply
            // to it.
            KmyScan3d.switchBuffer(KmyScan3d.BUFFER_ID_STICKER)
            KmyScan3d.clearAll3dObjectData()
            KmyScan3d.set3dObjectBackgroundId(26)
            val dir = File(activity.filesDir, "sticker")
            if (!dir.exists()) {
                dir.mkdir()
            }
            val fileZip = File(dir, "scan.zip")
            val fileGlb = File(dir, "scan.glb")
            // The type comes from the Uri if one is given, otherwise from a stored zip, then a
            // stored glb. When both stored files exist, the zip wins.
            val uriType = if (uri != null) {
                KmyScan3d.getUriMimeType(activity.contentResolver.getType(uri))
            } else if (fileZip.exists()) {
                KmyScan3d.MIME_TYPE_ZIP
            } else if (fileGlb.exists()) {
                KmyScan3d.MIME_TYPE_GLTF
            } else {
                // Neither a Uri nor a stored copy: offer the 3D Creator in its dialog and stop.
                activity.runOnUiThread(Open3dCreatorRunnable(this))
                return
            }
            // Any other mime type ends the load with no message.
            when (uriType) {
                KmyScan3d.MIME_TYPE_ZIP -> {
                    activity.mIsGltf = false
                }
                KmyScan3d.MIME_TYPE_GLTF -> {
                    activity.mIsGltf = true
                }
                else -> return
            }
            // This file is where a Uri's bytes are copied and where a later run without a Uri
            // reads them back.
            val mimeFile = when (uriType) {
                KmyScan3d.MIME_TYPE_ZIP -> fileZip
                KmyScan3d.MIME_TYPE_GLTF -> fileGlb
                else -> null
            }
            // glTF is always treated as a face or head, while zip data is inspected from the Uri
            // or from the stored file.
            activity.mIsFaceOrHead = when (uriType) {
                KmyScan3d.MIME_TYPE_GLTF -> true
                else -> if (uri != null) {
                    SphinxDataExtractor.isFaceOrHeadObject(
                        activity.applicationContext,
                        uri
                    )
                } else {
                    if (mimeFile == null) {
                        return
                    }
                    SphinxDataExtractor.isFaceOrHeadObject(
                        mimeFile
                    )
                }
            }

            // Create tab adapter
            val tabsAdapter = if (activity.mIsFaceOrHead) {
                CustomizeStickerPagerAdapterForFaces(activity, activity.mIsGltf)
            } else {
                CustomizeStickerPagerAdapterForObjects(activity)
            }
            // The panel is set up on the UI thread while this thread goes on reading the data.
            activity.runOnUiThread(SetupCustomizePanelRunnable(this, tabsAdapter))

            val byteArray = if (uri != null) {
                // The Uri is streamed once into memory and into mimeFile at the same time, after
                // both stored copies are deleted so only the newest survives. If openInputStream
                // returns null, byteArray is null.
                activity.contentResolver.openInputStream(uri)?.use { inputStream ->
                    ByteArrayOutputStream().use { byteArrayOutputStream ->
                        fileZip.delete()
                        fileGlb.delete()
                        FileOutputStream(mimeFile!!).use { fileOutput ->
                            val buffer = ByteArray(1024)
                            var count = inputStream.read(buffer)
                            while (count > -1) {
                                byteArrayOutputStream.write(buffer, 0, count)
                                fileOutput.write(buffer, 0, count)
                                count = inputStream.read(buffer)
                            }
                            byteArrayOutputStream.toByteArray()
                        }.also {
                            // Only face or head objects stay on disk, so a later run without a Uri
                            // can only find one of those.
                            if (!activity.mIsFaceOrHead) {
                                mimeFile.delete()
                            }
                        }
                    }
                }
            } else {
                // The stored copy is read whole into memory.
                FileInputStream(mimeFile!!).use { inputStream ->
                    ByteArrayOutputStream().use { byteArrayOutputStream ->
                        inputStream.copyTo(byteArrayOutputStream)
                        byteArrayOutputStream.toByteArray()
                    }
                }
            }
            val randomizer = StickerModelRandomizer()
            // The render listener is registered before the data is handed over, so it is in place
            // for the first render.
            KmyScan3d.setOnRender3dObjectListener(FacerigRenderListener(this, tabsAdapter, randomizer))
            KmyScan3d.setStored3dObjectData(
                0,
                0,
                0,
                "",
                -1,
                -1,
                byteArray,
                uriType
            )
            // Faces use rotation mode 0, so their GIF plays a motion. Body, motion and background
            // are randomized.
            if (activity.mIsFaceOrHead) {
                activity.mRotationMode = 0
                randomizer.shuffle()
                KmyScan3d.set3dObjectBodyId(0, randomizer.body)
                KmyScan3d.onClickMotionSelector(0, randomizer.motion)
                KmyScan3d.set3dObjectBackgroundId(randomizer.background)
                if (activity.mIsGltf) {
                    KmyScan3d.set3dObjectFacerigName(0, "None")
                }
                // In December the decoration is random; otherwise it is the default for the chosen
                // motion.
                val decoId = if (Util.isDecember()) {
                    randomizer.decoration
                } else {
                    activity.mMotionManager.getDefaultDecoration(randomizer.motion)
                }
                KmyScan3d.set3dObjectDecorationId(decoId)
                activity.setInitialMotionPosition(randomizer.motion)
                activity.runOnUiThread(RandomizedSelectorRunnable(this, tabsAdapter, randomizer, decoId))

            } else {
                // Other objects use rotation mode 1, so their GIF spins. The data is stored again
                // after body 0 is set, and the motion is -1.
                activity.mRotationMode = 1
                KmyScan3d.set3dObjectBodyId(0, 0)
                KmyScan3d.setStored3dObjectData(
                    0,
                    0,
                    0,
                    "",
                    -1,
                    -1,
                    byteArray,
                    uriType
                )
                KmyScan3d.onClickMotionSelector(
                    0,
                    -1
                )
                KmyScan3d.set3dObjectBackgroundId(27)
                KmyScan3d.set3dObjectDecorationId(0)
                activity.runOnUiThread(DefaultSelectorRunnable(this, tabsAdapter))
            }
            activity.enableOptionsMenu()
            // Posted last, so it runs after the panel and selector runnables already queued on the
            // UI thread.
            activity.runOnUiThread(CompletedListenerRunnable(this))
        } catch (e: IOException) {
            // Only IOException is caught; any other exception leaves run uncaught.
            Log.e("AR_effect", "", e)
            activity.finish()
        }
    }
}
