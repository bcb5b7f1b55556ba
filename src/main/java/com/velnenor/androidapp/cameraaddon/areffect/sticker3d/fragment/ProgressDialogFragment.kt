/*
 * Wraps a platform ProgressDialog that cannot be cancelled and hides both the numeric and the
 * percent progress labels. The message and style are optional and come from the fragment arguments
 * under MESSAGE and STYLE. getInstance attaches no arguments, so callers set these themselves.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.fragment

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle

import androidx.fragment.app.DialogFragment

class ProgressDialogFragment : DialogFragment() {

    companion object {
        const val MESSAGE = "MESSAGE"
        const val STYLE = "STYLE"

        fun getInstance(): ProgressDialogFragment {
            return ProgressDialogFragment()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = ProgressDialog(activity as Context)
        val message: String = arguments?.getString(MESSAGE) ?: ""
        // With no arguments this is -1, and the style stays at its default. A bundle that lacks
        // STYLE returns 0, which is passed to setProgressStyle.
        val style: Int = arguments?.getInt(STYLE) ?: -1

        if (message.isNotEmpty())
            dialog.setMessage(message)
        if (-1 != style)
            dialog.setProgressStyle(style)
        dialog.setProgressNumberFormat(null)
        dialog.setProgressPercentFormat(null)
        this.isCancelable = false
        return dialog
    }
}
