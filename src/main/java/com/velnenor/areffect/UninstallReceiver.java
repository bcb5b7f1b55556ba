/*
 * On broadcast, reads the package name extra stored under
 * AREffectCoreErrorDialog.REMOVE_PACKAGE_NAME and opens the system uninstall screen for that
 * package; if the extra is missing, the URI is built as "package:null".
 */
package com.velnenor.areffect;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class UninstallReceiver extends BroadcastReceiver {

    @SuppressLint({ "MissingPermission", "NewApi" })
    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = intent.getStringExtra(
                AREffectCoreErrorDialog.REMOVE_PACKAGE_NAME);
        Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE,
                Uri.parse("package:" + packageName));
        // Needed because a receiver's Context is not an Activity, and starting an activity from it
        // without a new task fails.
        uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(uninstallIntent);
    }

}
