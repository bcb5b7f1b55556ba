/*
 * Deferred check for one restored object, queued on the loading-complete listeners by
 * ObjectsLoadedListener, which shares the facerig name with it through a Ref.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import com.drararel.kmy.KmyScan3d
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.MotionManager

import kotlin.jvm.internal.Ref

internal class FacerigNameCheckCallback constructor(internal val listener: com.velnenor.androidapp.cameraaddon.areffect.scan3d.ObjectsLoadedListener, private val facerigName: Ref.ObjectRef<String>, private val headId: Int) : () -> Unit {
    override fun invoke() {
        // A stored facerig that is unavailable or disabled for this head is replaced by a random one
        if (this.listener.scanMainUi.mHeadManager.hasFacerig(this.headId) && this.facerigName.element.length > 0 && this.facerigName.element != "None" && (!MotionManager.instance.getAvailableFacerigNameList().contains(this.facerigName.element) || MotionManager.instance.getDisableFacerigNameList(this.headId).contains(this.facerigName.element))) {
            this.facerigName.element = this.listener.scanMainUi.mHeadManager.randomFacerigName(this.headId)
            this.listener.scanMainUi.mHeadManager.updateFacerigName(this.headId, this.facerigName.element)
            KmyScan3d.set3dObjectFacerigName(this.headId, this.facerigName.element)
        }
    }
}
