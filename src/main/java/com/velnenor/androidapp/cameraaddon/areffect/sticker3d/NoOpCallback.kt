/*
 * A function object with no effect, for places that need a () -> Unit callback but should do
 * nothing.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d

internal object NoOpCallback : () -> Unit {
    override fun invoke() {
        // do nothing
    }

}
