/*
 * Shows a consent dialog that cannot be cancelled. It presents the permission description text,
 * sometimes followed by network text, and lets the user either continue or quit. Continuing writes
 * a true flag through the preferences content provider before dismissing, and quitting finishes
 * the host activity. onCreateDialog builds the dialog and onResume later sizes its window, once
 * the window exists.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.fragment

import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.velnenor.androidapp.cameraaddon.areffect.R
import com.velnenor.androidapp.cameraaddon.areffect.PreferencesProvider
import com.velnenor.androidapp.cameraaddon.areffect.Util
import com.velnenor.androidapp.cameraaddon.areffect.cta.CTAChecker
import com.velnenor.androidapp.cameraaddon.areffect.permission.RequestPermissions

class CtaDialogFragment : DialogFragment() {

    companion object {

        fun getInstance(): CtaDialogFragment {
            return CtaDialogFragment()
        }
    }

    /**
     * The title lookup goes through the nullable context, so the title is null when no context is
     * attached.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx: Context? = context
        val builder =
            android.app.AlertDialog.Builder(activity as Context)
        builder.setTitle(
            ctx?.getString(
                R.string.runtimepermission_strings_somc_dialog1_title_txt,
                ctx.getString(R.string.app_name)
            )
        )
        val message = RequestPermissions.getFullBodyText(ctx)
        // The network text is appended directly after the body text, with no separator. This
        // happens only when CTAChecker.shouldShowText returns true.
        val desc = if (CTAChecker.shouldShowText(ctx)) message + CTAChecker.networkText(ctx) else message
        builder.setMessage(desc)
        // Stores true under the key accepted_permission_description_dialog at the general
        // preferences URI, using the builder's context for the content resolver, and then
        // dismisses.
        builder.setPositiveButton(R.string.cta_dialog_continue_txt) { _, _ ->
            Util.setBooleanFromPreferencesProvider(
                builder.context.contentResolver,
                PreferencesProvider.GENERAL_CONTENT_URI,
                "accepted_permission_description_dialog",
                true
            )
            dismiss()
        }
        // Finishes the host activity first and then dismisses the dialog. If activity is null,
        // only the dismiss runs.
        builder.setNegativeButton(R.string.cta_dialog_quit_txt) { _, _ ->
            activity?.finish()
            dismiss()
        }
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        // Together with the outside-touch setting above, this leaves the two buttons as the only
        // way to close the dialog.
        isCancelable = false
        return dialog
    }

    override fun onResume() {
        super.onResume()

        val resources: Resources = resources

        val minHorizontalPadding = 2 * resources.getDimensionPixelSize(R.dimen.large_dialog_side_padding_portrait)
        val minVerticalPadding = 2 * resources.getDimensionPixelSize(R.dimen.large_dialog_top_bottom_padding_portrait)
        // Example: a 1080 px wide screen with 32 px side padding gives 1080 - 64 = 1016. With a
        // 1200 px dialog width, 1016 lies in 1..1200 and is used. A zero or negative result falls
        // back to the full dialog width.
        val hDeviceSize = resources.displayMetrics.widthPixels - minHorizontalPadding
        val vDeviceSize = resources.displayMetrics.heightPixels - minVerticalPadding
        val hDialogSize = resources.getDimensionPixelSize(R.dimen.large_dialog_width_portrait)
        val vDialogSize = resources.getDimensionPixelSize(R.dimen.cta_dialog_height_portrait)

        // Shrink the dialog to the screen size minus padding when the screen is smaller
        dialog?.window?.setLayout(
            if (hDeviceSize in 1..hDialogSize) hDeviceSize else hDialogSize,
            if (vDeviceSize in 1..vDialogSize) vDeviceSize else vDialogSize
        )
    }
}
