/*
 * Callback that, on the UI thread, calls cancelDeletePackage and then recreates the activity.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d

class DeletePackageResourceCallback(private val activity: StickerMainActivity): () -> Unit {

    override fun invoke() {
        activity.runOnUiThread {
            activity.cancelDeletePackage()
            activity.recreate()
        }
    }
}
