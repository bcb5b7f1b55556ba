package com.velnenor.androidapp.cameraaddon.areffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.androidapp.cameraaddon.areffect.arclient.Installation;
import com.velnenor.areffect.CoreFactory;

import host.HostKeyStore;
import host.HostSigning;
import host.LoopbackServer;
import host.MessagingServer;
import host.ShadowGlView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class MessagingTest {
    /** The secret the app signs with when it talks to a host other than production. */
    private static final String API_SECRET_DEV = "YOUR_API_SECRET_DEV";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private MessagingServer mServer;
    private AREffectApp mApp;

    @Before
    public void startServer() {
        HostKeyStore.install();
        // Frames only when the clock moves, so the screen's endless animations let idle() end.
        ShadowChoreographer.setPaused(true);
        mServer = new MessagingServer(API_SECRET_DEV);
        // The app's own debug setting (honoured on non-user builds) points it at the stand-in.
        mContext.getSharedPreferences("debug_menu_preferences", Context.MODE_PRIVATE).edit()
                .putString("list_preference", mServer.url()).commit();
    }

    @After
    public void stopServer() {
        mServer.close();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets a request that was (not) sent arrive and its answer be handled. */
    private void settle() {
        for (int i = 0; i < 20; i++) {
            idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private String uuid() {
        return mContext.getSharedPreferences("uuid_preferences", Context.MODE_PRIVATE)
                .getString("PREF_UUID", null);
    }

    /**
     * A returning user behind the signature check (terms and permissions settled, tutorial done):
     * the launch opens the theme selector.
     */
    private MainUi startCore() {
        mContext.getSharedPreferences("general_shared_preferences", Context.MODE_PRIVATE).edit()
                .putInt("terms_confirmed_for_privacy", 1)
                .putBoolean("accepted_permission_description_dialog", true).commit();
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putInt("TutorialCompleted", 1).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        HostSigning.sign();
        ShadowStatFs.registerStats("/data", 100000, 50000, 50000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(
                mContext.getPackageName());
        mApp = (AREffectApp) Robolectric.buildActivity(AREffectApp.class, launch).setup().get();
        idle();
        CoreFactory.createCore(mApp, 8, mApp.createInitParam());
        idle();
        ShadowGlView.draw(mApp, 10);
        idle();
        return MainUi.getSelf();
    }

    /**
     * Choosing a built-in theme (the second button; the first is the tutorial) closes the
     * selector and shows the viewfinder's controls. The engine's frames unlock the UI first.
     */
    private void chooseATheme(MainUi mainUi) {
        ShadowGlView.draw(mApp, 10);
        ViewGroup grid = mainUi.getView().findViewById(R.id.themeGrid);
        grid.getChildAt(1).findViewById(R.id.themeIconButton).performClick();
        idle();
    }

    private static ViewGroup indicator(Context context) {
        FrameLayout indicator = new FrameLayout(context);
        indicator.addView(new ImageView(context));
        return indicator;
    }

    /**
     * The message manager on the main screen's views. Nothing in the app creates one; no layout
     * has its popup parent and new-message indicators, so these are views of the test's own.
     */
    private PopupMessageManager manager(MainUi mainUi) {
        Context core = Util.getCoreContext();
        return new PopupMessageManager(mApp, LayoutInflater.from(core),
                (ViewGroup) mainUi.getView(), new FrameLayout(core), indicator(core),
                indicator(core), indicator(core), new PopupMessageManager.Listener() {
                    @Override
                    public void onOpenTheme(String packageName, String themeName) {
                    }

                    @Override
                    public void onShowBalloonMessage() {
                    }

                    @Override
                    public void onShowPopupMessage() {
                    }

                    @Override
                    public void onClosePopupMessage() {
                    }
                });
    }

    private static String balloon(String target, String texts) {
        return "{\"screen\":\"viewfinder\",\"balloon_id\":7,"
                + "\"msg_ui\":{\"target\":\"" + target + "\",\"text\":" + quote(texts) + "},"
                + "\"msg_obj\":{\"target\":\"\",\"text\":\"\"}}";
    }

    private static String quote(String json) {
        return "\"" + json.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private ViewGroup viewfinderBalloons(MainUi mainUi) {
        return mainUi.getView().findViewById(R.id.balloon_container_for_viewfinder);
    }

    @Test
    public void aThemeMenuRequestReachesTheServerSignedAndItsBalloonShowsAtTheThemeButton() {
        Installation.generateUuid(mContext);
        String uuid = uuid();
        mServer.message("theme_menu", null, balloon("theme", "[\"New themes\",\"Tap to see\"]"),
                null, null);
        MainUi mainUi = startCore();
        PopupMessageManager manager = manager(mainUi);

        manager.sendRequest(PopupMessageManager.Event.THEME_MENU, mainUi.getThemeNameEn());
        await(() -> mServer.requests.size() == 1);
        LoopbackServer.Request request = mServer.requests.get(0);
        assertEquals("GET", request.method);
        assertEquals("/v1/messaging/theme_menu", request.path);
        assertEquals(mServer.authorization(uuid), request.headers.getFirst("Authorization"));
        Map<String, String> params = MessagingServer.params(request.query);
        assertEquals(uuid, params.get("uuid"));
        assertEquals("Default", params.get("theme"));
        assertEquals("rear", params.get("camera_type"));
        assertEquals("0", params.get("hand_available"));
        assertTrue(params.containsKey("nb_themes") && params.containsKey("model")
                && params.containsKey("os_version") && params.containsKey("lang")
                && params.containsKey("core_version") && params.containsKey("time_zone"));
        // The face count goes only with the rendered and preview events.
        assertFalse(params.containsKey("nb_faces"));

        // The balloon waits for the theme button, which the open selector hides.
        settle();
        assertEquals(0, viewfinderBalloons(mainUi).getChildCount());
        chooseATheme(mainUi);
        await(() -> viewfinderBalloons(mainUi).getChildCount() > 0);
        TextView body = (TextView) viewfinderBalloons(mainUi).getChildAt(0);
        assertEquals("New themes", body.getText().toString());
    }
}
