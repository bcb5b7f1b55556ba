/*
 * Render listener that sets a facerig on the UI thread once a 3D object finishes rendering, and
 * does so only for face or head glTF models. The first completion shuffles a random facerig,
 * applies it to object 0 and the faces selector, then marks the activity as updated. Later
 * completions reapply the facerig that the adapter has selected instead.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d

import com.drararel.kmy.KmyScan3d

class FacerigRenderListener(val thread: Load3dObjectThread, val adapter: CustomizeStickerPagerAdapter, val randomizer: StickerModelRandomizer): KmyScan3d.OnRender3dObjectListener {
    override fun onStart() {
    }

    override fun onComplete() {
        thread.activity.runOnUiThread {
            if (thread.activity.mIsFaceOrHead && thread.activity.mIsGltf) {
                // Face or head mode must come with a CustomizeStickerPagerAdapterForFaces, or this
                // cast throws.
                val faces = adapter as CustomizeStickerPagerAdapterForFaces
                if (!thread.activity.mIsFacerigUpdated) {
                    adapter.updateEnableStatus()
                    randomizer.shuffleFacerig()
                    KmyScan3d.set3dObjectFacerigName(0, randomizer.facerig)
                    faces.setFacerigSelectorPosition(randomizer.facerig)
                    thread.activity.mIsFacerigUpdated = true
                } else {
                    val facerigName = MotionManager.instance.getFacerigNameFromId(faces.selectedFacerigId)
                    KmyScan3d.set3dObjectFacerigName(0, facerigName)
                    faces.setFacerigSelectorPosition(facerigName)
                }
            }
        }
    }
}
