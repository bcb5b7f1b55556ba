package com.velnenor.androidapp.cameraaddon.areffect.sticker3d

/**
 * Hands the checked package list to the activity's customize panel.
 */
class PackageSetCheckCompletedRunnable(private val callback: PackageSetCheckCallback,
                                       private val packageList: ArrayList<*>): Runnable {

    override fun run() {
        callback.activity.updateCustomizePanel(packageList)
    }
}
