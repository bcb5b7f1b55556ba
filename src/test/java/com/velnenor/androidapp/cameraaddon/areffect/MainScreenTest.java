/*
 * Robolectric tests of a fresh launch, which stops at the signature check, and of the first start
 * behind it. The terms dialog comes first, then the permission description, then the runtime
 * permission request through RequestPermissionActivity, and finally the tutorial. Each test starts
 * the screen in startApp() and ends it in end(); the small private methods forward to the
 * MainScreen helper.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.androidapp.cameraaddon.areffect.permission.RequestPermissionActivity;
import com.velnenor.areffect.AREffectErrorDialog;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class MainScreenTest {
    private MainScreen mScreen;
    private AREffectApp mApp;

    @Before
    public void startApp() {
        // No returningUser() here, so the app sees a first start.
        mScreen = MainScreen.launch();
        mApp = mScreen.app;
    }

    private void idle() {
        MainScreen.idle();
    }

    private MainUi startCore() {
        return mScreen.startCore();
    }

    private View popup() {
        return mScreen.popup();
    }

    private void click(int id) {
        // Clicks a view by id inside the current popup.
        mScreen.clickInPopup(id);
    }

    @After
    public void end() {
        mScreen.destroy();
    }

    @Test
    public void theStartEndsAtTheSignatureCheckDialog() {
        // Without startCore, the fragment tagged "dialog" is the error dialog, and the core API is
        // still null.
        assertTrue(mApp.getFragmentManager().findFragmentByTag("dialog")
                instanceof AREffectErrorDialog);
        assertNull(AREffectUiFragment.getApi());
    }

    @Test
    public void behindTheCheckTheFirstStartRunsTermsPermissionsAndTutorial() {
        MainUi mainUi = startCore();
        assertNotNull(AREffectUiFragment.getApi());
        assertTrue(mainUi.getView().isAttachedToWindow());
        assertNotNull(mApp.findViewById(R.id.editText));

        // The terms dialog comes first; accepting it shows the permission description.
        assertNotNull(popup().findViewById(R.id.button2));
        click(R.id.button);
        TextView title = popup().findViewById(R.id.title);
        assertEquals(mApp.getString(R.string.runtimepermission_strings_somc_dialog1_title_txt,
                mApp.getString(R.string.app_name)), title.getText().toString());
        // It names each permission group the app asks for, as the device labels them.
        String body = ((TextView) popup().findViewById(R.id.text)).getText().toString();
        // The body is passed as the message, so a failure shows the actual text.
        assertTrue(body, body.contains("Camera:\n") && body.contains("Storage:\n")
                && body.contains("Microphone:\n"));

        // Continuing asks for the runtime permissions through RequestPermissionActivity.
        click(R.id.button);
        // Started for a result, so the grant can be fed back through receiveResult.
        Intent request = shadowOf(mApp).getNextStartedActivityForResult().intent;
        assertEquals(RequestPermissionActivity.class.getName(),
                request.getComponent().getClassName());
        String[] permissions =
                request.getStringArrayExtra("extra_permissions");
        assertTrue(java.util.Arrays.asList(permissions).contains(Manifest.permission.CAMERA));
        shadowOf(mApp.getApplication()).grantPermissions(permissions);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so this
        // reports every permission as granted.
        int[] granted = new int[permissions.length];
        shadowOf(mApp).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("extra_permissions", permissions)
                .putExtra("extra_grant_results", granted));
        idle();

        // All granted: the tutorial theme starts.
        ViewGroup tutorial = mApp.findViewById(R.id.tutorial_container);
        assertTrue(tutorial.getChildCount() > 0);
    }

    @Test
    public void decliningTheTermsFinishesTheActivity() {
        startCore();
        assertNotNull(popup().findViewById(R.id.button2));
        assertFalse(mApp.isFinishing());
        // A back key while the terms dialog shows counts as declining, and the activity finishes.
        mApp.getWindow().getCallback().dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(mApp.isFinishing());
    }
}
