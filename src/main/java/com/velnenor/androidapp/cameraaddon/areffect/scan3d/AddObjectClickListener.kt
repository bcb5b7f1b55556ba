/*
 * Handles a tap on the add-object view by refusing with a too-crowded dialog when the head manager
 * is at its maximum size, and otherwise starting the 3D creator for picking.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import android.view.View

internal class AddObjectClickListener constructor(internal val scanMainUi: com.velnenor.androidapp.cameraaddon.areffect.scan3d.ScanMainUi, internal val activity: android.app.Activity) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (this.scanMainUi.mHeadManager.isMaxSize) {
            this.scanMainUi.showTooCrowdedDialog(this.activity)
        } else {
            // The ErrorDialogCallback shows the generic error dialog whenever ScanUtil invokes it.
            ScanUtil.start3dCreatorForPick(this.activity, ErrorDialogCallback(this))
        }
    }
}
