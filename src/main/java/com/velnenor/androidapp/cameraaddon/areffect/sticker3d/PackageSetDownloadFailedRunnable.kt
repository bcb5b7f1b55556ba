/*
 * Runnable that runs when a package set download fails. It hides the activity's progress bar and
 * shows a long toast with the download error message.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d

import android.widget.Toast

import com.velnenor.androidapp.cameraaddon.areffect.R

class PackageSetDownloadFailedRunnable(private val callback: StickerMainActivity.PackageSetDownloadCallback): Runnable {

    override fun run() {
        callback.activity.mProgressBarController.hide()
        Toast.makeText(callback.activity.applicationContext, R.string.error_download_failed, Toast.LENGTH_LONG).show()
    }
}
