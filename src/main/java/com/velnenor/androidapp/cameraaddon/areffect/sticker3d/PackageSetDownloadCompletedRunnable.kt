/*
 * Runnable that runs after a package set download. It always hides the activity's progress bar,
 * and it refreshes the customize panel with the package list only when the download reported an
 * update.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d

import com.velnenor.androidapp.cameraaddon.areffect.common.Tuple

class PackageSetDownloadCompletedRunnable(private val callback: StickerMainActivity.PackageSetDownloadCallback,
                                          private val isUpdated: Boolean,
                                          private val packageList: ArrayList<Tuple<String, Boolean>>): Runnable {

    override fun run() {
        callback.activity.mProgressBarController.hide()
        if (isUpdated) {
            callback.activity.updateCustomizePanel(packageList)
        }
    }
}
