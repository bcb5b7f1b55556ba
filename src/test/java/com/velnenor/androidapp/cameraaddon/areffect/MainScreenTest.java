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
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.androidapp.cameraaddon.areffect.permission.RequestPermissionActivity;
import com.velnenor.areffect.AREffectErrorDialog;
import com.velnenor.areffect.CoreFactory;

import host.HostSigning;
import host.ShadowGlView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class MainScreenTest {
    private AREffectApp mApp;

    @Before
    public void startApp() {
        // What a device has: a signed package and free storage.
        HostSigning.sign();
        ShadowStatFs.registerStats("/data", 100000, 50000, 50000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        mApp = (AREffectApp) Robolectric.buildActivity(AREffectApp.class, launch).setup().get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Behind the check: the core, created as the client would create it, brings up the UI. */
    private MainUi startCore() {
        CoreFactory.createCore(mApp, 8, mApp.createInitParam());
        idle();
        ShadowGlView.draw(mApp, 10);
        idle();
        return MainUi.getSelf();
    }

    private View popup() {
        return ((ViewGroup) mApp.findViewById(R.id.popup_container)).getChildAt(0);
    }

    private void click(int id) {
        popup().findViewById(id).performClick();
        idle();
    }

    @Test
    public void theStartEndsAtTheSignatureCheckDialog() {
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

        // Continuing asks for the runtime permissions through RequestPermissionActivity.
        click(R.id.button);
        Intent request = shadowOf(mApp).getNextStartedActivityForResult().intent;
        assertEquals(RequestPermissionActivity.class.getName(),
                request.getComponent().getClassName());
        String[] permissions =
                request.getStringArrayExtra("extra_permissions");
        assertTrue(java.util.Arrays.asList(permissions).contains(Manifest.permission.CAMERA));
        shadowOf(mApp.getApplication()).grantPermissions(permissions);
        int[] granted = new int[permissions.length];
        shadowOf(mApp).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("extra_permissions", permissions)
                .putExtra("extra_grant_results", granted));
        idle();

        // All granted: the tutorial theme starts.
        ViewGroup tutorial = mApp.findViewById(R.id.tutorial_container);
        assertTrue(tutorial.getChildCount() > 0);
        assertTrue(PackageManager.PERMISSION_GRANTED == mApp.checkSelfPermission(
                Manifest.permission.CAMERA));
    }

    @Test
    public void decliningTheTermsFinishesTheActivity() {
        startCore();
        assertNotNull(popup().findViewById(R.id.button2));
        assertFalse(mApp.isFinishing());
        mApp.getWindow().getCallback().dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(mApp.isFinishing());
    }
}
