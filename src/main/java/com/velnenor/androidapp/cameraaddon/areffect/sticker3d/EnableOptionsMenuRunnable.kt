package com.velnenor.androidapp.cameraaddon.areffect.sticker3d

import com.velnenor.androidapp.cameraaddon.areffect.R

/**
 * Sleeps on the calling thread, so run it on a background thread, not the UI thread.
 */
class EnableOptionsMenuRunnable(val activity: StickerMainActivity): Runnable {
    override fun run() {
        // Keeps the save action disabled for two seconds before enabling it.
        try {
            Thread.sleep(2000)
        } catch (e: Exception) {
        }
        activity.runOnUiThread {
            activity.mIsSavable = true
            // mMenu may be null; mIsSavable still keeps the flag.
            activity.mMenu?.findItem(R.id.action_sticker_save)?.isEnabled = activity.mIsSavable
        }
    }
}
