/*
 * Builds a permission error dialog whose texts are looked up by resource name in newInstance and
 * stored in the fragment arguments, so onCreateDialog and buildPermissionDialog read only the
 * arguments. Only type 1 produces a dialog. The uninstall button, the cancel button and cancelling
 * the dialog each finish the host activity. The uninstall button chooses its action by platform
 * level: from Q it opens this app's details screen in system settings, on P it sends a broadcast
 * to UninstallReceiver, and below P it starts the system uninstall intent.
 */
package com.velnenor.areffect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Showing error dialog when permission is not granted
 *
 */
public class AREffectCoreErrorDialog extends DialogFragment {
    private Context context;
    /**
     * Extra key under which the P branch passes this app's package name to UninstallReceiver.
     */
    public static String REMOVE_PACKAGE_NAME = "removePackageName";

    /**
     * Create a new permission error dialog
     * @return the dialog fragment
     */
    public static AREffectCoreErrorDialog newInstance(int type, Context context) {
        // Strings are looked up by name in the calling app's package; a missing name gives
        // identifier 0, and getString then throws Resources.NotFoundException, so all four strings
        // must exist.
        String packageName = context.getPackageName();
        Resources r = context.getResources();
        int id = r.getIdentifier("error_permission_not_granted_dialog_title", "string", packageName);
        String dtitle = r.getString(id);
        id = r.getIdentifier("error_permission_not_granted_dialog2_text", "string", packageName);
        String dtext = r.getString(id);
        id = r.getIdentifier("error_permission_not_granted_dialog_cancel", "string", packageName);
        String dbtncancel = r.getString(id);
        id = r.getIdentifier("error_permission_not_granted_dialog_uninstall", "string", packageName);
        String dbtnuniinstall = r.getString(id);

        // Resolved texts go into the arguments rather than fields because the arguments are kept
        // when the system recreates the fragment.
        AREffectCoreErrorDialog fragment = new AREffectCoreErrorDialog();
        Bundle args = new Bundle();
        args.putInt("dtype", type);
        args.putString("dtitle", dtitle);
        args.putString("dtext", dtext);
        args.putString("dbtncancel", dbtncancel);
        args.putString("dbtnuniinstall", dbtnuniinstall);
        fragment.setArguments(args);
        // The context is held only in this field, not in the arguments; it is not restored after
        // recreation, so the SDK 28 branch uses the activity to address UninstallReceiver.
        fragment.context = context;
        return fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling by back press or outside touch ends the activity too, so it has the same
        // effect as the cancel button.
        this.getActivity().finish();
    }

    /**
     * Create a new dialog
     * @return dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Any type other than 1 leaves dialog null, and that null is returned as is.
        final int dialogType = getArguments().getInt("dtype");
        Dialog dialog = null;
        if (dialogType == 1) {
            dialog = buildPermissionDialog();
        }

        return dialog;
    }

    private Dialog buildPermissionDialog() {
        String dtitle = getArguments().getString("dtitle");
        String dtext = getArguments().getString("dtext");
        String dbtncancel = getArguments().getString("dbtncancel");
        String dbtuniinstall = getArguments().getString("dbtnuniinstall");

        return new AlertDialog.Builder(getActivity())
                .setTitle(dtitle).setMessage(dtext)
                .setPositiveButton(dbtuniinstall, new DialogInterface.OnClickListener() {
                    @Override
                    @SuppressLint("MissingPermission")
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Read at click time so that the activity currently hosting the fragment
                        // is the one used.
                        Activity activity = getActivity();
                        // From Q the button opens this app's details page in system settings
                        // instead of starting an uninstall directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            final Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.parse("package:" + activity.getPackageName());
                            intent.setData(uri);
                            activity.startActivity(intent);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // On P the request goes as an explicit broadcast to UninstallReceiver,
                            // with this app's package name in the extra.
                            Intent intentReceiver =
                                    new Intent(activity, UninstallReceiver.class);
                            intentReceiver.putExtra(REMOVE_PACKAGE_NAME, activity.getPackageName());
                            activity.sendBroadcast(intentReceiver);
                        } else {
                            // Below P the system uninstall screen is started for this app's own
                            // package.
                            final Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE,
                                    Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(intent);
                        }
                        // Runs after whichever branch was taken, so the activity closes once the
                        // screen is started or the broadcast is sent.
                        activity.finish();
                    }
                })
                .setNegativeButton(dbtncancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        getActivity().finish();
                    }
                })
                .create();
    }
}
