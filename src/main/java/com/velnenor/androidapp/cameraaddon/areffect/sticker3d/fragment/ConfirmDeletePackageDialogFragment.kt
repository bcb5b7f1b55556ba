/*
 * Asks the user to confirm deleting a package, with a different message when the package is
 * expired. newInstance puts the expired flag in the fragment arguments, and confirming hands it
 * back to the host StickerMainActivity. Every dismissal then calls cancelDeletePackage, including
 * the one after confirming.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.velnenor.androidapp.cameraaddon.areffect.R
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.StickerMainActivity

class ConfirmDeletePackageDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        val bundle = arguments
        // Missing arguments default to a normal package, not an expired one.
        val deleteExpired = bundle?.getBoolean(IS_EXPIRED_PACKAGE) ?: false

        builder.setMessage(
            if (deleteExpired) R.string.desc_sticker_confirm_delete_expired_package
            else R.string.desc_sticker_confirm_delete_package)
            .setPositiveButton(R.string.desc_sticker_confirm_delete_package_proceed) { _, _ ->
                (activity as StickerMainActivity?)?.deletePackageResource(deleteExpired)
                dismiss()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                // We do nothing here since onDismiss is called anyway.
            }

        return builder.create()
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        (activity as StickerMainActivity?)?.cancelDeletePackage()
    }

    companion object {
        private const val IS_EXPIRED_PACKAGE = "is_expired_package"

        fun newInstance(isExpiredPackage: Boolean): ConfirmDeletePackageDialogFragment {
            return ConfirmDeletePackageDialogFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(IS_EXPIRED_PACKAGE, isExpiredPackage)
                }
            }
        }
    }
}
