/*
 * Asks the user to confirm leaving an edit. The positive button finishes the host activity, which
 * discards the changes. The negative button only closes the dialog, so editing continues.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.fragment

import android.app.Dialog
import android.content.Context
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.velnenor.androidapp.cameraaddon.areffect.R

class EditDiscardDialogFragment : DialogFragment() {

    companion object {

        fun getInstance(): EditDiscardDialogFragment {
            return EditDiscardDialogFragment()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder =
            android.app.AlertDialog.Builder(
                activity as Context
            )
        builder.setMessage(R.string.desc_sticker_confirm_discard_change)
        builder.setPositiveButton(R.string.desc_sticker_confirm_discard) { _, _ ->
            activity?.finish()
        }
        // The handler is empty because AlertDialog dismisses itself after any button click.
        builder.setNegativeButton(R.string.desc_sticker_confirm_keep_editing) { _, _ -> }

        return builder.create()
    }
}
