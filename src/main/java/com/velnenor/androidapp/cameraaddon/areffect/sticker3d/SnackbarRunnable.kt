/*
 * Adds the saved GIF at fullPath to the media store. Then it shows a long Snackbar on the GL
 * coordinator confirming the save, with an action that opens the album at that same file.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d

import com.google.android.material.snackbar.Snackbar
import com.velnenor.androidapp.cameraaddon.areffect.R

internal class SnackbarRunnable(
        private val activity: StickerMainActivity, private val fullPath: String
) : Runnable {
    override fun run() {
        activity.addGifToMediaStore(fullPath)
        val snackbar = Snackbar.make(
                activity.findViewById(R.id.glCoordinator), R.string.text_sticker_snackbar_saved,
                Snackbar.LENGTH_LONG
        )
        // The action captures fullPath, so tapping it opens the file just saved.
        snackbar.setAction(R.string.desc_open) { activity.launchAlbumWithFilePath(fullPath) }
        snackbar.show()
    }
}
