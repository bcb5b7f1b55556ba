/*
 * Shows a terms dialog that can't be cancelled, so OK is the only way out. Pressing OK records
 * agreement with PrivacyManager and stores a confirmation flag through the preferences provider.
 * It then asks the hosting activity to show its next dialog.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.velnenor.androidapp.cameraaddon.areffect.ArEffectDialog
import com.velnenor.androidapp.cameraaddon.areffect.PreferencesProvider
import com.velnenor.androidapp.cameraaddon.areffect.R
import com.velnenor.androidapp.cameraaddon.areffect.Util
import com.velnenor.androidapp.cameraaddon.areffect.common.PrivacyManager
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.StickerMainActivity

/**
 * init terms dialog
 */
class TermsDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        // Inflated with a null parent. If activity is null, no view is inflated and the dialog has
        // no custom content.
        val view = activity?.layoutInflater?.inflate(R.layout.custom_init_terms_sticker_dialog, null, false)
        view?.let {
            view.isClickable = true
            // The cast requires the layout root to be a ViewGroup.
            ArEffectDialog.modifyURLSpan(view as ViewGroup)

            builder.setView(view)
        }

        // The click handler casts the activity to StickerMainActivity, so this fragment must be
        // hosted by that activity.
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            PrivacyManager.getInstance().agree(builder.context)
            // Writes 1 under "terms_confirmed_for_privacy" at the general content URI, after
            // PrivacyManager has recorded agreement.
            Util.setIntegerFromPreferencesProvider(
                    builder.context.contentResolver, PreferencesProvider.GENERAL_CONTENT_URI,
                    "terms_confirmed_for_privacy", 1)
            (activity as StickerMainActivity).showCtaDialog()
            dismiss()
        }

        val dialog = builder.create()

        dialog.setCanceledOnTouchOutside(false)
        // Together with the outside-touch setting, this blocks taps outside the dialog and the
        // back key.
        isCancelable = false

        return dialog
    }

    /**
     * Each read of instance builds a new fragment rather than returning a shared one.
     */
    companion object {

        // creates a new instance of this dialog
        val instance: TermsDialogFragment
            get() = TermsDialogFragment()
    }
}
