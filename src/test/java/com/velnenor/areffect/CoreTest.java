/*
 * Checks the AR effect core's theme discovery and its missing-permission path under Robolectric.
 * installThemePackage adds a package to the shadow package manager with a receiver filtered on the
 * theme-info action; each theme test then builds the API with StandardApiFactory and counts
 * themes, and both expect exactly one, which the first identifies as this app. The dialog test
 * removes THEME from the app's own package info, creates the core for a real activity, presses the
 * dialog's positive button and follows the activity it starts. The last test sends the uninstall
 * broadcast directly and inspects the resulting activity.
 */
package com.velnenor.areffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * A package is listed as a theme only if it requests this permission; tests grant or withhold
     * it through requestedPermissions.
     */
    private static final String THEME = "com.velnenor.areffect.permission.THEME";
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Installs a package whose receiver, without meta-data, answers ACTION_THEME_INFO. */
    private void installThemePackage(String packageName, String... requestedPermissions) {
        PackageInfo other = new PackageInfo();
        other.packageName = packageName;
        other.requestedPermissions = requestedPermissions;
        shadowOf(mApp.getPackageManager()).installPackage(other);
        // Receiver class is the package name plus ".Info", so each installed package gets its own
        // receiver.
        ComponentName receiver = new ComponentName(other.packageName, packageName + ".Info");
        shadowOf(mApp.getPackageManager()).addReceiverIfNotPresent(receiver);
        // No meta-data is attached here, which is why a package requesting THEME is still skipped
        // in the second test.
        shadowOf(mApp.getPackageManager()).addIntentFilterForReceiver(receiver,
                new IntentFilter("com.velnenor.areffect.ACTION_THEME_INFO"));
    }

    @Test
    public void themeCatalogListsAnInstalledThemeAndSkipsOneWithoutThePermission() {
        // Another theme package answers ACTION_THEME_INFO but does not request the THEME permission.
        installThemePackage("com.example.theme", "android.permission.CAMERA");

        StandardApi api = StandardApiFactory.create(mApp);

        assertEquals(1, api.getNumberOfThemes());
        StandardApi.ThemeEntry entry = api.getThemeEntry(0);
        assertEquals(mApp.getPackageName(), entry.mPackageName);
        assertEquals("AR Effect", entry.mLabel);
        assertNotNull(entry.mIcon);
    }

    @Test
    public void themeCatalogSkipsAPackageThatRequestsNoPermissionsAndAThemeWithoutMetaData() {
        // Casting null to String[] passes a null array rather than an array holding null, so
        // requestedPermissions itself is null.
        installThemePackage("com.example.bare", (String[]) null);
        installThemePackage("com.example.nometa", THEME);

        assertEquals(1, StandardApiFactory.create(mApp).getNumberOfThemes());
    }

    @Test
    public void aClientWithoutTheThemePermissionGetsTheCoreErrorDialog() throws Exception {
        // The mutable info is the one the shadow serves, so editing its permissions changes what
        // the core sees later.
        PackageInfo own = shadowOf(mApp.getPackageManager())
                .getInternalMutablePackageInfo(mApp.getPackageName());
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and remove
        // would throw.
        List<String> requested = new ArrayList<>(Arrays.asList(own.requestedPermissions));
        requested.remove(THEME);
        own.requestedPermissions = requested.toArray(new String[0]);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArEffectClient.InitParam param = new ArEffectClient.InitParam();
        param.mActivity = activity;
        param.mInitMode = ArEffectClient.InitMode.HFG;

        CoreFactory.createCore(mApp, 8, param);
        // Runs pending main-looper tasks so anything createCore posted, such as showing the
        // dialog, has happened before it is looked up.
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's effects are posted too, so the looper is idled again before the started
        // intent and finishing state are read.
        ShadowLooper.idleMainLooper();
        // On this platform level the uninstall button opens the app's details page.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        assertEquals("package:" + mApp.getPackageName(), next.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uninstallReceiverOpensTheUninstallScreenForThePackage() {
        // The broadcast the dialog sends on SDK 28.
        Intent broadcast = new Intent(mApp, UninstallReceiver.class)
                .putExtra(AREffectCoreErrorDialog.REMOVE_PACKAGE_NAME, "com.example.theme");
        mApp.sendBroadcast(broadcast);
        // Robolectric delivers the broadcast on the main looper, so idling is needed before the
        // receiver has started anything.
        ShadowLooper.idleMainLooper();

        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, next.getAction());
        assertEquals("package:com.example.theme", next.getDataString());
    }
}
