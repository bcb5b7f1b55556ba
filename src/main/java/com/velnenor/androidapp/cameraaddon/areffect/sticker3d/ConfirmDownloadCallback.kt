/*
 * Callback that takes a size and, on the activity's UI thread, shows a download confirmation
 * dialog for the package license and that size.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d

import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.fragment.ConfirmDownloadDialogFragment

class ConfirmDownloadCallback(private val activity: StickerMainActivity, private val packageLicense: String?): (Int) -> Unit {

    override fun invoke(size: Int) {
        // Posting to the UI thread lets this callback be invoked from any thread.
        activity.runOnUiThread {
            val fragment = ConfirmDownloadDialogFragment.newInstance(packageLicense, size)
            if (!fragment.isAdded) {
                fragment.show(activity.supportFragmentManager, "ConfirmDownload")
            }
        }
    }
}
