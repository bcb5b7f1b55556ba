/*
 * Puts a head's previous motion back in the style selector, run as a no-argument callback through
 * the owner's UI.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

internal class MotionRestoreAction(private val owner: MotionSelectAction,
                                  private val headId: Int,
                                  private val oldMotionId: Int) : () -> Unit {
    override fun invoke() {
        owner.ui.mStyleSelector.selectMotionAndMove(headId, oldMotionId)
    }
}
