package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import com.drararel.kmy.KmyScan3d

internal class SetObjectDataCallback(
    private val ui: ScanMainUi,
    private val isFaceOrHead: Boolean,
    private val data: ByteArray,
    private val mimeType: Int
) : (Int) -> Unit {
    override fun invoke(obj3dId: Int) {
        KmyScan3d.switchBuffer(0)

        // Defaults for objects that are not face or head: body 0 and motion -1.
        var bodyId = 0
        var motionId = -1
        // Face or head models get a random body and motion.
        if (isFaceOrHead) {
            bodyId = ui.mHeadManager.getRandomBodyId()
            motionId = ui.mHeadManager.getRandomMotionId()
        }
        ui.mHeadManager.updateBodyId(obj3dId, bodyId)
        ui.mHeadManager.updateMotionId(obj3dId, motionId)

        // Every object starts with the "None" facerig; the listener below replaces it only after
        // loading completes and only if the object has a facerig.
        val facerigName = "None"
        ui.mHeadManager.updateFacerigName(obj3dId, facerigName)
        KmyScan3d.set3dObjectData(obj3dId, bodyId, motionId, facerigName, data, mimeType)

        ui.mLoadingCompleteListener.add {
            // Once loading completes, apply a random facerig if the object supports it
            if (ui.mHeadManager.hasFacerig(obj3dId)) {
                val randomFacerigName = ui.mHeadManager.randomFacerigName(obj3dId)
                KmyScan3d.set3dObjectFacerigName(obj3dId, randomFacerigName)
                ui.mHeadManager.updateFacerigName(obj3dId, randomFacerigName)
            }
        }
    }
}
