/*
 * Listens for package installs and, when a newly added package is one of the themes reported by
 * StandardApi, posts a notification for it. Tapping the notification opens AREffectApp with the
 * theme's package name as the target. The large icon is drawn from the theme's icon drawable and
 * shrunk on devices older than Lollipop. Each notification gets its own id, so several installs
 * show side by side.
 */
package com.velnenor.androidapp.cameraaddon.areffect.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.velnenor.androidapp.cameraaddon.areffect.AREffectApp;
import com.velnenor.androidapp.cameraaddon.areffect.R;
import com.velnenor.androidapp.cameraaddon.areffect.Util;
import com.velnenor.androidapp.cameraaddon.areffect.common.ResourceUtil;
import com.velnenor.areffect.StandardApi;
import com.velnenor.areffect.StandardApi.ThemeEntry;
import com.velnenor.areffect.StandardApiFactory;

import java.util.Calendar;

public class ThemeInstallReceiver extends BroadcastReceiver {

    /**
     * Static counter shared by every receiver instance in the process; it restarts at zero when
     * the process does.
     */
    private static int sIdSequence;

    @Override
    public void onReceive(Context context, Intent intent) {
        Util.debugLog(getClass().getSimpleName() + ": " + "onReceive");
        Util.debugLog(getClass().getSimpleName() + ": " + intent.getDataString());
        Util.debugLog(getClass().getSimpleName() + ": " + intent.getBooleanExtra(Intent.EXTRA_REPLACING, false));
        // Updates to an existing package carry EXTRA_REPLACING true, so only first installs
        // trigger a notification.
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            StandardApi standardApi = StandardApiFactory.create(context);
            int numOfThemes = standardApi.getNumberOfThemes();
            String packagePath = intent.getDataString();
            if (packagePath != null) {
                for (int i = 0; i < numOfThemes; i++) {
                    StandardApi.ThemeEntry entry = standardApi.getThemeEntry(i);
                    // The data string has the form "package:<name>"; every matching theme entry
                    // gets its own notification.
                    if (packagePath.equals("package:" + entry.mPackageName)) {
                        Util.debugLog(getClass().getSimpleName() + ": " + "theme " + entry.mLabel + " installed");
                        showNotification(context, entry);
                    }
                }
            }
        }
    }

    /**
     * The explicit class name routes the launch to AREffectApp; FLAG_ACTIVITY_NEW_TASK is needed
     * to start an activity from a receiver's non-activity context.
     */
    private Intent createIntent(Context context, ThemeEntry entry) {
        Intent intent = new Intent("com.velnenor.androidapp.cameraaddon.areffect.action.LAUNCH_THEME");
        intent.setClassName(context, AREffectApp.class.getName());
        intent.putExtra("com.velnenor.androidapp.cameraaddon.areffect.extra.TARGET_THEME", entry.mPackageName);
        intent.putExtra("com.velnenor.androidapp.cameraaddon.areffect.extra.FETCH_THEME", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private void showNotification(Context context, ThemeEntry entry) {
        Util.debugLog(getClass().getSimpleName() + ": " + "showNotification");
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.notification_icon);
        // setColor exists only from API 21, so older devices keep the default small-icon
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(ResourceUtil.getColor(context, R.color.notification_small_icon_bg_color));
        }
        builder.setLargeIcon(createLargeIcon(context, entry.mIcon));
        builder.setContentTitle(entry.mLabel);
        builder.setContentText(context.getString(R.string.text_notification_launch_message));
        // The id comes from the current time cast to int plus a running counter, so successive
        // installs post separate notifications instead of replacing one another, each with its own tap intent.
        int id = (int) Calendar.getInstance().getTimeInMillis() + sIdSequence++;
        PendingIntent contentIntent =
                PendingIntent.getActivity(context, id, createIntent(context, entry), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);

        Notification notification = builder.build();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }

    /**
     * Renders the drawable at its intrinsic size into an ARGB_8888 bitmap.
     */
    private static Bitmap createLargeIcon(Context context, Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Bitmap largeIcon = NotificationSender.resizeToLargeIcon(context, bitmap);
            // The resize may hand back the same bitmap; the original is recycled only when a new
            // one replaced it.
            if (largeIcon != bitmap) {
                bitmap.recycle();
                bitmap = largeIcon;
            }
        }
        return bitmap;
    }
}
