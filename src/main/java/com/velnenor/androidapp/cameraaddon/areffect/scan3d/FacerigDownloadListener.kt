/*
 * Handles a facerig choice for a head: a downloaded facerig is applied to both the head manager
 * and the native object, while one not yet downloaded starts a package download and loses its new
 * badge.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import com.drararel.kmy.KmyScan3d
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.MotionManager

internal class FacerigDownloadListener constructor(internal val scanMainUi: com.velnenor.androidapp.cameraaddon.areffect.scan3d.ScanMainUi, internal val activity: android.app.Activity) : (String, String, Int, Int, Int, Boolean) -> Unit {
    override fun invoke(packageName: String, packageLicense: String, headId: Int, facerigId: Int, beforeFacerigId: Int, isDownloaded: Boolean) {
        if (isDownloaded) {
            // Both stores take a name rather than an id, so each call turns facerigId into a name
            // through MotionManager.
            this.scanMainUi.mHeadManager.updateFacerigName(headId, MotionManager.instance.getFacerigNameFromId(facerigId))
            KmyScan3d.set3dObjectFacerigName(headId, MotionManager.instance.getFacerigNameFromId(facerigId))
        } else {
            this.scanMainUi.downloadResources(this.activity, packageName, packageLicense, FacerigDownloadCallback(this, headId, beforeFacerigId))
            this.scanMainUi.mStyleSelector.disappearFacerigNewBadge(facerigId)
        }
    }
}
