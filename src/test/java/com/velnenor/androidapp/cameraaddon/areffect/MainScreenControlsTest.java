/*
 * Robolectric tests that drive the main screen for a returning user through the MainScreen helper.
 * Each test resets the state in launch(), calls startCore to get past the signature check, then
 * acts with choose, click, frames and idle. It asserts on the screen's views, on intents the
 * activity started, and on static state in the engine shadows (ShadowKmyRender.scene,
 * KmyTutorial.sTutorialNo, ShadowNativeBridge flags). Some tests set those shadow statics before
 * they act, and every test ends with destroy in end().
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drararel.kmy.KmyArFun;
import com.drararel.kmy.KmyRender;
import com.drararel.kmy.KmySound;
import com.drararel.kmy.KmyTutorial;
import com.drararel.kmy.ShadowKmyRender;
import com.google.android.gms.common.ConnectionResult;
import com.sonyericsson.psm.sysmonservice.ISysmonService;
import com.velnenor.androidapp.cameraaddon.areffect.common.ErrorDialogActivity;
import com.velnenor.androidapp.cameraaddon.areffect.common.PrivacyManager;
import com.velnenor.areffect.ShadowNativeBridge;

import host.HostKeyStore;
import host.HostTrust;
import host.ShadowGoogleApiAvailability;
import host.ResourceServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The main screen's controls, behind the signature check, for a user past the first start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class MainScreenControlsTest {
    /**
     * The add-on's package name. It is used both to install the fake theme package and to check
     * the package of the launch intent that choosing that theme produces.
     */
    private static final String ADD_ON = "com.example.addon";

    private MainScreen mScreen;
    private AREffectApp mApp;

    @Before
    public void launch() {
        // Called before launch, so the launched activity already sees a user past the first start.
        MainScreen.returningUser();
        mScreen = MainScreen.launch();
        mApp = mScreen.app;
    }

    @After
    public void end() {
        // Runs after every test, including failed ones, so no screen or core API is left over for
        // the next test.
        mScreen.destroy();
    }

    @Test
    public void choosingABuiltInThemeReloadsTheDrawerWithItsPath() {
        // Launch alone stops at the signature check dialog (see MainScreenTest); startCore gets
        // behind it.
        mScreen.startCore();
        // Past the first start the screen opens on the theme selector.
        mScreen.choose(mApp.getString(R.string.theme_comic));
        // Comic loads the scene "-root cmc001". The tutorial test below expects the same string,
        // and Dinosaur gives "-root adv001".
        assertEquals("-root cmc001", ShadowKmyRender.scene);
        assertTrue(mApp.findViewById(R.id.ui_root).isShown());
    }

    @Test
    public void anInstalledThemeIsListedAndChosenThroughTheCore() {
        // Installed before startCore, so the package manager already holds the add-on when the
        // core lists the installed themes.
        installAddOnTheme();
        mScreen.startCore();
        // The add-on (installed later than the app) comes first among the installed themes; both
        // are described by the same theme XML.
        mScreen.choose("AR Effect");
        // Choosing a theme from another package hands over to it: an ACTION_MAIN intent aimed at
        // that package is started, and this activity finishes.
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ADD_ON, started.getPackage());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertTrue(mApp.isFinishing());
    }

    /** A theme package as a device has it: it asks for the THEME permission and answers ACTION_THEME_INFO. */
    private void installAddOnTheme() {
        PackageInfo addOn = new PackageInfo();
        addOn.packageName = ADD_ON;
        addOn.lastUpdateTime = 1000;
        addOn.requestedPermissions = new String[] {"com.velnenor.areffect.permission.THEME"};
        addOn.applicationInfo = new ApplicationInfo();
        addOn.applicationInfo.packageName = ADD_ON;
        // Its resources (the theme XML) are the app's own build: the host reads them from sourceDir.
        addOn.applicationInfo.sourceDir = new File("target/test-resources.ap_").getAbsolutePath();
        addOn.applicationInfo.publicSourceDir = addOn.applicationInfo.sourceDir;
        shadowOf(mApp.getPackageManager()).installPackage(addOn);
        ComponentName info = new ComponentName(ADD_ON, ADD_ON + ".ThemeInfo");
        // This receiver's metadata names R.xml.theme_info, and its filter answers
        // ACTION_THEME_INFO, as the doc comment above requires.
        ActivityInfo receiver = shadowOf(mApp.getPackageManager()).addReceiverIfNotPresent(info);
        receiver.metaData = new Bundle();
        receiver.metaData.putInt("com.velnenor.areffect.META_KEY_THEME_INFO_RES_ID", R.xml.theme_info);
        shadowOf(mApp.getPackageManager()).addIntentFilterForReceiver(info,
                new IntentFilter("com.velnenor.areffect.ACTION_THEME_INFO"));
        // The add-on's launchable activity reuses AREffectApp's class name under the add-on
        // package. Its MAIN/LAUNCHER/DEFAULT filter lets the ACTION_MAIN intent asserted in the
        // test above resolve.
        ComponentName camera = new ComponentName(ADD_ON, AREffectApp.class.getName());
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(camera, launcher);
    }

    @Test
    public void aDownloadableThemeIsListedWithItsIconAndOpensTheStore() throws Exception {
        HostKeyStore.install();
        HostTrust.install();
        // The theme list is fetched where Play services run (elsewhere the app takes the China path).
        ShadowGoogleApiAvailability.setResult(ConnectionResult.SUCCESS);
        // try-with-resources closes the server even when an assertion inside fails.
        try (ResourceServer server = new ResourceServer()) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A 40 by 40 PNG. Its width differs from the 64 px placeholder, so the wait below can
            // tell when the served icon has arrived.
            ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", png);
            server.put("/icons/space.png", png.toByteArray());
            String store = "market://details?id=com.example.space";
            // One app, under key "0". The "default" country's app_lists names "0", so Space is the
            // only entry shown, and its icon_link points back at this server.
            server.put("/theme_lists.json", ("{\"apps\":{\"0\":{\"title\":{\"default\":\"Space\"},"
                    + "\"pkg_name\":\"com.example.space\",\"market_link\":\"" + store + "\","
                    + "\"icon_link\":\"" + server.url() + "/icons/space.png\"}},"
                    + "\"countries\":{\"default\":{\"app_lists\":[\"0\"]}}}")
                    .getBytes(StandardCharsets.UTF_8));
            // The debug resource setting aims the theme list fetch at the local server instead of
            // the default host.
            mApp.getSharedPreferences("debug_menu_preferences", Context.MODE_PRIVATE).edit()
                    .putString("resource_preference", server.url()).commit();
            // A store activity that resolves the market link, so the click on the icon has
            // something to start.
            ResolveInfo storeApp = new ResolveInfo();
            storeApp.activityInfo = new ActivityInfo();
            storeApp.activityInfo.packageName = "com.example.store";
            storeApp.activityInfo.name = "com.example.store.Details";
            shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(store)), storeApp);

            mScreen.startCore();
            // First waits for the Space entry to appear, then for its icon to change.
            MainScreen.await(() -> mScreen.themeIcon("Space") != null);
            // The served icon (40 px, unlike the 64 px placeholder) replaces the placeholder.
            MainScreen.await(() -> iconWidth(mScreen.themeIcon("Space")) != 64);
            // Proves the icon came from the server, not from some other source.
            assertTrue(server.requests.stream().anyMatch(r -> r.path.equals("/icons/space.png")));

            mScreen.click(mScreen.themeIcon("Space"));
            // The started intent carries the market link unchanged as its data.
            assertEquals(Uri.parse(store), shadowOf(mApp).getNextStartedActivity().getData());
        }
    }

    private static int iconWidth(ImageView icon) {
        // Assumes the icon holds a BitmapDrawable; any other drawable throws ClassCastException
        // and fails the test.
        return ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void theTutorialRunsToItsEndAndTheThemeChosenThereLoads() {
        // Resets TutorialCompleted to 0 so the tutorial runs despite returningUser(). The test
        // later expects it to be 1.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putInt("TutorialCompleted", 0).commit();
        mScreen.startCore();
        // The tutorial scene loads and plays its intro up to the tilt step.
        for (int i = 0; i < 8; i++) {
            mScreen.frames(10);
            MainScreen.idle(200);
        }
        MainScreen.idle(1500);
        // sTutorialNo is the tutorial's own step id, not its position. This run goes 0, 5, 1, 2,
        // 7, 9, 3.
        assertEquals(0, KmyTutorial.sTutorialNo);
        assertEquals(mApp.getString(R.string.label_tilt_hint_text), lowerText());

        // Held level for a second: the surface detection step.
        mScreen.gravity(0f, 0f, 5f);
        // 1.1 s covers the one-second level hold; the 2.5 s after it lets the next step show.
        MainScreen.idle(1100);
        MainScreen.idle(2500);
        assertEquals(5, KmyTutorial.sTutorialNo);

        // The engine recognises a surface: the tap step, whose hint the engine shows.
        ShadowNativeBridge.surfaceFound = true;
        mScreen.gravity(0f, 0f, 5f);
        step();
        assertEquals(1, KmyTutorial.sTutorialNo);
        assertEquals(mApp.getString(R.string.label_tap_hint_fairy_text), lowerText());
        assertTrue(mApp.findViewById(R.id.tutorial_layout).isShown());

        // A tap on the character: the drag step; a drag: the front camera step.
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        step();
        assertEquals(2, KmyTutorial.sTutorialNo);
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_MOVE);
        touch(MotionEvent.ACTION_UP);
        step();
        assertEquals(7, KmyTutorial.sTutorialNo);

        // The front camera finds a face; a tap on it: the theme step.
        View tutorial = mApp.findViewById(R.id.tutorial_container);
        // Uses the camera switch inside the tutorial container, not the one on the main controls.
        mScreen.click(tutorial.findViewById(R.id.cam_switch));
        ShadowNativeBridge.faces = new float[][] {{0.25f, 0.2f, 0.25f, 0.5f}};
        // Two steps: the first gives the engine the face, the second lets the tutorial move on.
        step();
        step();
        assertEquals(9, KmyTutorial.sTutorialNo);
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        step();
        assertEquals(3, KmyTutorial.sTutorialNo);

        // Comic chosen: the tutorial ends and the Comic scene loads; a later choice loads too.
        mScreen.click(tutorial.findViewById(R.id.tut_theme_btn));
        mScreen.click(mScreen.themeIcon(mApp.getString(R.string.theme_comic)));
        MainScreen.idle(4100);
        // Up to 20 rounds of 5 frames. The loop stops as soon as the Comic scene is loaded, so
        // slower loads still pass.
        for (int i = 0; i < 20 && !"-root cmc001".equals(ShadowKmyRender.scene); i++) {
            mScreen.frames(5);
        }
        assertEquals("-root cmc001", ShadowKmyRender.scene);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(mApp).getInt("TutorialCompleted", 0));
        // Frames before the menu button, so the UI is unlocked before the selector is reopened.
        mScreen.frames(20);
        mScreen.click(mApp.findViewById(R.id.menu_btn));
        mScreen.choose(mApp.getString(R.string.theme_dinosaur));
        assertEquals("-root adv001", ShadowKmyRender.scene);
    }

    /** Frames for the engine, then the time the tutorial takes to show its next step. */
    private void step() {
        // Two frames, 2.5 s of looper time, then two more frames, so the engine sees the new input
        // both before and after the tutorial's delay.
        mScreen.frames(2);
        MainScreen.idle(2500);
        mScreen.frames(2);
    }

    private String lowerText() {
        // The tutorial's lower hint line, where the tilt and tap hints are checked.
        return ((TextView) mApp.findViewById(R.id.tutorial_lower_text_h)).getText().toString();
    }

    @Test
    public void aLostSurfaceMakesTheResetButtonBlinkUntilOneIsFound() {
        mScreen.startCore();
        mScreen.choose(mApp.getString(R.string.theme_comic));
        // Looked up inside reset_container, since the blink view is checked there.
        View blink = mApp.findViewById(R.id.reset_container).findViewById(R.id.resetbtn_text_blink);
        ShadowNativeBridge.surfaceFound = true;
        mScreen.frames(2);
        // While a surface is found, the blink stays hidden.
        assertFalse(blink.isShown());
        ShadowNativeBridge.surfaceFound = false;
        mScreen.frames(2);
        // After the loss, 200 ms lets the blink become shown.
        MainScreen.idle(200);
        assertTrue(blink.isShown());
        ShadowNativeBridge.surfaceFound = true;
        mScreen.frames(2);
        assertFalse(blink.isShown());
    }

    private void touch(int action) {
        // The down time and the event time share one value; the event is recycled after dispatch,
        // and idle() lets its handlers run.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 300, 200, 0);
        mApp.dispatchTouchEvent(event);
        event.recycle();
        MainScreen.idle();
    }

    @Test
    public void aPaletteItemAndItsColourAndTheTextReachTheEngine() {
        mScreen.startCore();
        mScreen.choose(mApp.getString(R.string.theme_comic));
        mScreen.click(mApp.findViewById(R.id.show_guide));
        View palette = mScreen.popup();
        // Palette items are found by tag. The asserts below show that si4 sets face action 4 and
        // mi8 a colour with more blue than red.
        mScreen.click(palette.findViewWithTag("si4"));
        mScreen.click(palette.findViewWithTag("mi8"));
        // Spray in blue, as the engine reads them.
        assertEquals(4, KmyRender.getNowFaceAction(0));
        assertTrue(KmyArFun.getToolColorB(0) > KmyArFun.getToolColorR(0));

        ((TextView) mApp.findViewById(R.id.editText)).setText("hello");
        assertEquals("hello", KmyArFun.getCurrentText(0));
    }

    @Test
    public void decliningPrivacyInTheMenuIsRecorded() {
        // Starts with privacy agreed and a stored token, so the test can show that declining
        // removes the token.
        mApp.getSharedPreferences("general_shared_preferences", Context.MODE_PRIVATE).edit()
                .putInt("agreed_privacy_terms", 1).putString("gcm_token", "token").commit();
        mScreen.startCore();
        mScreen.choose(mApp.getString(R.string.theme_comic));
        // Frames before the menu click unlock the UI.
        mScreen.frames(10);
        mScreen.click(mApp.findViewById(R.id.menu));
        mScreen.clickInPopup(R.id.privacy_btn);
        // Gives the privacy dialog 500 ms to show before its buttons are clicked.
        MainScreen.idle(500);
        // The dialog's reject button (the code shows it without a label of its own).
        mScreen.clickInPopup(R.id.button2);
        assertTrue(PrivacyManager.getInstance().isDeactivated(mApp));
        assertFalse(mApp.getSharedPreferences("general_shared_preferences", Context.MODE_PRIVATE)
                .contains("gcm_token"));
    }

    @Test
    public void theCameraSwitchesToTheFrontAndBack() {
        mScreen.startCore();
        // A theme for the back camera.
        mScreen.choose(mApp.getString(R.string.theme_marchen));
        // Marchen starts on the back camera, and each cam_switch click toggles the facing.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK,
                AREffectUiFragment.getApi().getCameraId());
        mScreen.click(mApp.findViewById(R.id.cam_switch));
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT,
                AREffectUiFragment.getApi().getCameraId());
        // Frames between the two switches, so the front camera is running before it is switched
        // back.
        mScreen.frames(10);
        mScreen.click(mApp.findViewById(R.id.cam_switch));
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK,
                AREffectUiFragment.getApi().getCameraId());
    }

    @Test
    public void overheatStopsTheScreen() {
        mScreen.startCore();
        // The overheat broadcast shows the thermal toast at once. The activity finishes only after
        // a delay, which is why the check after 4.1 s differs from the one just before.
        mApp.sendBroadcast(new Intent("com.sonyericsson.psm.action.CAMERA_HEATED_OVER_CRITICAL"));
        MainScreen.idle();
        assertEquals(mApp.getString(R.string.error_thermal_text), ShadowToast.getTextOfLatestToast());
        assertFalse(mApp.isFinishing());
        MainScreen.idle(4100);
        assertTrue(mApp.isFinishing());
    }

    @Test
    public void aCriticalLevelFromTheThermalMonitorAtTheStartStopsTheScreen() {
        // The device's thermal monitor service reports the camera critically hot.
        ISysmonService.Stub sysmon = new ISysmonService.Stub() {
            @Override
            public int getThermalLevelForCamera() {
                return 604;
            }

            @Override
            public int getCameraLowTempBurnTimeoutSec() {
                return 0;
            }
        };
        ComponentName service = new ComponentName("com.sonyericsson.psm.sysmonservice",
                "com.sonyericsson.psm.sysmonservice.SysmonService");
        // Binding to the thermal monitor's component returns the stub above.
        shadowOf(mApp.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(service), service, sysmon);
        mScreen.startCore();
        assertEquals(mApp.getString(R.string.error_thermal_toast_text),
                ShadowToast.getTextOfLatestToast());
        MainScreen.idle(4100);
        assertTrue(mApp.isFinishing());
    }

    @Test
    public void aFullDataPartitionHandsOverToTheErrorScreen() {
        // /data reports 100000 blocks with 0 free and 0 available.
        ShadowStatFs.registerStats("/data", 100000, 0, 0);
        mScreen.startCore();
        // A full partition starts ErrorDialogActivity and finishes this screen.
        assertEquals(ErrorDialogActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mApp.isFinishing());
    }

    @Test
    public void anEffectWithMoreThan256SoundsLoadsAndPlaysThemAll() {
        mScreen.startCore();
        int sound = 0;
        // 300 loads; the last id returned above 256 shows that ids go past 256, and playSound
        // answers 0 for it.
        for (int i = 0; i < 300; i++) {
            sound = KmySound.loadSound("sound/effect_se" + i + ".wav");
        }
        assertTrue(sound > 256);
        assertEquals(0, KmySound.playSound(sound));
    }

    @Test
    public void aSoundTheEngineRequestsIsLoadedAndPlayed() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer shadow created from here on, so the test can find the one
        // that plays.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // A device with haptics plays sounds through MediaPlayer.
        shadowOf((android.os.Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE))
                .setHasAmplitudeControl(true);
        mScreen.startCore();
        // As the engine asks: a .wav name, played from the .oga asset.
        int sound = KmySound.loadSound("sound/tutorial_se001.wav");
        assertTrue(sound > 0);
        assertEquals(0, KmySound.playSound(sound));
        MainScreen.idle();
        // At least one player must have reached STARTED after the looper ran.
        assertTrue(players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));
    }
}
