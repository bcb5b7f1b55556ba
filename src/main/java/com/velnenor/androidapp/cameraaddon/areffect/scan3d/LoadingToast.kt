/*
 * Provides a loading indicator inside a RelativeLayout that rotates and moves with the device
 * orientation. setCustomOrientation finds its ProgressBar and TextView children, rotates the whole
 * view by Util.getAngle and swaps layout rules. Portrait pins the indicator to the right edge,
 * vertically centred; any other orientation pins it bottom-centre. show and hide change visibility
 * only.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.velnenor.androidapp.cameraaddon.areffect.R
import com.velnenor.androidapp.cameraaddon.areffect.Util

class LoadingToast : LinearLayout {

    constructor(context: Context?, attrs: AttributeSet?): super(context, attrs){
    }

    /**
     * Set rotation and position according to the orientation.
     */
    public fun setCustomOrientation(orientation: Int) {

        var progressBar: ProgressBar? = null;
        var textView: TextView? = null;
        // Scans every child; if there are several ProgressBars or TextViews, the last of each
        // wins.
        for (i: Int in 0..childCount - 1) {
            if (getChildAt(i) is ProgressBar) {
                progressBar = getChildAt(i) as ProgressBar?;
            } else if (getChildAt(i) is TextView) {
                textView = getChildAt(i) as TextView?;
            }
        }
        // Without both children the method stops here, so the rotation and position stay as they
        // were.
        if (progressBar == null || textView == null) return;
        rotation = Util.getAngle(orientation).toFloat()
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The cast throws ClassCastException unless the parent supplied RelativeLayout params.
            val params = layoutParams as RelativeLayout.LayoutParams
            params.bottomMargin = 0
            // For example, a button size of 80, a margin of 16 and a toast height of 40 px give a
            // right margin of 56 px.
            params.rightMargin = resources.getDimensionPixelSize(R.dimen.capture_button_size) + resources.getDimensionPixelSize(R.dimen.loading_toast_bottom_marign) - resources.getDimensionPixelSize(R.dimen.loading_toast_height)
            // Rules from the other orientation are removed first; otherwise both anchorings would
            // apply at once.
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            params.removeRule(RelativeLayout.CENTER_HORIZONTAL)
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            params.addRule(RelativeLayout.CENTER_VERTICAL)
            layoutParams = params
        } else {
            val params = layoutParams as RelativeLayout.LayoutParams
            params.bottomMargin = resources.getDimensionPixelSize(R.dimen.loading_toast_bottom_marign)
            params.rightMargin = 0
            params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            params.removeRule(RelativeLayout.CENTER_VERTICAL)
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            params.addRule(RelativeLayout.CENTER_HORIZONTAL)
            layoutParams = params
        }
    }

    fun show() {
        visibility = View.VISIBLE
    }

    fun hide() {
        // INVISIBLE keeps the view's space in the layout, so the parent does not reflow.
        visibility = View.INVISIBLE
    }

}
