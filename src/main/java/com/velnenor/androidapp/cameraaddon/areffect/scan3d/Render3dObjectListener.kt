/*
 * Bridges KmyScan3d render start and completion callbacks onto the UI thread, showing the loading
 * toast and later running pending completion callbacks.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import android.app.Activity

import com.drararel.kmy.KmyScan3d

class Render3dObjectListener(val ui: ScanMainUi,
                             private val activity: Activity) : KmyScan3d.OnRender3dObjectListener {
    override fun onStart() {
        activity.runOnUiThread(RenderStartRunnable(this))
    }

    override fun onComplete() {
        activity.runOnUiThread(RenderCompleteRunnable(this))
    }

}
