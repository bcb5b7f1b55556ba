/*
 * Provides an image button that rotates with the device and moves between the left and right edges
 * of its RelativeLayout parent. setOrientation turns it by Util.getAngle and applies margins from
 * the scan_button_margin dimension.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.widget.RelativeLayout

import com.velnenor.androidapp.cameraaddon.areffect.FilteredImageView
import com.velnenor.androidapp.cameraaddon.areffect.R
import com.velnenor.androidapp.cameraaddon.areffect.Util

class RemoveButton(context: Context, attrs: AttributeSet) : FilteredImageView(context, attrs) {

    private val mContext: Context? = context

    fun setOrientation(orientation: Int) {

        rotation = Util.getAngle(orientation).toFloat();
        val params = layoutParams as RelativeLayout.LayoutParams;
        // The constructor takes a non-null Context, so this !! does not throw.
        val resources = mContext!!.resources;
        val margin = resources.getDimensionPixelSize(R.dimen.scan_button_margin);

        // Portrait docks the button to the left edge, and any other value docks it right.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.setMargins(margin, margin, margin, margin);
            layoutParams = params;
        } else {
            params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // Outside portrait the right margin also clears the navigation bar: e.g. a margin of
            // 16 and a bar of 48 px give 64 px on the right.
            params.setMargins(margin, margin, margin + resources.getDimensionPixelSize(R.dimen.navigation_bar_size), margin);
            layoutParams = params;
        }
    }
}
