package com.velnenor.androidapp.cameraaddon.areffect;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.androidapp.cameraaddon.areffect.mask.MaskController;
import com.velnenor.areffect.ArEffectBase;
import com.velnenor.areffect.CoreFactory;

import java.time.Duration;

import host.HostSigning;
import host.ShadowGlView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Test helper: the camera screen behind the signature check (the core created as the client
 * creates it, as in MainScreenTest), past the first start, with the mask theme chosen in the theme
 * selector.
 */
public final class MaskScreen {
    public final AREffectApp app;
    public final MainUi mainUi;
    private final ActivityController<AREffectApp> mController;
    private final ArEffectBase mCore;

    public MaskScreen() {
        // Frames come only as the test's clock advances: detached progress views animate forever.
        ShadowChoreographer.setPaused(true);
        HostSigning.sign();
        ShadowStatFs.registerStats("/data", 100000, 50000, 50000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The first start was done: terms, permission description, permissions, tutorial.
        Application context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("general_shared_preferences", 0).edit()
                .putInt("terms_confirmed_for_privacy", 1)
                .putBoolean("accepted_permission_description_dialog", true).commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("TutorialCompleted", 1).commit();
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        mController = Robolectric.buildActivity(AREffectApp.class, launch).setup();
        app = mController.get();
        // The core gets the GL view's surface and frames from the test, as the client would hand
        // them on.
        mCore = (ArEffectBase) CoreFactory.createCore(app, 8, app.createInitParam());
        idle();
        View glView = app.findViewById(R.id.glview);
        mCore.onSurfaceCreated();
        mCore.onSurfaceChanged(glView.getWidth(), glView.getHeight());
        frames(10);
        mainUi = MainUi.getSelf();
        ViewGroup selector = app.findViewById(R.id.themeselector_container);
        View masks = find(selector, app.getString(R.string.theme_mask));
        ((View) masks.getParent()).findViewById(R.id.themeIconButton).performClick();
        // The theme's scene loads some frames later, behind a progress that holds the UI a few
        // frames more.
        ViewGroup progress = app.findViewById(R.id.progress_container);
        boolean loading = false;
        for (int i = 0; i < 50 && (!loading || progress.getChildCount() > 0 || Util.isUiLocked()); i++) {
            frames(1);
            loading |= progress.getChildCount() > 0;
        }
    }

    /** The user leaves: the activity ends, and the core's UI and camera with it. */
    public void leave() {
        mController.pause().stop().destroy();
        idle();
    }

    public MaskController maskController() {
        try {
            java.lang.reflect.Field f = AREffectApp.class.getDeclaredField("mMaskController");
            f.setAccessible(true);
            return (MaskController) f.get(app);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the loopers run, then draws n GL frames, each handed on to the core. */
    public void frames(int n) {
        idle();
        for (int i = 0; i < n; i++) {
            ShadowGlView.draw(app, 1);
            mCore.onUpdate();
            mCore.onDrawFrame();
            mCore.onEndDrawFrame();
        }
        idle();
    }

    /** Lets the loopers run for 300 ms of the test's clock. */
    public static void idle() {
        run(300);
    }

    /** Lets the loopers run for ms of the test's clock, a frame (16 ms) at a time. */
    public static void run(int ms) {
        for (int t = 0; t < ms; t += 16) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper == Looper.getMainLooper()) {
                    shadowOf(looper).idleFor(Duration.ofMillis(16));
                } else {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    /** The view in the tree that shows the text. */
    public static View find(View v, CharSequence text) {
        if (v instanceof TextView && text.toString().equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
