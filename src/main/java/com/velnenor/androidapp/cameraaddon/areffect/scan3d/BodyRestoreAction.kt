/*
 * Puts a head's previous body back in the style selector, run as a no-argument callback through
 * the owner's UI.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

internal class BodyRestoreAction(private val owner: BodyDownloadListener,
                                private val headId: Int,
                                private val oldBodyId: Int) : () -> Unit {
    override fun invoke() {
        owner.scanMainUi.mStyleSelector.selectBodyAndMove(headId, oldBodyId)
    }
}
