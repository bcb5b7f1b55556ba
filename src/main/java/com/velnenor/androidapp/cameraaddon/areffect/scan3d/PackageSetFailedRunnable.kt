/*
 * Ends a failed package-set download on the UI thread: it re-enables touches and force-closes the
 * open dialog, then, unless the UI is paused, shows a download-failed error dialog in the UI's
 * dialog container.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import android.app.Activity
import android.view.WindowManager

import com.velnenor.androidapp.cameraaddon.areffect.ArEffectDialog
import com.velnenor.androidapp.cameraaddon.areffect.R

internal class PackageSetFailedRunnable(private val callback: ScanMainUi.PackageSetDownloadCallback,
                               private val activity: Activity) : Runnable {
    override fun run() {
        // Runs even while paused, so touches return regardless of pause state.
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        ArEffectDialog.getInstance().forceClose()
        if (!callback.scanMainUi.mIsPaused) {
            val titleText = activity.getString(R.string.error_dialog_title)
            val messageText = activity.getString(R.string.error_download_failed)
            ArEffectDialog.showNormal(callback.scanMainUi.mDialogContainer, titleText, messageText)
        }
    }
}
