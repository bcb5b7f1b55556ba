/*
 * Runs on the UI thread after a 3D object is tapped. It opens the select-object view for the head.
 * When the head has a body, it also prepares the style selector with the head's motion, body and
 * facerig, then shows it.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.MotionManager

internal class ObjectClickRunnable constructor(internal val listener: com.velnenor.androidapp.cameraaddon.areffect.scan3d.Scan3dObjectClickListener, private val headId: Int, private val bodyId: Int) : Runnable {
    override fun run() {
        this.listener.scanMainUi.mSelectObjectView.show(this.headId)
        // No body hides the style selector instead of showing it for this head.
        if (this.bodyId != Head.NO_BODY_ID) {
            val motionId = this.listener.scanMainUi.mHeadManager.getMotionId(this.headId)
            val facerigName = this.listener.scanMainUi.mHeadManager.getFacerigName(this.headId)
            if (this.listener.scanMainUi.mHeadManager.hasFacerig(this.headId)) {
                this.listener.scanMainUi.mStyleSelector.showFacerigTab()
            } else {
                // If the facerig tab is selected when it is about to be hidden, the body tab is
                // clicked first, so the selector does not stay on a hidden tab.
                if (this.listener.scanMainUi.mStyleSelector.isSelectedFacerigTab()) {
                    this.listener.scanMainUi.mStyleSelector.clickBodyTab()
                }
                this.listener.scanMainUi.mStyleSelector.hideFacerigTab()
            }
            // The disabled ids come from MotionManager for this head and are turned into a mutable
            // list before the selector gets them.
            val disableFacerigIdList = MotionManager.instance.getDisableFacerigIdList(this.headId).toMutableList()
            this.listener.scanMainUi.mStyleSelector.updateFacerigEnableStatus(disableFacerigIdList)
            // Tab visibility and enabled states are set first; then the item is selected and
            // scrolled to, and show() comes last.
            this.listener.scanMainUi.mStyleSelector.selectItemAndMove(this.headId, motionId, this.bodyId, facerigName)
            this.listener.scanMainUi.mStyleSelector.scrollToNewItem()
            this.listener.scanMainUi.mStyleSelector.show()
        } else {
            this.listener.scanMainUi.mStyleSelector.hide()
        }
    }
}
