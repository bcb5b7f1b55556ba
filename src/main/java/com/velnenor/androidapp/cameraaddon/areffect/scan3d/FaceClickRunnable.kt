/*
 * On the UI thread after a face tap, writes the head's current facerig name back through
 * updateFacerigName and then switches the style selector to its facerig tab.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

internal class FaceClickRunnable constructor(internal val listener: com.velnenor.androidapp.cameraaddon.areffect.scan3d.FaceClickListener, private val facerigHeadId: Int) : Runnable {
    override fun run() {
        this.listener.scanMainUi.mHeadManager.updateFacerigName(this.facerigHeadId, this.listener.scanMainUi.mHeadManager.getFacerigName(this.facerigHeadId))
        this.listener.scanMainUi.mStyleSelector.clickFacerigTab()
    }
}
