/*
 * Decides which runtime permissions a feature still lacks and builds the text that explains them.
 * The constructor picks the permission set from PermissionInfo: camera, storage and microphone, or
 * storage alone for 3D stickers. It then snapshots the permissions not yet granted into
 * mNeedRequestPermissions and loads per-permission "already requested" flags from
 * PreferencesProvider. allow() prunes that snapshot as grants arrive, and showRequestPermissions()
 * forwards the remainder to a PermissionActivity, whose reply comes back under
 * PERMISSIONS_REQUEST. getBodyText and getFullBodyText assemble dialog text from permission-group
 * labels and app strings.
 */
package com.velnenor.androidapp.cameraaddon.areffect.permission;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.PermissionChecker;

import com.velnenor.androidapp.cameraaddon.areffect.PreferencesProvider;
import com.velnenor.androidapp.cameraaddon.areffect.R;
import com.velnenor.androidapp.cameraaddon.areffect.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RequestPermissions {
    /**
     * Selects the permission set; any value other than PERMISSION_INFO_3D_STICKER gets the full
     * set of three.
     */
    public enum PermissionInfo {
        PERMISSION_INFO_AR_EFFECT,
        PERMISSION_INFO_3D_STICKER,
    }
    private static final String[] CHECK_PERMISSIONS = new String[] {
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.RECORD_AUDIO
    };
    private static final String[] CHECK_PERMISSIONS_FOR_3D_STICKER = new String[] {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * Request code that PermissionActivity passes to onRequestPermissionsResult for every batch it
     * reports.
     */
    public static final int PERMISSIONS_REQUEST = 0;
    /**
     * Slots in mRequested, matching the order of CHECK_PERMISSIONS.
     */
    private static final int CAMERA_INDEX = 0;
    private static final int STORAGE_INDEX = 1;
    private static final int MICROPHONE_INDEX = 2;
    /**
     * Snapshot taken at construction; it does not follow later grants unless allow() is called.
     */
    private final List<String> mNeedRequestPermissions = new ArrayList<>();
    /**
     * Always three entries, sized from the full set even when the storage-only set is in use, so
     * every index constant fits.
     */
    private final boolean[] mRequested = new boolean[CHECK_PERMISSIONS.length];
    private final String[] mCheckPermissions;
    /**
     * Becomes true on the first showRequestPermissions call, whether or not anything was launched.
     */
    private boolean mShowRequested = false;

    public RequestPermissions(Context context, PermissionInfo info) {
        if (info == PermissionInfo.PERMISSION_INFO_3D_STICKER) {
            mCheckPermissions = CHECK_PERMISSIONS_FOR_3D_STICKER;
        } else {
            mCheckPermissions = CHECK_PERMISSIONS;
        }
        getNeedRequestPermissions(context);
        loadRequested(context);
    }

    /**
     * Checks the current grant state live, unlike the no-argument overload, which reads the
     * snapshot. PermissionChecker can also report an app-op denial, so anything other than GRANTED
     * counts as still needed.
     */
    public boolean hasNeedRequestPermissions(Context context) {
        for (String permission : mCheckPermissions) {
            if (PermissionChecker.checkSelfPermission(context, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    public static boolean isGranted(Context context, String permission) {
        return (PermissionChecker.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Removes the first matching entry. The list holds no duplicates because it is filled once
     * from a fixed array of distinct entries.
     */
    public void allow(String permission) {
        if (mNeedRequestPermissions.contains(permission)) {
            mNeedRequestPermissions.remove(permission);
        }
    }

    public boolean hasNeedRequestPermissions() {
        return mNeedRequestPermissions.size() > 0;
    }

    @SuppressLint("NewApi")
    public void showRequestPermissions(Activity activity) {
        mShowRequested = true;

        // Nothing is launched when every permission in the snapshot is granted or the activity is
        // not a PermissionActivity.
        if (mNeedRequestPermissions.size() > 0 && (activity instanceof PermissionActivity)) {
            String[] permissions =
                    mNeedRequestPermissions.toArray(new String[mNeedRequestPermissions.size()]);
            ((PermissionActivity)activity).requestPermissions(permissions);
        }
    }

    public String getTitleText(Context context) {
        return context.getString(R.string.runtimepermission_strings_somc_dialog2_title_txt);
    }

    /**
     * Sections appear in a fixed order (camera, storage, microphone) and only for permissions in
     * the chosen set. For the 3D sticker set the text is the intro, the storage section and the
     * closing line.
     */
    public String getBodyText(Context context) {
        PackageManager pm = context.getPackageManager();
        String permissionText =
                context.getString(R.string.runtimepermission_strings_somc_dialog2_body1_txt)
                + "\n\n";

        if (Arrays.asList(mCheckPermissions).contains(android.Manifest.permission.CAMERA)) {
            permissionText += getCameraPermissionText(context, pm);
        }
        if (Arrays.asList(mCheckPermissions).contains(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionText += getStoragePermissionText(context, pm);
        }
        if (Arrays.asList(mCheckPermissions).contains(android.Manifest.permission.RECORD_AUDIO)) {
            permissionText += getMicrophonePermissionText(context, pm);
        }
        permissionText += context.getString(
                R.string.runtimepermission_strings_somc_dialog2_body2_txt);

        return permissionText;
    }

    /**
     * Persists a true flag under a per-permission key and mirrors it in mRequested; permissions
     * other than the three known ones are ignored.
     */
    public void setRequested(Context context, String permission) {
        boolean value = true;
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = PreferencesProvider.GENERAL_CONTENT_URI;

        if (android.Manifest.permission.CAMERA.equals(permission)) {
            Util.setBooleanFromPreferencesProvider(contentResolver, uri,
                                                   "camera_permission_requested",
                                                   value);
            mRequested[CAMERA_INDEX] = true;
        } else if (android.Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            Util.setBooleanFromPreferencesProvider(contentResolver, uri,
                                                   "storage_permission_requested",
                                                   value);
            mRequested[STORAGE_INDEX] = true;
        } else if (android.Manifest.permission.RECORD_AUDIO.equals(permission)) {
            Util.setBooleanFromPreferencesProvider(contentResolver, uri,
                                                   "microphone_permission_requested",
                                                   value);
            mRequested[MICROPHONE_INDEX] = true;
        }
    }

    public boolean isShowRequested() {
        return mShowRequested;
    }

    /**
     * Always lists all three sections, whichever set is in use, with the app name formatted into
     * the intro.
     */
    public static String getFullBodyText(Context context) {
        PackageManager pm = context.getPackageManager();

        return context.getString(R.string.runtimepermission_strings_somc_dialog1_body1_txt,
                                    context.getString(R.string.app_name)) + "\n\n"
                + getCameraPermissionText(context, pm)
                + getStoragePermissionText(context, pm)
                + getMicrophonePermissionText(context, pm);
    }

    @SuppressLint("NewApi")
    private void getNeedRequestPermissions(Context context) {
        // Keeps the set's order, so requests go out camera first, then storage, then microphone.
        for (String permission : mCheckPermissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                mNeedRequestPermissions.add(permission);
            }
        }
    }

    /**
     * Reads all three flags, whichever permission set is in use.
     */
    private void loadRequested(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = PreferencesProvider.GENERAL_CONTENT_URI;

        mRequested[CAMERA_INDEX] =
                Util.getBooleanFromPreferencesProvider(contentResolver, uri,
                                                       "camera_permission_requested");
        mRequested[STORAGE_INDEX] =
                Util.getBooleanFromPreferencesProvider(contentResolver, uri,
                                                       "storage_permission_requested");
        mRequested[MICROPHONE_INDEX] =
                Util.getBooleanFromPreferencesProvider(contentResolver, uri,
                                                       "microphone_permission_requested");
    }

    private static String getCameraPermissionText(Context context, PackageManager pm) {
        String cameraPermissionText = "";

        // Each section is the group's display label plus a colon, the app's description line and a
        // blank line. If the group cannot be found, the section stays empty and the error is
        // logged.
        try {
            PackageItemInfo cameraGroup =
                    pm.getPermissionGroupInfo(android.Manifest.permission_group.CAMERA, PackageManager.GET_META_DATA);
            cameraPermissionText = cameraGroup.loadLabel(pm) + ":\n"
                    + context.getString(R.string.areffect_runtimepermission_strings_camera_permission) + "\n\n";
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AR_effect", "Failed to get permission group name", e);
        }
        return cameraPermissionText;
    }

    private static String getMicrophonePermissionText(Context context, PackageManager pm) {
        String microphonePermissionText = "";

        // Same layout and fallback as the camera section.
        try {
            PackageItemInfo microphoneGroup =
                    pm.getPermissionGroupInfo(android.Manifest.permission_group.MICROPHONE, PackageManager.GET_META_DATA);
            microphonePermissionText = microphoneGroup.loadLabel(pm) + ":\n"
                    + context.getString(R.string.areffect_runtimepermission_strings_microphone_permission) + "\n\n";
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AR_effect", "Failed to get permission group name", e);
        }
        return microphonePermissionText;
    }

    private static String getStoragePermissionText(Context context, PackageManager pm) {
        String storagePermissionText = "";

        // Same layout and fallback as the camera section.
        try {
            PackageItemInfo storageGroup =
                    pm.getPermissionGroupInfo(android.Manifest.permission_group.STORAGE, PackageManager.GET_META_DATA);
            storagePermissionText = storageGroup.loadLabel(pm) + ":\n"
                    + context.getString(R.string.areffect_runtimepermission_strings_storage_permission) + "\n\n";
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AR_effect", "Failed to get permission group name", e);
        }

        return storagePermissionText;
    }
}
