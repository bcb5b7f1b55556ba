/*
 * FacerigDownloadListener passes this to downloadResources; when invoked, it uses MotionManager to
 * turn beforeFacerigId into a name, then has the style selector select that facerig for the head
 * and move to it.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.MotionManager

internal class FacerigDownloadCallback constructor(internal val listener: com.velnenor.androidapp.cameraaddon.areffect.scan3d.FacerigDownloadListener, private val headId: Int, private val beforeFacerigId: Int) : () -> Unit {
    override fun invoke() {
        this.listener.scanMainUi.mStyleSelector.selectFacerigAndMove(this.headId, MotionManager.instance.getFacerigNameFromId(this.beforeFacerigId))
    }
}
