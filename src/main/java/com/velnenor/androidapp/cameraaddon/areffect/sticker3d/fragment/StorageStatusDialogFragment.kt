/*
 * Builds an alert with a fixed title and a message picked from the current external storage state
 * that Environment reports. Each recognized state maps to one message resource, and several
 * unavailable-like states share one. Any other state falls through, and the title resource is
 * reused as the message.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.fragment

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Environment

import androidx.fragment.app.DialogFragment

import com.velnenor.androidapp.cameraaddon.areffect.R

/**
 * This is a class that displays a alert dialog reporting errors with the storage.
 */
class StorageStatusDialogFragment : DialogFragment() {

    companion object {
        /**
         * Returns the static instance of StorageStatusDialogFragment
         *
         * @return the instance
         */
        @JvmStatic
        val instance = StorageStatusDialogFragment()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder =
            android.app.AlertDialog.Builder(
                activity as Context
            )

        // Because resId starts as the title resource, an unmatched state such as MEDIA_MOUNTED
        // shows the title text again as the message.
        var resId = R.string.error_memory_title

        builder.setTitle(resId)

        builder.setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }

        val state: String = Environment.getExternalStorageState()
        // Comparisons ignore case, and the first matching branch wins.
        when {
            state.equals(Environment.MEDIA_MOUNTED_READ_ONLY, ignoreCase = true) -> resId =
                R.string.error_memory_protected_text

            state.equals(Environment.MEDIA_REMOVED, ignoreCase = true) -> resId =
                R.string.error_memory_not_found_text

            // Any of these five states leads to the same unavailable message.
            state.equals(Environment.MEDIA_SHARED, ignoreCase = true)
                    || state.equals(Environment.MEDIA_BAD_REMOVAL, ignoreCase = true)
                    || state.equals(Environment.MEDIA_CHECKING, ignoreCase = true)
                    || state.equals(Environment.MEDIA_UNMOUNTABLE, ignoreCase = true)
                    || state.equals(Environment.MEDIA_UNMOUNTED, ignoreCase = true) ->
                resId = R.string.error_memory_unavailable_text

            // Compared as a plain literal, not as an Environment constant.
            state.equals("nofs", ignoreCase = true) -> resId = R.string.error_memory_not_formatted_text

        }
        // Runs after the when so that it uses whichever resource the branches chose.
        builder.setMessage(resId)

        return builder.create()
    }
}
