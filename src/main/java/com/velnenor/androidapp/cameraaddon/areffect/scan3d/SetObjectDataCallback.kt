package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import com.drararel.kmy.KmyScan3d

internal class SetObjectDataCallback(
    private val ui: ScanMainUi,
    private val isFaceOrHead: Boolean,
    private val data: ByteArray,
    private val mimeType: Int
) : (Int) -> Unit {
    override fun invoke(obj3dId: Int) {
        KmyScan3d.switchBuffer(KmyScan3d.BUFFER_ID_MINIATURES)

        // Defaults for objects that are not face or head: no body and an invalid motion.
        var bodyId = Head.NO_BODY_ID
        var motionId = Head.INVALID_MOTION_ID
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
