/*
 * Builds and shows the download confirmation dialog: a size line in megabytes when known, a
 * network notice, and the package license when present. Accepting starts the package download
 * through the UI, cancelling calls the action's onCancel, and the other dialog events do nothing.
 * Nothing is shown if MainUi or the core context is missing.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import android.content.Context

import com.velnenor.androidapp.cameraaddon.areffect.ArEffectDialog
import com.velnenor.androidapp.cameraaddon.areffect.MainUi
import com.velnenor.androidapp.cameraaddon.areffect.R
import com.velnenor.androidapp.cameraaddon.areffect.Util

internal class DownloadSizeRunnable(private val action: DownloadResourcesAction,
                           private val sizeBytes: Int) : Runnable {
    override fun run() {
        val self: MainUi? = MainUi.getSelf()
        val context: Context? = Util.getCoreContext()
        if (self != null && context != null) {
            val sb = StringBuilder()
            // Decimal megabytes: 2,500,000 bytes gives 2.5, shown as "2.50"; a size of 0 or less
            // skips the line.
            val sizeMegaBytes = sizeBytes / 1000000f
            // the size line is only shown when a size is known
            if (sizeMegaBytes > 0) {
                sb.append(context.resources.getString(R.string.desc_sticker_confirm_download_size,
                        String.format("%,.2f", sizeMegaBytes)))
                sb.append("\n")
            }
            sb.append(context.resources.getString(R.string.desc_sticker_confirm_download_network))
            val license = action.packageLicense
            // An empty license string is treated the same as no license.
            if (license != null && license.isNotEmpty()) {
                sb.append("\n\n")
                sb.append(license)
                sb.append("\n")
            }
            ArEffectDialog.showNormal(self.dialogParent,
                    context.resources.getString(R.string.desc_sticker_confirm_download),
                    sb.toString(), object : ArEffectDialog.OnCloseDialogListener {
                override fun onClose() {}

                override fun onAccept() {
                    action.ui.startDownload(action.packageName)
                }

                override fun onReject() {}

                override fun onSkip() {}

                // Qualified so it calls the action's callback, not this listener's own onCancel.
                override fun onCancel() {
                    this@DownloadSizeRunnable.action.onCancel()
                }
            }, R.string.desc_sticker_confirm_download_proceed, android.R.string.cancel)
        }
    }
}
