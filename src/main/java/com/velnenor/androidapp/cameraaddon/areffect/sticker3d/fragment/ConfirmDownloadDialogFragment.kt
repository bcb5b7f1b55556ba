/*
 * Asks the user to confirm a package download, showing its size in megabytes, a network notice and
 * any license text. newInstance stores the byte size already divided by one million, and
 * onCreateDialog reads it back. Confirming calls startDownload on the host StickerMainActivity,
 * while cancel just closes the dialog.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.velnenor.androidapp.cameraaddon.areffect.R
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.StickerMainActivity

class ConfirmDownloadDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.desc_sticker_confirm_download)

        val str = StringBuilder()
        val args = this.arguments
        // Example: 12,345,678 bytes are stored as about 12.345678 and formatted as 12.35 using the
        // default locale's separators. A size of 0 or missing arguments leaves out the size line.
        val size = args?.getFloat(SIZE) ?: 0.0f
        if (size > 0) {
            str.append(getString(
                R.string.desc_sticker_confirm_download_size,
                String.format("%,.2f", size)
            ))
            str.append("\n")
        }
        str.append(getString(R.string.desc_sticker_confirm_download_network))
        val license = this.arguments?.getString(PACKAGE_LICENSE)
        // Null or empty license text adds nothing, and otherwise the text follows a blank line.
        if (!license.isNullOrEmpty()) {
            str.append("\n\n")
            str.append(license)
            str.append("\n")
        }

        builder.setMessage(str.toString())
            .setPositiveButton(R.string.desc_sticker_confirm_download_proceed) { _, _ ->
                (activity as StickerMainActivity?)?.startDownload()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
            }

        return builder.create()
    }

    companion object {
        private const val PACKAGE_LICENSE = "package_license"
        private const val SIZE = "size"

        fun newInstance(packageLicense: String?, size: Int): ConfirmDownloadDialogFragment {
            return ConfirmDownloadDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(PACKAGE_LICENSE, packageLicense)
                    putFloat(SIZE, size / 1_000_000.0f)
                }
            }
        }
    }
}
