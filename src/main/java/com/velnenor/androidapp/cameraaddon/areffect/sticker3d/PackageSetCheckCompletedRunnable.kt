/*
 * Runnable that hands a checked package list of string and boolean pairs to the callback's
 * activity so it can refresh its customize panel.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d

import com.velnenor.androidapp.cameraaddon.areffect.common.Tuple

class PackageSetCheckCompletedRunnable(private val callback: StickerMainActivity.PackageSetCheckCallback,
                                       private val packageList: ArrayList<Tuple<String, Boolean>>): Runnable {

    override fun run() {
        callback.activity.updateCustomizePanel(packageList)
    }
}
