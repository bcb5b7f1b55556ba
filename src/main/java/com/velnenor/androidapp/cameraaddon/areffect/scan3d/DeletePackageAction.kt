/*
 * Callback that switches to the UI thread and runs DeletePackageRunnable with itself, passing the
 * package name, expiry flag and head id it carries.
 */
package com.velnenor.androidapp.cameraaddon.areffect.scan3d

import android.app.Activity

internal class DeletePackageAction(val ui: ScanMainUi,
                                  val activity: Activity?,
                                  val packageName: String,
                                  val isExpired: Boolean,
                                  val headId: Int) : () -> Unit {
    override fun invoke() {
        activity!!.runOnUiThread(DeletePackageRunnable(this))
    }
}
