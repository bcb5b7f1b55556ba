/*
 * Runnable that resets the pager adapter's selector positions, passing the activity's rotation
 * mode, then scrolls the adapter to the customize pager's current page.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d

import com.velnenor.androidapp.cameraaddon.areffect.R

class DefaultSelectorRunnable(val thread: Load3dObjectThread, val adapter: CustomizeStickerPagerAdapter): Runnable {
    override fun run() {
        adapter.setSelectorPosition(-1, -1, 27, -1, -1, thread.activity.mRotationMode)
        thread.activity.findViewById<CustomizeStickerPager>(R.id.customizeStickerPager).let {
            adapter.scrollNewItem(it.currentItem)
        }
    }
}
