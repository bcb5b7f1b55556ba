/*
 * Shows the standard error dialog in the dialog container of the listener's ScanMainUi, with the
 * generic error title and text taken from the listener's activity; it takes no arguments, so every
 * failure gets the same message.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import com.velnenor.androidapp.cameraaddon.areffect.ArEffectDialog
import com.velnenor.androidapp.cameraaddon.areffect.R

internal class ErrorDialogCallback constructor(internal val clickListener: com.velnenor.androidapp.cameraaddon.areffect.scan3d.AddObjectClickListener) : () -> Unit {
    override fun invoke() {
        val title = this.clickListener.activity.getString(R.string.error_dialog_title)
        val msg = this.clickListener.activity.getString(R.string.error_other_text)
        ArEffectDialog.showNormal(this.clickListener.scanMainUi.mDialogContainer, title, msg)
    }
}
