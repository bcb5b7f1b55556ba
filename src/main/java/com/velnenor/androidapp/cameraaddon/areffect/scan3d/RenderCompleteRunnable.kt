/*
 * Hides the loading toast and runs each pending completion callback.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

internal class RenderCompleteRunnable(private val listener: Render3dObjectListener) : Runnable {
    override fun run() {
        listener.ui.mLoadingToast?.hide()
        for (callback in listener.ui.mLoadingCompleteListener) {
            callback()
        }
        // Cleared after the loop so each callback runs only once.
        listener.ui.mLoadingCompleteListener.clear()
    }
}
