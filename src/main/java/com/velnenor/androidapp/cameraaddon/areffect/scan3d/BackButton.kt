/*
 * Places and turns the button for the screen orientation: setOrientation rotates it by the angle
 * from Util, then pins it to the right edge in portrait or to the left edge otherwise, setting its
 * margins anew each time.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.widget.RelativeLayout

import com.velnenor.androidapp.cameraaddon.areffect.FilteredImageView
import com.velnenor.androidapp.cameraaddon.areffect.R
import com.velnenor.androidapp.cameraaddon.areffect.Util

/**
 * Closes the object select view. Docks to the side RemoveButton leaves free.
 */
class BackButton(context: Context, attrs: AttributeSet) : FilteredImageView(context, attrs) {

    fun setOrientation(orientation: Int) {
        rotation = Util.getAngle(orientation).toFloat()
        val params = layoutParams as RelativeLayout.LayoutParams
        val margin = resources.getDimensionPixelSize(R.dimen.scan_button_margin)

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The opposite rule is removed first, because a view aligned to both parent edges
            // would stretch across the parent.
            params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            // In portrait the right margin also adds the navigation bar size, so the button sits
            // that much further in from the right edge.
            params.setMargins(margin, margin, margin + resources.getDimensionPixelSize(R.dimen.navigation_bar_size), margin)
        } else {
            params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            params.setMargins(margin, margin, margin, margin)
        }
        // Assigning the params back makes the view lay itself out again.
        layoutParams = params
    }
}
