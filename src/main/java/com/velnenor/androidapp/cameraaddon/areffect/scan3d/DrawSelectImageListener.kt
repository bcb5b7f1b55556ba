/*
 * Receives draw coordinates from KmyScan3d and forwards them to the UI thread, where
 * SelectIconPointRunnable places the selected-object icon.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import android.app.Activity

import com.drararel.kmy.KmyScan3d

internal class DrawSelectImageListener(val ui: ScanMainUi,
                                      private val activity: Activity) : KmyScan3d.OnDrawSelectImageListener {
    override fun onDraw(x: Int, y: Int) {
        activity.runOnUiThread(SelectIconPointRunnable(this, x, y))
    }
}
