/*
 * Shows a permission explanation dialog. newInstance takes the title and body and carries them in
 * the fragment arguments. Continue opens the system application details settings screen for this
 * app's package, where permissions can be changed. Cancel only dismisses the dialog.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.fragment

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.velnenor.androidapp.cameraaddon.areffect.R

class PermissionDialogFragmentFor3dSticker : DialogFragment() {

    companion object {
        private const val BODY = "body"
        private const val TITLE = "title"

        fun newInstance(title: String, body: String): PermissionDialogFragmentFor3dSticker {
            val permissionFragmentFor3dSticker = PermissionDialogFragmentFor3dSticker()

            val args = Bundle()
            args.putString(TITLE, title)
            args.putString(BODY, body)
            permissionFragmentFor3dSticker.arguments = args

            return permissionFragmentFor3dSticker
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Keeping the instance retained holds the fragment across configuration changes instead of
        // recreating it.
        this.retainInstance = true
        // A missing argument bundle or key yields an empty string, so the dialog still builds with
        // a blank title or body.
        val title: String = arguments?.getString(TITLE) ?: ""
        val body: String = arguments?.getString(BODY) ?: ""

        return android.app.AlertDialog.Builder(activity as Context)
            .setTitle(title)
            .setMessage(body)
            .setPositiveButton(R.string.runtimepermission_strings_somc_dialog2_continue_btn_txt) { dialog, _ ->
                val intent = Intent()
                intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                // The package: scheme followed by the activity's package name tells the settings
                // action which app's details page to open.
                intent.data = Uri.parse("package:" + activity?.packageName)
                activity?.startActivity(intent)
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .create()

    }
}
