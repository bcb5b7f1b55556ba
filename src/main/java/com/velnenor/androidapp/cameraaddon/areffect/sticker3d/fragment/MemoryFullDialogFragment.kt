/*
 * Shows a titled alert reporting that memory is full. Its single OK button only dismisses the
 * dialog and starts nothing else.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.fragment

import android.app.Dialog
import android.content.Context
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.velnenor.androidapp.cameraaddon.areffect.R

class MemoryFullDialogFragment : DialogFragment() {

    companion object {

        fun getInstance(): MemoryFullDialogFragment {
            return MemoryFullDialogFragment()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder =
            android.app.AlertDialog.Builder(
                activity as Context
            )
        builder.setTitle(R.string.error_memory_full_title)
        builder.setMessage(R.string.error_memory_full_text)
        // Back and outside-touch cancelling keep their defaults, so the user can also close the
        // dialog without OK.
        builder.setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
        return builder.create()
    }
}
