/*
 * Restores saved 3D objects once their data is loaded. The parallel lists are read by index, and
 * body or motion ids that are no longer available are swapped for random ones in the head manager.
 * Each object is then handed to KmyScan3d. The facerig check is not done here; a
 * FacerigNameCheckCallback for each object is added to the loading-complete listeners, sharing the
 * name through a Ref.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import com.drararel.kmy.KmyScan3d
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.MotionManager
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage.DownloadPackageManager

import kotlin.jvm.internal.Ref

internal class ObjectsLoadedListener constructor(internal val scanMainUi: com.velnenor.androidapp.cameraaddon.areffect.scan3d.ScanMainUi) : (List<Int>, List<Int>, List<Int>, List<String>, List<ByteArray>, List<Int>, List<Int>, List<Int>) -> Unit {
    override fun invoke(headIdList: List<Int>, bodyIdList: List<Int>, motionIdList: List<Int>, facerigNameList: List<String>, dataList: List<ByteArray>, unionIdList: List<Int>, unionPositionIdList: List<Int>, fileMimeTypeList: List<Int>) {
        // dataList sets the count, so every other list must hold at least that many entries or get
        // throws; an empty dataList restores nothing.
        val loadObjectCount = dataList.size
        for (i in 0..loadObjectCount - 1) {
            val headId = headIdList.get(i)
            var bodyId = bodyIdList.get(i)
            var motionId = motionIdList.get(i)
            // A Ref lets the queued callback read and replace the name after this loop has
            // finished.
            var facerigName = Ref.ObjectRef<String>()
            facerigName.element = facerigNameList.get(i)
            // Stored body or motion that is no longer available is replaced by a random one
            if (bodyId != Head.INVALID_BODY_ID && bodyId != Head.NO_BODY_ID && !DownloadPackageManager.instance.getAvailableBodyIdList().contains(bodyId)) {
                bodyId = this.scanMainUi.mHeadManager.getRandomBodyId()
                this.scanMainUi.mHeadManager.updateBodyId(headId, bodyId)
            }
            if (motionId != Head.INVALID_MOTION_ID && motionId != Head.NO_MOTION_ID && !MotionManager.instance.getAvailableMotionIdList().contains(motionId)) {
                motionId = this.scanMainUi.mHeadManager.getRandomMotionId()
                this.scanMainUi.mHeadManager.updateMotionId(headId, motionId)
            }
            this.scanMainUi.mLoadingCompleteListener.add(FacerigNameCheckCallback(this, facerigName, headId))
            // The native object starts with the saved facerig. The deferred check sets a facerig only
            // when it picks a replacement.
            KmyScan3d.setStored3dObjectData(headId, bodyId, motionId, facerigName.element, unionIdList.get(i), unionPositionIdList.get(i), dataList.get(i), fileMimeTypeList.get(i))
        }
    }
}
