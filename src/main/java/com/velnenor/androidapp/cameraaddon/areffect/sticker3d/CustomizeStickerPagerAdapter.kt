/*
 * Declares the contract for a tabbed sticker customization pager. Subclasses list the tabs with
 * their icons, take one selected position per category (body, motion, background, decoration,
 * facerig, rotation), expose the selected id of each category and an edited flag, and scroll a tab
 * to its new items. They also receive per-key new-badge flags.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d

import android.view.View

import androidx.viewpager.widget.PagerAdapter

import com.velnenor.androidapp.cameraaddon.areffect.common.Tuple

import java.util.ArrayList

abstract class CustomizeStickerPagerAdapter : PagerAdapter() {

    interface CustomizeStickerPagerInfoIf {
        val tabId: Int
        val iconId: Int
    }

    abstract fun getTabs(): Array<CustomizeStickerPagerInfoIf>
    abstract override fun isViewFromObject(view: View, any: Any): Boolean
    abstract override fun getCount(): Int

    abstract fun updateEnableStatus()
    /**
     * Takes one position for each of the six categories, in the same order as the selected id
     * properties below.
     */
    abstract fun setSelectorPosition(
        bodySelectedPosition: Int,
        motionSelectedPosition: Int,
        backgroundSelectedPosition: Int,
        decorationSelectedPosition: Int,
        facerigSelectedPosition: Int,
        rotationSelectedPosition: Int
    )

    abstract fun scrollNewItem(tabPosition: Int)

    abstract val selectedBodyId: Int
    abstract val selectedMotionId: Int
    abstract val selectedBackgroundId: Int
    abstract val selectedDecorationId: Int
    abstract val selectedFacerigId: Int
    abstract val selectedRotationId: Int

    abstract val isEdited: Boolean

    abstract fun setShowNewBadge(tupleArrayList: ArrayList<Tuple<String, Boolean>>)

    companion object {
        // Marks a category with no selection; valid pager positions start at 0, so -1 cannot
        // collide with one.
        const val UNSELECTED = -1
    }
}
