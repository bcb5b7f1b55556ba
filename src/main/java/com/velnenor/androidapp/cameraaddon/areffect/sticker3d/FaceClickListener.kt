/*
 * Switches the customize pager to the new-facerig tab when KmyScan3d reports a face tap, but only
 * if the pager's adapter is the face adapter and has that tab.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d

import com.google.android.material.tabs.TabLayout
import com.drararel.kmy.KmyScan3d
import com.velnenor.androidapp.cameraaddon.areffect.R
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.CustomizeStickerPagerAdapterForFaces.CustomizeStickerPagerInfo.CUSTOMIZE_FACERIG_NEW

internal class FaceClickListener(private val activity: StickerMainActivity) :
    KmyScan3d.OnClickFaceListener {
    override fun onClick(listenerFacerigIndex: Int) {
        // View lookups and tab selection are posted to the UI thread, because views are changed
        // there.
        activity.runOnUiThread {
            val pager: CustomizeStickerPager =
                activity.findViewById(R.id.customizeStickerPager)
            val adapter: CustomizeStickerPagerAdapterForFaces? =
                pager.adapter as? CustomizeStickerPagerAdapterForFaces
            if (adapter != null && adapter.containTab(CUSTOMIZE_FACERIG_NEW.tabId)) {
                val tabs: TabLayout = activity.findViewById(R.id.customizePagerTabs)
                // The tab id is used as the tab's position, and getTabAt returns null for a
                // position out of range, so then nothing is selected.
                tabs.getTabAt(CUSTOMIZE_FACERIG_NEW.tabId)?.select()
            }
        }
    }

}
