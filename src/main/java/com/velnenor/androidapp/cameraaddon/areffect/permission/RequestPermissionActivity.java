/*
 * Asks for the permissions passed in EXTRA_PERMISSIONS one at a time, records each answer, and
 * returns the collected names and grant codes in EXTRA_PERMISSIONS and EXTRA_GRANT_RESULTS with
 * RESULT_OK. mRequestPermissions is the queue still to ask. mResultPermissions and mGrantResults
 * are parallel lists of the answers so far. All three are saved and restored, so recreation
 * partway through keeps the progress. Asking stops at the first denial or when the queue runs
 * empty, and answers are returned in the order they were asked.
 */
package com.velnenor.androidapp.cameraaddon.areffect.permission;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.velnenor.androidapp.cameraaddon.areffect.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Activity to request permissions.
 */

public class RequestPermissionActivity extends Activity {
    /**
     * Code for the system permission dialog; results carrying any other code are ignored.
     */
    private static final int REQUEST_CODE_FOR_PERMISSION = 0x00100;
    private static final String REQUEST_PERMISSIONS_KEY = "request_permissions";
    private static final String RESULT_PERMISSIONS_KEY = "result_permissions";
    private static final String GRANT_RESULTS_KEY = "grant_results";
    /**
     * Extra keys shared with PermissionActivity; the same key carries both the input list and the
     * returned list of names.
     */
    static final String EXTRA_PERMISSIONS = "extra_permissions";
    static final String EXTRA_GRANT_RESULTS = "extra_grant_results";
    private ArrayList<String> mRequestPermissions;
    private ArrayList<String> mResultPermissions;
    /**
     * Kept index-aligned with mResultPermissions: both grow together in onRequestPermissionsResult
     * and shrink together in checkResultPermissions.
     */
    private ArrayList<Integer> mGrantResults;

    @Override
    protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);

        // Runtime permissions do not exist below API 23, so the activity returns at once with no
        // extras.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            finishActivity();
            return;
        }

        setContentView(R.layout.request_permission_activity);

        // Lets the request appear over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        if (instanceState != null) {
            mRequestPermissions = instanceState.getStringArrayList(REQUEST_PERMISSIONS_KEY);
            mResultPermissions = instanceState.getStringArrayList(RESULT_PERMISSIONS_KEY);
            mGrantResults = instanceState.getIntegerArrayList(GRANT_RESULTS_KEY);

            // Re-checks the answers recorded before recreation, since a permission may have been
            // revoked in the meantime.
            checkResultPermissions();
        } else {
            Intent intent = getIntent();
            if (intent == null) {
                finishActivity();
                return;
            }
            String[] permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS);
            // With nothing to ask, the activity finishes with an empty result.
            if (permissions == null || permissions.length == 0) {
                finishActivity();
                return;
            }

            mRequestPermissions = new ArrayList<>(Arrays.asList(permissions));
            mResultPermissions = new ArrayList<>(permissions.length);
            mGrantResults = new ArrayList<>(permissions.length);

            requestPermissions();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mRequestPermissions != null) {
            outState.putStringArrayList(REQUEST_PERMISSIONS_KEY, mRequestPermissions);
        }
        if (mResultPermissions != null) {
            outState.putStringArrayList(RESULT_PERMISSIONS_KEY, mResultPermissions);
        }
        if (mGrantResults != null) {
            outState.putIntegerArrayList(GRANT_RESULTS_KEY, mGrantResults);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_FOR_PERMISSION:
                // Each answer is recorded before it is checked, so a denied permission is the last
                // entry in the returned result. Empty arrays record nothing, and the next queued
                // permission is asked.
                for (int i = 0; i < permissions.length; i++) {
                    mResultPermissions.add(permissions[i]);
                    mGrantResults.add(grantResults[i]);
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        finishActivity();
                        return;
                    }
                }
                requestPermissions();
                break;
            default:
                break;
        }
    }

    @SuppressLint("NewApi")
    private void requestPermissions() {
        if (mRequestPermissions == null || mRequestPermissions.size() == 0) {
            finishActivity();
            return;
        }

        // Asking one permission at a time makes the answers come back in queue order and lets a
        // denial stop the rest.
        String permission = mRequestPermissions.get(0);
        mRequestPermissions.remove(0);
        requestPermissions(new String[]{ permission }, REQUEST_CODE_FOR_PERMISSION);
    }

    private void finishActivity() {
        Intent resultIntent = new Intent();
        // The lists are null when finishing before setup (old API level or missing input). The
        // reply then has no extras, which PermissionActivity treats as missing and relaunches the
        // in-flight batch.
        if (mResultPermissions != null && mGrantResults != null) {
            String[] resultPermissions = new String[mResultPermissions.size()];
            int[] grantResults = new int[mResultPermissions.size()];
            for (int i = 0; i < resultPermissions.length; i++) {
                resultPermissions[i] = mResultPermissions.get(i);
                grantResults[i] = mGrantResults.get(i);
            }
            resultIntent.putExtra(EXTRA_PERMISSIONS, resultPermissions);
            resultIntent.putExtra(EXTRA_GRANT_RESULTS, grantResults);
        }

        // RESULT_OK is sent even for denials; the caller reads the grant codes, not the result
        // code.
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @SuppressLint("NewApi")
    private void checkResultPermissions() {
        if (mRequestPermissions == null || mResultPermissions == null || mGrantResults == null) {
            return;
        }
        // The walk goes backwards so that removing index i does not shift the entries still to
        // visit. Inserting at the queue front then keeps their original order: with results [A, B,
        // C] and A and C now denied, C is inserted first, then A, giving [A, C, ...].
        for (int i = mResultPermissions.size() - 1; i >= 0; i--) {
            String permission = mResultPermissions.get(i);
            if (checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                mResultPermissions.remove(i);
                mGrantResults.remove(i);
                mRequestPermissions.add(0, permission);
            }
        }
    }
}
