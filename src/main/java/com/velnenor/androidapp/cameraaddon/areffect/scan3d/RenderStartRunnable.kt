/*
 * Shows the UI's loading toast, if one exists, when rendering starts.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

internal class RenderStartRunnable(private val listener: Render3dObjectListener) : Runnable {
    override fun run() {
        listener.ui.mLoadingToast?.show()
    }
}
