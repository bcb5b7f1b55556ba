/*
 * Handles a motion pick from the selector: an available motion is recorded in the head manager and
 * sent to KmyScan3d; otherwise a download is offered with a callback that restores the old motion
 * in the selector.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import android.app.Activity

import com.drararel.kmy.KmyScan3d

internal class MotionSelectAction(val ui: ScanMainUi,
                                 private val activity: Activity):
        (String, String, Int, Int, Int, Boolean) -> Unit {
    override fun invoke(packageName: String, packageLicense: String, headId: Int,
                        motionId: Int, oldMotionId: Int, isAvailable: Boolean) {
        if (isAvailable) {
            ui.mHeadManager.updateMotionId(headId, motionId)
            KmyScan3d.onClickMotionSelector(headId, motionId)
        } else {
            ui.downloadResources(activity, packageName, packageLicense,
                    MotionRestoreAction(this, headId, oldMotionId))
            // The new badge is cleared right away, whether or not the download is later accepted.
            ui.mStyleSelector.disappearMotionNewBadge(motionId)
        }
    }
}
