/*
 * Receives face taps with a head id from KmyScan3d and posts a FaceClickRunnable carrying that id
 * to the UI thread.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import com.drararel.kmy.KmyScan3d

internal class FaceClickListener constructor(internal val scanMainUi: com.velnenor.androidapp.cameraaddon.areffect.scan3d.ScanMainUi, internal val activity: android.app.Activity) : KmyScan3d.OnClickFaceListener {
    override fun onClick(headId: Int) {
        this.activity.runOnUiThread(FaceClickRunnable(this, headId))
    }
}
