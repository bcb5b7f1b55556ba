/*
 * Runs on the UI thread after a package deletion and, once refreshed metadata no longer lists the
 * package as available, removes it from the style selector and resets each head whose body, motion
 * or facerig came from it. All three resets follow one pattern: the head manager returns (headId,
 * newValue) pairs, the selector moves only for the action's head, and KmyScan3d gets the new value
 * for every returned head. If the package is still available, nothing changes.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import com.drararel.kmy.KmyScan3d
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.MotionManager
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage.DownloadPackageManager

internal class DeletePackageRunnable(private val action: DeletePackageAction) : Runnable {
    override fun run() {
        // The refresh must come first so the availability check below sees current state.
        DownloadPackageManager.instance.updateAvailableMetaInfo()
        if (!DownloadPackageManager.instance.isAvailablePackage(action.packageName)) {
            action.ui.mStyleSelector.deletePackage(action.packageName, action.isExpired)

            val bodyMap = action.ui.mHeadManager.resetBody(DownloadPackageManager.instance.getBodyIdListFromPackage(action.packageName))
            for (resetBodyData in bodyMap) {
                val headId = resetBodyData.first
                val bodyId = resetBodyData.second
                // Only the head this action was created for moves the selector; other heads are
                // updated only in KmyScan3d.
                if (headId == action.headId) {
                    action.ui.mStyleSelector.selectBodyAndMove(headId, bodyId)
                }
                KmyScan3d.set3dObjectBodyId(headId, bodyId)
            }
            val motionMap = action.ui.mHeadManager.resetMotion(MotionManager.instance.getMotionIdListFromPackage(action.packageName))
            for (resetMotionData in motionMap) {
                val headId = resetMotionData.first
                val motionId = resetMotionData.second
                if (headId == action.headId) {
                    action.ui.mStyleSelector.selectMotionAndMove(headId, motionId)
                }
                KmyScan3d.onClickMotionSelector(headId, motionId)
            }
            val facerigMap = action.ui.mHeadManager.resetFacerig(MotionManager.instance.getFacerigNameListFromPackage(action.packageName))
            for (resetFacerigData in facerigMap) {
                val headId = resetFacerigData.first
                val facerigName = resetFacerigData.second
                if (headId == action.headId) {
                    action.ui.mStyleSelector.selectFacerigAndMove(headId, facerigName)
                }
                KmyScan3d.set3dObjectFacerigName(headId, facerigName)
            }
        }
    }
}
