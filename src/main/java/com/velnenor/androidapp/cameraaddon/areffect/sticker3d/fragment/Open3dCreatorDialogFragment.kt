/*
 * Shows a prompt that cannot be cancelled and asks the user to select a 3D model. Its only button
 * passes the host activity to ScanUtil.start3dCreatorForPick. If that call invokes the supplied
 * lambda, a long error toast appears and the activity finishes, so the error path leaves the
 * screen entirely.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.fragment

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.velnenor.androidapp.cameraaddon.areffect.R
import com.velnenor.androidapp.cameraaddon.areffect.scan3d.ScanUtil

class Open3dCreatorDialogFragment : DialogFragment() {

    companion object {

        fun getInstance(): Open3dCreatorDialogFragment {
            return Open3dCreatorDialogFragment()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Set before the dialog is built so that a back press cannot skip the OK path.
        this.setCancelable(false)
        val builder =
            android.app.AlertDialog.Builder(
                activity as Context
            )
        builder.setTitle(R.string.title_select_3d_model)
        builder.setMessage(R.string.text_select_3d_model)
        builder.setPositiveButton(android.R.string.ok) { dialog, _ ->
            start3dCreator()
            dialog.dismiss()
        }
        return builder.create()
    }

    private fun start3dCreator() {
        // Does nothing when the fragment is no longer attached to an activity.
        activity?.let { localActivity ->
            ScanUtil.start3dCreatorForPick(localActivity, {
                Toast.makeText(
                    localActivity,
                    R.string.error_other_text,
                    Toast.LENGTH_LONG
                ).show()
                localActivity.finish()
            })
        }
    }
}
