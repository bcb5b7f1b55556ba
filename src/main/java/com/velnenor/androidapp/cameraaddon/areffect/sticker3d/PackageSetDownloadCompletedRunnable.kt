package com.velnenor.androidapp.cameraaddon.areffect.sticker3d

class PackageSetDownloadCompletedRunnable(private val callback: PackageSetDownloadCallback,
                                          private val isUpdated: Boolean,
                                          private val packageList: ArrayList<*>): Runnable {

    override fun run() {
        callback.activity.mProgressBarController.hide()
        // Progress bar hides either way; the panel is rebuilt only when isUpdated is true.
        if (isUpdated) {
            callback.activity.updateCustomizePanel(packageList)
        }
    }
}
