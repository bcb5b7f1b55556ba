/*
 * Receives the download size as a callback and shows a confirmation for it on the UI thread
 * through DownloadSizeRunnable, carrying the package name, license and cancel callback.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import android.app.Activity

internal class DownloadResourcesAction(val ui: ScanMainUi,
                                      val activity: Activity,
                                      val packageLicense: String?,
                                      val packageName: String,
                                      val onCancel: () -> Unit) : (Int) -> Unit {
    override fun invoke(sizeBytes: Int) {
        activity.runOnUiThread(DownloadSizeRunnable(this, sizeBytes))
    }
}
