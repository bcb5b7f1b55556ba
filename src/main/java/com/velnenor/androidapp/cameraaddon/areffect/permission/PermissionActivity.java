/*
 * Base activity that runs runtime permission requests by launching RequestPermissionActivity for a
 * result and turning its reply into a call to the three-argument onRequestPermissionsResult with
 * request code RequestPermissions.PERMISSIONS_REQUEST. Only one batch is in flight at a time.
 * mRequestedPermissions holds that batch and survives recreation through the saved state. A
 * request made meanwhile is parked in mNextRequestPermissions and started once the current batch
 * comes back fully granted. A denial drops both the current and the queued batch before reporting,
 * and below API 23 requests are ignored.
 */
package com.velnenor.androidapp.cameraaddon.areffect.permission;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.velnenor.androidapp.cameraaddon.areffect.common.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class PermissionActivity extends BaseActivity {
    /**
     * Tags the helper activity's result so onActivityResult can tell it apart from results that go
     * to the superclass.
     */
    private static final int REQUEST_PERMISSION_CODE = 0x08000;
    private static final String REQUESTED_PERMISSIONS_KEY = "requested_permissions";
    /**
     * Batch currently handed to the helper activity; non-null means a request is in flight.
     */
    private ArrayList<String> mRequestedPermissions;
    /**
     * Holds at most one waiting batch; a later call replaces it rather than appending to it.
     */
    private ArrayList<String> mNextRequestPermissions;

    // activity save & restore
    @Override
    protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);

        if (instanceState != null) {
            // Restores the in-flight batch so a reply arriving after recreation can still be
            // handled or relaunched.
            mRequestedPermissions = instanceState.getStringArrayList(REQUESTED_PERMISSIONS_KEY);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mRequestedPermissions != null) {
            outState.putStringArrayList(REQUESTED_PERMISSIONS_KEY, mRequestedPermissions);
        }
    }

    void requestPermissions(String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // While a batch is in flight, the new list is only queued. For example, two calls made
        // before the first reply leave just the second list waiting.
        if (mRequestedPermissions != null) {
            mNextRequestPermissions = new ArrayList<>(Arrays.asList(permissions));
            return;
        }

        mRequestedPermissions = new ArrayList<>(Arrays.asList(permissions));
        startRequestPermissionActivity(permissions);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSION_CODE &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            onRequestPermissionsResult(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @SuppressLint("NewApi")
    private void onRequestPermissionsResult(Intent data) {
        // A missing reply relaunches the same in-flight batch; with nothing in flight it does
        // nothing.
        if (data == null) {
            requestPermissions();
            return;
        }
        String[] permissions = data.getStringArrayExtra(RequestPermissionActivity.EXTRA_PERMISSIONS);
        int[] grantResults = data.getIntArrayExtra(RequestPermissionActivity.EXTRA_GRANT_RESULTS);
        if (permissions == null || grantResults == null) {
            requestPermissions();
            return;
        }
        // The helper stops at the first denial, so a denied entry is normally the last one.
        // Granted entries are removed from the queued batch so they are not asked for again:
        // granted [CAMERA, STORAGE] with [STORAGE, RECORD_AUDIO] queued leaves [RECORD_AUDIO].
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                mRequestedPermissions = null;
                mNextRequestPermissions = null;
                onRequestPermissionsResult(RequestPermissions.PERMISSIONS_REQUEST, permissions, grantResults);
                return;
            }
            if (mNextRequestPermissions != null) {
                mNextRequestPermissions.remove(permissions[i]);
            }
        }
        // The next batch is launched before subclasses are told about this batch's grants.
        requestNextPermissions();
        onRequestPermissionsResult(RequestPermissions.PERMISSIONS_REQUEST, permissions, grantResults);
    }

    private void requestPermissions() {
        if (mRequestedPermissions == null) {
            return;
        }
        startRequestPermissionActivity();
    }

    private void requestNextPermissions() {
        mRequestedPermissions = mNextRequestPermissions;
        mNextRequestPermissions = null;
        if (mRequestedPermissions == null) {
            return;
        }
        // An empty list after pruning means everything queued was already granted, so the
        // in-flight marker is cleared instead of launching an empty request.
        if (mRequestedPermissions.size() == 0) {
            mRequestedPermissions = null;
            return;
        }
        startRequestPermissionActivity();
    }

    private void startRequestPermissionActivity() {
        startRequestPermissionActivity(
                mRequestedPermissions.toArray(new String[mRequestedPermissions.size()]));
    }

    private void startRequestPermissionActivity(String[] permissions) {
        Intent intent = new Intent(this, RequestPermissionActivity.class);
        intent.putExtra(RequestPermissionActivity.EXTRA_PERMISSIONS, permissions);
        startActivityForResult(intent, REQUEST_PERMISSION_CODE);
    }
}
