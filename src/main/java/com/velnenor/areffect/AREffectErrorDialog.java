/*
 * Shows one of three error dialogs chosen by the type code stored in the arguments: types 1 and 3
 * are update dialogs that share buildUpdateDialog and differ only in title and message, and type 2
 * has a single button. Any other code yields no dialog. When a dialog is built, a full-screen
 * black view is added over the activity content behind it. Every button and cancelling the dialog
 * finish the host activity. The update button first opens the store listing, and it is shown only
 * when an app can handle that request.
 */
package com.velnenor.areffect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 
 * Class for show error dialog.
 *
 */
public class AREffectErrorDialog extends DialogFragment {

	/**
	 * Create a new error dialog
	 * @param type dialog type
	 * @return the dialog fragment
	 */
	public static AREffectErrorDialog newInstance(int type) {
		// Only the type is stored; the texts are looked up from the activity's resources when the
		// dialog is built.
		AREffectErrorDialog dialog = new AREffectErrorDialog();
		Bundle args = new Bundle();
		args.putInt("dtype", type);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling ends the activity, so it has the same effect as the dialog buttons.
		getActivity().finish();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int dialogType = getArguments().getInt("dtype");
		Dialog dialog = null;
		// Mapping: 1 gives the latest-version dialog, 2 the false-application dialog and 3 the
		// wrong-version dialog; any other value leaves dialog null.
		if (dialogType == 1) {
			dialog = buildLatestVersionDialog();
		} else if (dialogType == 2) {
			dialog = buildFalseApplicationDialog();
		} else if (dialogType == 3) {
			dialog = buildWrongVersionDialog();
		}

		// The cover is skipped when no dialog was built, and each call that builds a dialog adds
		// another cover view, because addContentView appends to the existing content.
		if(dialog!=null){
			// Cover the activity content with a black view behind the dialog
			Activity activity = getActivity();
			LinearLayout ll = new LinearLayout(activity);
			LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			ll.setLayoutParams(llParams);
			View coverView = new View(activity);
			// The params are created with WRAP_CONTENT and then set to MATCH_PARENT in both
			// dimensions, so the black view fills the whole layout.
			LinearLayout.LayoutParams lineParam = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lineParam.width = LinearLayout.LayoutParams.MATCH_PARENT;
			lineParam.height = LinearLayout.LayoutParams.MATCH_PARENT;
			coverView.setLayoutParams(lineParam);
			ll.addView(coverView);
			coverView.setBackgroundColor(Color.BLACK);
			// Added on top of the existing content view, so the activity's own UI is hidden behind
			// the dialog.
			activity.addContentView(ll,  new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}

		return dialog;
	}

	private Dialog buildLatestVersionDialog() {
		String packageName = getActivity().getPackageName();
		Resources r = getActivity().getResources();
		// Identifiers, not strings, are passed on, and AlertDialog.Builder resolves them itself.
		int title = r.getIdentifier("error_latest_version_dialog_title", "string", packageName);
		int message = r.getIdentifier("error_latest_version_dialog_text", "string", packageName);
		int cancel = r.getIdentifier("get_latest_version_dialog_cancel", "string", packageName);
		int update = r.getIdentifier("get_latest_version_dialog_update", "string", packageName);
		return buildUpdateDialog(title, message, cancel, update);
	}

	private Dialog buildWrongVersionDialog() {
		String packageName = getActivity().getPackageName();
		Resources r = getActivity().getResources();
		int title = r.getIdentifier("error_wrong_version_dialog_title", "string", packageName);
		int message = r.getIdentifier("error_wrong_version_dialog_text", "string", packageName);
		// Uses the same cancel and update button texts as the latest-version dialog.
		int cancel = r.getIdentifier("get_latest_version_dialog_cancel", "string", packageName);
		int update = r.getIdentifier("get_latest_version_dialog_update", "string", packageName);
		return buildUpdateDialog(title, message, cancel, update);
	}

	private Dialog buildFalseApplicationDialog() {
		String packageName = getActivity().getPackageName();
		Resources r = getActivity().getResources();
		int title = r.getIdentifier("error_false_application_dialog_title", "string", packageName);
		int message = r.getIdentifier("error_false_application_dialog_text", "string", packageName);
		// With a single button, the only choices are this button or cancelling, and both end the
		// activity.
		int ok = r.getIdentifier("error_false_application_dialog_ok", "string", packageName);

		return new AlertDialog.Builder(getActivity())
				.setTitle(title).setMessage(message)
				.setPositiveButton(ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						getActivity().finish();
					}
				})
				.create();
	}

	private Dialog buildUpdateDialog(final int title, final int message, final int cancel, final int update) {
		// A market URI opened through ACTION_VIEW shows the store listing for the fixed package
		// id.
		final Intent updateIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=com.velnenor.androidapp.cameraaddon.areffect"));
		// Restricting the intent to this package means it resolves only if that store app is
		// installed.
		updateIntent.setPackage("com.android.vending");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(title).setMessage(message)
				.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						getActivity().finish();
					}
				});

		// Offer the update button only when the store can handle the intent
		PackageManager manager = getActivity().getPackageManager();
		// If the package manager is missing or nothing resolves the intent, no update button is
		// added, and the dialog offers only cancel.
		if (manager != null) {
			if (updateIntent.resolveActivity(manager) != null) {
				builder.setPositiveButton(update, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						// The store is started first and the activity is then finished, so the
						// activity is gone when the user comes back.
						getActivity().startActivity(updateIntent);
						getActivity().finish();
					}
				});
			}
		}

		return builder.create();
	}
}
