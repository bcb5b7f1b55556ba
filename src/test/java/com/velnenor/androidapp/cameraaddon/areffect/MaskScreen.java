package com.velnenor.androidapp.cameraaddon.areffect;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.androidapp.cameraaddon.areffect.mask.MaskController;
import com.velnenor.androidapp.cameraaddon.areffect.mask.provider.MaskProvider;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: the camera screen behind the signature check (MainScreen), past the first start,
 * with the mask theme chosen in the theme selector and loaded.
 */
public final class MaskScreen {
    public final AREffectApp app;
    public final MainUi mainUi;
    private final MainScreen mScreen;

    public MaskScreen() {
        presetsMadeInTurn(RuntimeEnvironment.getApplication());
        MainScreen.returningUser();
        mScreen = MainScreen.launch();
        app = mScreen.app;
        mainUi = mScreen.startCore();
        mScreen.choose(app.getString(R.string.theme_mask));
    }

    /**
     * The presets as a device makes them, the second in a later millisecond than the first: this
     * host decodes their placeholder art so fast that both can get the same creation time.
     */
    private static void presetsMadeInTurn(Context context) {
        context.getContentResolver().query(MaskProvider.MASK_CONTENT_URI, null, null, null, null).close();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("mask.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL("UPDATE mask SET created = created + 1"
                    + " WHERE _id = 2 AND created = (SELECT created FROM mask WHERE _id = 1)");
        }
    }

    /** The user leaves: the activity ends, and the core's UI and camera with it. */
    public void leave() {
        mScreen.destroy();
    }

    /**
     * Back from the activity started for its result, as on a device (MainScreen.returnFrom); the
     * mask worker's tasks end before the main thread handles what they report.
     */
    public void returnFrom(Intent request, int resultCode, Intent result) {
        mScreen.returnFrom(request, resultCode, result);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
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
        mScreen.frames(n);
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
