package com.velnenor.androidapp.cameraaddon.areffect.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.velnenor.androidapp.cameraaddon.areffect.R;

/**
 * Tells that the data partition is full, in place of the screen that could not start. Closing the
 * dialog finishes this activity.
 */
public class ErrorDialogActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setTitle(R.string.error_memory_full_title)
                .setMessage(R.string.error_memory_full_text)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> finish())
                .show();
    }
}
