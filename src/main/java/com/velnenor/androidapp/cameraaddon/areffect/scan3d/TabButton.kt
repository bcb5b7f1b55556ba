/*
 * Image button that records its own tab selection and swaps between the selected and normal tab
 * backgrounds.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton
import com.velnenor.androidapp.cameraaddon.areffect.R

class TabButton(context: Context?, attrs: AttributeSet?) : ImageButton(context, attrs) {

    /**
     * This flag is separate from View.isSelected. It changes only through selectTab and
     * unselectTab, together with the background.
     */
    private var isSelectedFlag: Boolean = false

    fun selectTab() {
        isSelectedFlag = true
        setBackgroundResource(R.drawable.style_selector_tab_selected_background)
    }

    fun unselectTab() {
        isSelectedFlag = false
        setBackgroundResource(R.drawable.style_selector_tab_background)
    }

    fun isSelectedTab(): Boolean {
        return isSelectedFlag
    }

}
