/*
 * Finishes a package-set download on the UI thread: it re-enables touches on the window,
 * force-closes the open dialog, and refreshes the style selector with the package list only when
 * something was updated and the UI is not paused.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import android.app.Activity
import android.view.WindowManager

import com.velnenor.androidapp.cameraaddon.areffect.ArEffectDialog
import com.velnenor.androidapp.cameraaddon.areffect.common.Tuple

import java.util.ArrayList

internal class PackageSetCompletedRunnable(private val callback: ScanMainUi.PackageSetDownloadCallback,
                                          private val activity: Activity,
                                          private val isUpdated: Boolean,
                                          private val packageList: ArrayList<Tuple<String, Boolean>>) : Runnable {
    override fun run() {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        ArEffectDialog.getInstance().forceClose()
        // When paused, only the selector refresh is skipped; touches and the dialog are already
        // restored above.
        if (isUpdated && !callback.scanMainUi.mIsPaused) {
            callback.scanMainUi.updateStyleSelector(packageList)
        }
    }
}
