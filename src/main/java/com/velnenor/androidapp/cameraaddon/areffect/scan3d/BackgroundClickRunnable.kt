/*
 * Runs on the UI thread after a background tap and closes the select-object view held by the
 * listener's ScanMainUi.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

internal class BackgroundClickRunnable constructor(internal val listener: com.velnenor.androidapp.cameraaddon.areffect.scan3d.BackgroundClickListener) : Runnable {
    override fun run() {
        this.listener.scanMainUi.mSelectObjectView.close()
    }
}
