/*
 * Backs up the one UUID string kept in the "uuid_preferences" shared preferences and restores it
 * on a new install. On backup, the UUID is written as length-prefixed modified UTF-8 under a
 * single entity key. On restore, that entity is decoded and put back under the same preference
 * key. Each successful backup or restore is reported to GaManager. The full-backup and
 * file-restore hooks do nothing here.
 */
package com.velnenor.androidapp.cameraaddon.areffect.arclient;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FullBackupDataOutput;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import com.velnenor.androidapp.cameraaddon.areffect.ga.GaManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UTFDataFormatException;

public class UuidBackupAgent extends BackupAgent {
    /**
     * ServerApiConnector reads the UUID under PREF_UUID from the map its UUID provider returns.
     */
    public static final String UUID_PREFERENCES_NAME = "uuid_preferences";
    public static final String PREF_UUID = "PREF_UUID";

    /**
     * onRestore handles only entities with this key and skips all others.
     */
    private static final String PREFS_BACKUP_KEY = "prefs";

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
                         ParcelFileDescriptor newState) throws IOException {
        ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
        DataOutputStream outWriter = new DataOutputStream(bufStream);
        SharedPreferences preferences = getSharedPreferences(UUID_PREFERENCES_NAME, Context.MODE_PRIVATE);
        String uuid = preferences.getString(PREF_UUID, null);
        try {
            // With no stored UUID, no entity is written and no event is sent.
            if (uuid != null) {
                // writeUTF adds a two-byte length prefix, so a 36-character ASCII UUID gives a
                // 38-byte buffer.
                outWriter.writeUTF(uuid);
                byte[] buffer = bufStream.toByteArray();
                int len = buffer.length;
                // The header size must equal the byte count passed to writeEntityData just after
                // it.
                data.writeEntityHeader(PREFS_BACKUP_KEY, len);
                data.writeEntityData(buffer, len);
                sendEventGa("backup_uuid");
            }
        } finally {
             outWriter.close();
        }
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
            throws IOException {
        String uuid;
        // Each entity must be either fully read or skipped before the next header can be read.
        while (data.readNextHeader()) {
            String key = data.getKey();
            int dataSize = data.getDataSize();
            if (PREFS_BACKUP_KEY.equals(key)) {
                byte[] dataBuf = new byte[dataSize];
                data.readEntityData(dataBuf, 0, dataSize);
                ByteArrayInputStream baStream = new ByteArrayInputStream(dataBuf);
                DataInputStream in = new DataInputStream(baStream);
                try {
                    // Malformed bytes end the whole restore here, leaving the preferences
                    // untouched; a truncated buffer throws EOFException instead, which propagates.
                    uuid = in.readUTF();
                } catch (UTFDataFormatException utfDataFormatException) {
                    return;
                } finally {
                    in.close();
                }
                SharedPreferences preferences =
                        getSharedPreferences(UUID_PREFERENCES_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(PREF_UUID, uuid);
                // If several entities carry the key, the last one decoded wins.
                editor.apply();
                sendEventGa("restore_uuid");
            } else {
                data.skipEntityData();
            }
        }
    }

    @Override
    public void onFullBackup(FullBackupDataOutput data) throws IOException {
    }

    @Override
    public void onRestoreFile(ParcelFileDescriptor data, long size, File destination, int type,
                              long mode, long mtime) throws IOException {
    }

    @Override
    public void onRestoreFinished() {
    }

    /**
     * Every GaManager argument except the event action gets a fixed default value.
     */
    private void sendEventGa(final String event) {
        final String label = "Default";
        final long value = 0;
        final int numFace = 0;
        final long recog = 0;
        final String sharePackageName = "";
        final int camType = 0;
        final int orientation = 0;
        final String faceObjectName = "";
        final String smileScore = "";
        final String actionPaletteColor = "";
        final int numAddedMask = -1;
        final String objectName = "";
        final Context context = getApplicationContext();
        GaManager.sendEvent(context, context, "ui_action", event, label, value, numFace,
                recog, camType, sharePackageName, orientation, faceObjectName, smileScore,
                actionPaletteColor, objectName, numAddedMask, objectName);
    }
}
