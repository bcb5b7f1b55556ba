/*
 * Handles the tap and dismiss PendingIntents that NotificationSender attaches to each
 * notification. A tap on a sticker message opens StickerMainActivity with the download package id
 * and the parallel update lists, while a tap on any other message opens a market details URI for
 * the package id. A dismissal is only logged. The service cannot be bound and never asks to be
 * restarted.
 */
package com.velnenor.androidapp.cameraaddon.areffect.notification;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.velnenor.androidapp.cameraaddon.areffect.Util;
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.StickerMainActivity;

import java.io.Serializable;

public class NotificationService extends Service {

    public static final String ACTION = "action";
    public static final String MESSAGE_TYPE = "message_type";
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String PACKAGE_ID = "package_id";
    public static final String DL_PACKAGE_ID = "dl_package_id";
    public static final String UPDATE_PACKAGE_NAMES = "update_package_names";
    public static final String UPDATE_PACKAGE_FLAGS = "update_package_flags";

    public static final int ACTION_TAP = 0;
    public static final int ACTION_DISMISS = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null if the system restarts the service; START_NOT_STICKY means it is
        // not redelivered.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        // -1 is returned when the action extra is absent and matches neither action, so nothing is
        // started.
        int action = intent.getIntExtra(ACTION, -1);
        String msgType = intent.getStringExtra(MESSAGE_TYPE);
        String pckgId = intent.getStringExtra(PACKAGE_ID);
        intent.getStringExtra(NOTIFICATION_ID);
        String dlPckgId = intent.getStringExtra(DL_PACKAGE_ID);
        Serializable updatePackageNames = intent.getSerializableExtra(UPDATE_PACKAGE_NAMES);
        Serializable updatePackageFlags = intent.getSerializableExtra(UPDATE_PACKAGE_FLAGS);

        if (action == ACTION_TAP) {
            if (NotificationSender.TYPE_STICKER.equals(msgType)) {
                Intent startIntent = new Intent(this, StickerMainActivity.class);
                startIntent.putExtra(DL_PACKAGE_ID, dlPckgId);
                startIntent.putExtra(UPDATE_PACKAGE_NAMES, updatePackageNames);
                startIntent.putExtra(UPDATE_PACKAGE_FLAGS, updatePackageFlags);
                // NEW_TASK is needed because the activity is started from a Service context rather
                // than from an activity.
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startIntent);
            } else {
                Util.debugLog("Notification is tapped");

                // For non-sticker messages, NotificationSender has already checked that pckgId is
                // not empty before posting.
                String url = "market://details?id=" + pckgId;
                Intent startIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startIntent);
            }
        } else if (action == ACTION_DISMISS) {
            Util.debugLog("Notification is dismissed");
        }
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
