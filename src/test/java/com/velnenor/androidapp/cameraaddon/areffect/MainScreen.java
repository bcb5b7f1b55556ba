package com.velnenor.androidapp.cameraaddon.areffect;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.areffect.ArEffectBase;
import com.velnenor.areffect.CoreFactory;

import host.HostPermissionGroups;
import host.HostSigning;
import host.ShadowGlView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The main screen tests' start (a test helper): a device's signed package, free storage and
 * permission groups; the launcher activity started as the launcher starts it; then, behind the
 * signature check, the core created as the client creates it. View frames run only as the test's
 * clock moves (idle), so the screen's endless view animations don't keep the looper busy. Its clock
 * (idle) and its wait (await) also serve tests that start no screen.
 */
public final class MainScreen {
    public final AREffectApp app;
    private final ActivityController<AREffectApp> mController;
    private ArEffectBase mCore;

    private MainScreen(ActivityController<AREffectApp> controller) {
        mController = controller;
        app = controller.get();
    }

    /** What a user who has been through the first start has: terms, permissions and the tutorial done. */
    public static void returningUser() {
        Application context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("general_shared_preferences", Context.MODE_PRIVATE).edit()
                .putInt("terms_confirmed_for_privacy", 1)
                .putBoolean("accepted_permission_description_dialog", true).commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("TutorialCompleted", 1).commit();
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    /** Launches the app from the launcher; it stops at the signature check's dialog. */
    public static MainScreen launch() {
        Application context = RuntimeEnvironment.getApplication();
        return launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Launches the app with an intent (one that another app sends); it stops at the check too. */
    public static MainScreen launch(Intent intent) {
        ShadowChoreographer.setPaused(true);
        HostSigning.sign();
        HostPermissionGroups.register();
        // What a device has: a front camera, media it can play (each clip a minute long).
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowStatFs.registerStats("/data", 100000, 50000, 50000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new process: no camera choice kept in the core, and no dialog up, from an earlier test's screen.
        try {
            set(Class.forName("com.velnenor.areffect.CoreImpl"), null, "useFrontCamera", false);
            set(ArEffectDialog.class, ArEffectDialog.getInstance(), "mPopupReference",
                    new WeakReference<View>(null));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        MainScreen screen = new MainScreen(
                Robolectric.buildActivity(AREffectApp.class, intent).setup());
        idle();
        return screen;
    }

    private static void set(Class<?> type, Object owner, String name, Object value)
            throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** Ends the activity, as the system does when the user leaves; the core's UI goes with it. */
    public void destroy() {
        mController.pause().stop().destroy();
        idle();
    }

    /**
     * The user comes back from an activity started for its result, with the lifecycle a device
     * gives: the screen paused and stopped meanwhile, then restarted, given the result and resumed.
     * What they posted is left for the caller to run.
     */
    public void returnFrom(Intent request, int resultCode, Intent result) {
        mController.pause().stop();
        idle();
        mController.restart();
        shadowOf(app).receiveResult(request, resultCode, result);
        mController.resume();
    }

    /**
     * Behind the check: the core, created as the client would create it, brings up the UI; it gets
     * the GL view's surface and frames from the test, as the client would hand them on.
     */
    public MainUi startCore() {
        ArEffectBase core = (ArEffectBase) CoreFactory.createCore(app, 8, app.createInitParam());
        // The device's gravity sensor, as the core's context sees it.
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        idle();
        // An activity that finishes at once (e.g. on a full data partition) shows no frames.
        if (!app.isFinishing()) {
            mCore = core;
            View glView = app.findViewById(R.id.glview);
            mCore.onSurfaceCreated();
            mCore.onSurfaceChanged(glView.getWidth(), glView.getHeight());
            frames(10);
        }
        return MainUi.getSelf();
    }

    /** Runs what is due, with one view frame. */
    public static void idle() {
        idle(20);
    }

    /** Lets ms of the clock pass, running what falls due. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Draws n GL frames, each handed on to the core (the engine stand-in ends each) and followed by a view frame. */
    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            ShadowGlView.draw(app, 1);
            if (mCore != null) {
                mCore.onUpdate();
                mCore.onDrawFrame();
                mCore.onEndDrawFrame();
            }
            idle();
        }
    }

    /** Waits for work done off the main thread (downloads) to come back, up to 10 s. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** Tells the sensor listeners the device's gravity (m/s², x y z). */
    public void gravity(float x, float y, float z) {
        SensorManager sensors = sensors();
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_GRAVITY);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, new float[] {x, y, z}).build(), sensor);
        idle();
    }

    private static SensorManager sensors() {
        return (SensorManager) Util.getCoreContext().getSystemService(Context.SENSOR_SERVICE);
    }

    /** The icon of the theme named name in the open theme selector, or null. */
    public ImageView themeIcon(String name) {
        ViewGroup grid = app.findViewById(R.id.themeGrid);
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            View button = grid.getChildAt(i);
            if (name.equals(((TextView) button.findViewById(R.id.themeIconText)).getText().toString())) {
                return button.findViewById(R.id.themeIconButton);
            }
        }
        return null;
    }

    /**
     * Chooses the theme named name in the open selector and draws frames until its scene has loaded
     * behind its progress, the UI is free again and the core has reopened the camera with the
     * scene's parameters.
     */
    public void choose(String name) {
        ImageView icon = themeIcon(name);
        assertNotNull(name, icon);
        click(icon);
        ViewGroup progress = app.findViewById(R.id.progress_container);
        boolean loading = false;
        for (int i = 0; i < 200 && (!loading || progress.getChildCount() > 0 || Util.isUiLocked()); i++) {
            frames(1);
            loading |= progress.getChildCount() > 0;
        }
        await(() -> AREffectUiFragment.getApi().isCameraOpened());
        frames(10);
    }

    /** The popup (dialog, menu, palette) on top of the screen. */
    public View popup() {
        ViewGroup container = app.findViewById(R.id.popup_container);
        return container.getChildAt(container.getChildCount() - 1);
    }

    public void click(View v) {
        v.performClick();
        idle();
    }

    public void clickInPopup(int id) {
        click(popup().findViewById(id));
    }
}
