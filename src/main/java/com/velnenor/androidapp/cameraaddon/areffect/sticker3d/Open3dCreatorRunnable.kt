/*
 * Runnable that shows the 3D creator dialog on the loading thread's activity under the tag
 * "Open3dCreator".
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d

import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.fragment.Open3dCreatorDialogFragment

class Open3dCreatorRunnable(val thread: Load3dObjectThread): Runnable{
    override fun run() {
        Open3dCreatorDialogFragment.getInstance().show(thread.activity.supportFragmentManager, "Open3dCreator")
    }
}
