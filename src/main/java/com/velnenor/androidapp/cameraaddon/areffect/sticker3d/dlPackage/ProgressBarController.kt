/*
 * Drives one progress dialog fragment, obtained at construction and reused by every show. Each
 * method posts its work to the UI thread, so callers may be on any thread. update only acts while
 * the dialog is showing, and hide only while the fragment is added.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage

import android.app.Activity
import android.app.ProgressDialog
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.velnenor.androidapp.cameraaddon.areffect.R
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.fragment.ProgressDialogFragment

class ProgressBarController(private val mActivity: Activity) {
    private val mProgressDialogFragment: ProgressDialogFragment

    init {
        mProgressDialogFragment = ProgressDialogFragment.getInstance()
    }

    fun show(isDownload: Boolean) {
        mActivity.runOnUiThread {
            val args = Bundle()
            // Non-download work gets an indeterminate spinner with the save message, while
            // downloads get a horizontal bar that update can fill.
            if (!isDownload) {
                args.putInt(
                    "STYLE",
                    ProgressDialog.STYLE_SPINNER
                )
                args.putString(
                    "MESSAGE",
                    mActivity.getString(R.string.desc_sticker_save_progress)
                )
            } else {
                args.putInt("STYLE", ProgressDialog.STYLE_HORIZONTAL)
                args.putString("MESSAGE",
                    mActivity.getString(R.string.desc_download_progress))
            }

            mProgressDialogFragment.arguments = args

            // Only an AppCompatActivity has the support fragment manager needed here, so for any
            // other activity nothing is shown.
            if (mActivity is AppCompatActivity) {
                mProgressDialogFragment.show(
                    mActivity.supportFragmentManager,
                    "Progress"
                )
            }
        }
    }

    fun hide() {
        mActivity.runOnUiThread {
            if (!mActivity.isFinishing) {
                if (mProgressDialogFragment.isAdded) {
                    mProgressDialogFragment.dismiss()
                }
            }
        }
    }

    fun update(progress: Int) {
        mActivity.runOnUiThread {
            // The cast assumes the fragment's dialog is a ProgressDialog, and a null dialog skips
            // the update.
            val dialog = mProgressDialogFragment.dialog as ProgressDialog?
            if (dialog != null && dialog.isShowing) {
                dialog.progress = progress
            }
        }
    }
}
