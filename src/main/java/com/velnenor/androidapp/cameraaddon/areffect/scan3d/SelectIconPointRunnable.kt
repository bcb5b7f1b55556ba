/*
 * Moves the selected-object icon to the given coordinates on the UI's select view.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

internal class SelectIconPointRunnable(private val listener: DrawSelectImageListener,
                                      private val x: Int,
                                      private val y: Int) : Runnable {
    override fun run() {
        listener.ui.mSelectObjectView.setSelectedIconPoint(x, y)
    }
}
