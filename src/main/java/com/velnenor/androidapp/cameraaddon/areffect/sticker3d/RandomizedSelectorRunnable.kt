/*
 * Runnable that applies the randomizer's body, motion and background picks plus a given decoration
 * to the pager adapter, then scrolls to the pager's current page.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d

import com.velnenor.androidapp.cameraaddon.areffect.R

class RandomizedSelectorRunnable(val thread: Load3dObjectThread, val adapter: CustomizeStickerPagerAdapter, val randomizer: StickerModelRandomizer, val decorationId: Int): Runnable {
    override fun run() {
        // The facerig slot always gets the id that is looked up for "None".
        adapter.setSelectorPosition(randomizer.body, randomizer.motion, randomizer.background, decorationId, MotionManager.instance.getFacerigIdFromName("None"), -1)
        thread.activity.findViewById<CustomizeStickerPager>(R.id.customizeStickerPager).let {
            adapter.scrollNewItem(it.currentItem)
        }
    }
}
