/*
 * Receives taps on a 3D object from KmyScan3d and posts an ObjectClickRunnable with the head and
 * body ids to the UI thread.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import com.drararel.kmy.KmyScan3d

internal class Scan3dObjectClickListener constructor(internal val scanMainUi: com.velnenor.androidapp.cameraaddon.areffect.scan3d.ScanMainUi, internal val activity: android.app.Activity) : KmyScan3d.OnClickScan3dObjectListener {
    override fun onClick(headId: Int, bodyId: Int) {
        this.activity.runOnUiThread(ObjectClickRunnable(this, headId, bodyId))
    }
}
