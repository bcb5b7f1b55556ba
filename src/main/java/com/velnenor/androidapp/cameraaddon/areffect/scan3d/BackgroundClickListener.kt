/*
 * Receives background taps from KmyScan3d and moves the handling onto the UI thread, where
 * BackgroundClickRunnable closes the select-object view.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import com.drararel.kmy.KmyScan3d

internal class BackgroundClickListener constructor(internal val scanMainUi: com.velnenor.androidapp.cameraaddon.areffect.scan3d.ScanMainUi, internal val activity: android.app.Activity) : KmyScan3d.OnClickBackgroundListener {
    override fun onClick() {
        this.activity.runOnUiThread(BackgroundClickRunnable(this))
    }
}
