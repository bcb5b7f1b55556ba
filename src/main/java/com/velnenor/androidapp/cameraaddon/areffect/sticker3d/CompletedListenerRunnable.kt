/*
 * Runnable that fires the thread's completion listener when it runs.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d

class CompletedListenerRunnable(val thread: Load3dObjectThread): Runnable {
    override fun run() {
        thread.onCompletedListener.invoke()
    }
}
