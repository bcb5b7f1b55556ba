package com.velnenor.androidapp.cameraaddon.areffect.sticker3d

/**
 * Lets Load3dObjectThread pass the panel setup to the activity as a Runnable.
 */
class SetupCustomizePanelRunnable(val thread: Load3dObjectThread,val adapter: CustomizeStickerPagerAdapter): Runnable {
    override fun run() {
        thread.activity.setupCustomizePanel(adapter)
    }
}
