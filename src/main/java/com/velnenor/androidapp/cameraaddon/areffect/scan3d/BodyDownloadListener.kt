/*
 * Handles a body choice for a head: a body that is already downloaded is applied at once, while
 * any other body starts a package download.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import com.drararel.kmy.KmyScan3d

internal class BodyDownloadListener constructor(internal val scanMainUi: com.velnenor.androidapp.cameraaddon.areffect.scan3d.ScanMainUi, internal val activity: android.app.Activity) : (String, String, Int, Int, Int, Boolean) -> Unit {
    override fun invoke(packageName: String, packageLicense: String, headId: Int, bodyId: Int, beforeBodyId: Int, isDownloaded: Boolean) {
        if (isDownloaded) {
            // The head manager and the native object are both updated, so the stored state and the
            // rendered body agree.
            this.scanMainUi.mHeadManager.updateBodyId(headId, bodyId)
            KmyScan3d.set3dObjectBodyId(headId, bodyId)
        } else {
            // The body is not applied on this path; BodyRestoreAction gets the head and
            // beforeBodyId, the id that was active before this choice.
            this.scanMainUi.downloadResources(this.activity, packageName, packageLicense, BodyRestoreAction(this, headId, beforeBodyId))
            // The new badge of the chosen body is cleared as soon as its download is requested.
            this.scanMainUi.mStyleSelector.disappearBodyNewBadge(bodyId)
        }
    }
}
