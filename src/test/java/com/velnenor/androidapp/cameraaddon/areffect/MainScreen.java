package com.velnenor.androidapp.cameraaddon.areffect;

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

import com.velnenor.areffect.CoreFactory;

import host.HostPermissionGroups;
import host.HostSigning;
import host.ShadowGlView;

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
 * clock moves (idle), so the screen's endless view animations don't keep the looper busy.
 */
final class MainScreen {
    final AREffectApp app;
    private final ActivityController<AREffectApp> mController;

    private MainScreen(ActivityController<AREffectApp> controller) {
        mController = controller;
        app = controller.get();
    }

    /** What a user who has been through the first start has: terms, permissions and the tutorial done. */
    static void returningUser() {
        Application context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("general_shared_preferences", Context.MODE_PRIVATE).edit()
                .putInt("terms_confirmed_for_privacy", 1)
                .putBoolean("accepted_permission_description_dialog", true).commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("TutorialCompleted", 1).commit();
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    /** Launches the app; it stops at the signature check's dialog. */
    static MainScreen launch() {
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
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainScreen screen = new MainScreen(
                Robolectric.buildActivity(AREffectApp.class, launch).setup());
        screen.idle();
        return screen;
    }

    /** Ends the activity, as the system does when the user leaves; the core's UI goes with it. */
    void destroy() {
        mController.pause().stop().destroy();
        idle();
    }

    /** Behind the check: the core, created as the client would create it, brings up the UI. */
    MainUi startCore() {
        CoreFactory.createCore(app, 8, app.createInitParam());
        // The device's gravity sensor, as the core's context sees it.
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        idle();
        frames(10);
        return MainUi.getSelf();
    }

    /** Runs what is due, with one view frame. */
    void idle() {
        idle(20);
    }

    /** Lets ms of the clock pass, running what falls due. */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Draws n GL frames (the engine stand-in ends each), then runs what is due. */
    void frames(int n) {
        ShadowGlView.draw(app, n);
        idle();
    }

    /** Waits for work done off the main thread (downloads) to come back, up to 10 s. */
    void await(BooleanSupplier done) {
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
    void gravity(float x, float y, float z) {
        SensorManager sensors = sensors();
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_GRAVITY);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, new float[] {x, y, z}).build(), sensor);
        idle();
    }

    private static SensorManager sensors() {
        return (SensorManager) Util.getCoreContext().getSystemService(Context.SENSOR_SERVICE);
    }

    /** The popup (dialog, menu, palette) on top of the screen. */
    View popup() {
        ViewGroup container = app.findViewById(R.id.popup_container);
        return container.getChildAt(container.getChildCount() - 1);
    }

    void click(View v) {
        v.performClick();
        idle();
    }

    void clickInPopup(int id) {
        click(popup().findViewById(id));
    }
}
