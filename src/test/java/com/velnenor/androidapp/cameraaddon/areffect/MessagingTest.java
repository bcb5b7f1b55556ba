/*
 * Tests the messaging client against a local MessagingServer. In startServer(), the key store is
 * installed, the server starts with the dev secret, and the list_preference debug setting aims the
 * app at it; stop() closes the server and destroys any screen a test launched. Most tests first
 * generate a UUID, because without one no request is sent. They then go through either
 * PopupMessageManager on a started main screen, or AppMessaging directly, and compare the server's
 * recorded requests, registrations and traces, or the callbacks, with what they expect. The backup
 * test round-trips the UUID through UuidBackupAgent.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.androidapp.cameraaddon.areffect.arclient.AppMessaging;
import com.velnenor.androidapp.cameraaddon.areffect.arclient.Installation;
import com.velnenor.androidapp.cameraaddon.areffect.arclient.MessagingResponse;
import com.velnenor.androidapp.cameraaddon.areffect.arclient.UuidBackupAgent;

import host.HostKeyStore;
import host.LoopbackServer;
import host.MessagingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class MessagingTest {
    /** The secret the app signs with when it talks to a host other than production. */
    private static final String API_SECRET_DEV = "YOUR_API_SECRET_DEV";

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * A new server per test, with the secret that the app uses for non-production hosts.
     */
    private MessagingServer mServer;
    /**
     * Stays null in tests that never start the screen; stop() checks for that.
     */
    private MainScreen mScreen;

    @Before
    public void startServer() {
        HostKeyStore.install();
        mServer = new MessagingServer(API_SECRET_DEV);
        // The app's own debug setting (honoured on non-user builds) points it at the stand-in.
        mContext.getSharedPreferences("debug_menu_preferences", Context.MODE_PRIVATE).edit()
                .putString("list_preference", mServer.url()).commit();
    }

    @After
    public void stop() {
        mServer.close();
        // Ends the screen, which lets go of the core's API that the next test must not see.
        if (mScreen != null) {
            mScreen.destroy();
        }
    }

    /** Lets a request that was (not) sent arrive and its answer be handled. */
    private void settle() {
        // 20 rounds of 50 ms of looper time and 25 ms of real sleep. That is 1 s on the test clock
        // and about 0.5 s of wall time for the server thread. Used where the test checks that
        // something did not happen, so there is no condition to await.
        for (int i = 0; i < 20; i++) {
            MainScreen.idle(50);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private String uuid() {
        // Read straight from the preferences file; null when no UUID has been stored.
        return mContext.getSharedPreferences("uuid_preferences", Context.MODE_PRIVATE)
                .getString("PREF_UUID", null);
    }

    /** The UUID as the messaging client reads it, through the preferences provider. */
    private String providerUuid() {
        // Each row holds a key in column 0 and a value in column 1. The scan returns the value of
        // the PREF_UUID row, or null when there is no such row.
        try (Cursor cursor = mContext.getContentResolver().query(
                PreferencesProvider.UUID_CONTENT_URI, null, null, null, null)) {
            while (cursor.moveToNext()) {
                if (UuidBackupAgent.PREF_UUID.equals(cursor.getString(0))) {
                    return cursor.getString(1);
                }
            }
        }
        return null;
    }

    private AppMessaging messaging() {
        // A new client on each call, built on the application context and the shared parameter
        // getter.
        return new AppMessaging(mContext, mContext, AppMessagingParameterGetterImpl.getInstance());
    }

    /** Records what the client reports back, in order. */
    private static class Results implements AppMessaging.MessagingCallback {
        /**
         * Appends "response" or "failure" per callback, so the index shows the order.
         */
        final List<String> mResults = new ArrayList<>();

        @Override
        public void onResponse(MessagingResponse response) {
            mResults.add("response");
        }

        @Override
        public void onFailure() {
            mResults.add("failure");
        }
    }

    /**
     * A returning user behind the signature check (terms and permissions settled, tutorial done):
     * the launch opens the theme selector.
     */
    private MainUi startCore() {
        MainScreen.returningUser();
        mScreen = MainScreen.launch();
        return mScreen.startCore();
    }

    /**
     * Choosing a built-in theme (the second button; the first is the tutorial) closes the
     * selector and shows the viewfinder's controls. The engine's frames unlock the UI first.
     */
    private void chooseATheme(MainUi mainUi) {
        // Ten frames unlock the UI first. Child 1 is the first built-in theme, because child 0 is
        // the tutorial.
        mScreen.frames(10);
        ViewGroup grid = mainUi.getView().findViewById(R.id.themeGrid);
        mScreen.click(grid.getChildAt(1).findViewById(R.id.themeIconButton));
    }

    private static ViewGroup indicator(Context context) {
        // A FrameLayout holding one ImageView, the shape the manager takes for each of its three
        // indicators.
        FrameLayout indicator = new FrameLayout(context);
        indicator.addView(new ImageView(context));
        return indicator;
    }

    /**
     * The message manager on the main screen's views. Nothing in the app creates one; no layout
     * has its popup parent and new-message indicators, so these are views of the test's own.
     */
    private PopupMessageManager manager(MainUi mainUi) {
        // The manager's views and inflater use the core's context, not the activity's.
        Context core = Util.getCoreContext();
        return new PopupMessageManager(mScreen.app, LayoutInflater.from(core),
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
        // A viewfinder balloon with id 7. The target and the texts go into msg_ui, where the texts
        // (a JSON array) are embedded as a quoted string. msg_obj is left empty.
        return "{\"screen\":\"viewfinder\",\"balloon_id\":7,"
                + "\"msg_ui\":{\"target\":\"" + target + "\",\"text\":" + quote(texts) + "},"
                + "\"msg_obj\":{\"target\":\"\",\"text\":\"\"}}";
    }

    private static String quote(String json) {
        // Backslashes are escaped before quotes; the other order would double the backslashes that
        // the quote escaping adds. Example: ["a"] becomes "[\"a\"]".
        return "\"" + json.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private ViewGroup viewfinderBalloons(MainUi mainUi) {
        return mainUi.getView().findViewById(R.id.balloon_container_for_viewfinder);
    }

    @Test
    public void aThemeMenuRequestReachesTheServerSignedAndItsBalloonShowsAtTheThemeButton() {
        // Generated before anything is sent, since without a UUID no request leaves.
        Installation.generateUuid(mContext);
        String uuid = uuid();
        mServer.message("theme_menu", null, balloon("theme", "[\"New themes\",\"Tap to see\"]"),
                null, null);
        MainUi mainUi = startCore();
        PopupMessageManager manager = manager(mainUi);

        // The theme name is taken before any theme is chosen, which the "Default" parameter below
        // reflects.
        manager.sendRequest(PopupMessageManager.Event.THEME_MENU, mainUi.getThemeNameEn());
        MainScreen.await(() -> mServer.requests.size() == 1);
        LoopbackServer.Request request = mServer.requests.get(0);
        assertEquals("GET", request.method);
        assertEquals("/v1/messaging/theme_menu", request.path);
        // The server computes the expected header from the UUID with its own secret, so a match
        // shows that the request was signed with the dev secret.
        assertEquals(mServer.authorization(uuid), request.headers.getFirst("Authorization"));
        Map<String, String> params = MessagingServer.params(request.query);
        assertEquals(uuid, params.get("uuid"));
        assertEquals("Default", params.get("theme"));
        // Before a choice, the request says rear camera and no hand available.
        assertEquals("rear", params.get("camera_type"));
        assertEquals("0", params.get("hand_available"));
        assertTrue(params.containsKey("nb_themes") && params.containsKey("model")
                && params.containsKey("os_version") && params.containsKey("lang")
                && params.containsKey("core_version") && params.containsKey("time_zone"));
        // The face count goes only with the rendered and preview events.
        assertFalse(params.containsKey("nb_faces"));

        // The balloon waits for the theme button, which the open selector hides.
        settle();
        // settle() gives the balloon time to appear; none has, while the selector is open.
        assertEquals(0, viewfinderBalloons(mainUi).getChildCount());
        chooseATheme(mainUi);
        // Once a theme is chosen and the viewfinder shows, the balloon appears with the first of
        // its two texts.
        MainScreen.await(() -> viewfinderBalloons(mainUi).getChildCount() > 0);
        TextView body = (TextView) viewfinderBalloons(mainUi).getChildAt(0);
        assertEquals("New themes", body.getText().toString());
    }

    @Test
    public void aMessageWhoseThemeOutThemeIsInstalledIsNeitherShownNorKept() {
        Installation.generateUuid(mContext);
        // The app's own package is an installed theme (its receiver answers ACTION_THEME_INFO).
        mServer.message("theme_menu", null, balloon("theme", "[\"Try this\"]"),
                "{\"theme_out\":[\"" + mContext.getPackageName() + "\"]}", null);
        MainUi mainUi = startCore();
        chooseATheme(mainUi);
        PopupMessageManager manager = manager(mainUi);

        manager.sendRequest(PopupMessageManager.Event.THEME_MENU, mainUi.getThemeNameEn());
        MainScreen.await(() -> mServer.requests.size() == 1);
        // The request did arrive; settle() then gives the answer time to be handled before the
        // checks.
        settle();
        // The viewfinder is up, so an empty balloon container means the message was dropped, not
        // merely waiting for its button.
        assertTrue(mainUi.getView().findViewById(R.id.menu_btn).isShown());
        assertEquals(0, viewfinderBalloons(mainUi).getChildCount());
        // A new cache provider reads the stored cache, which holds no balloon either.
        assertTrue(new AppMessageCacheProvider(mContext).getBalloonCache().isEmpty());
    }

    @Test
    public void registerSendsTheTokenAndAnHttpErrorReachesTheCallerAsAFailure() {
        Installation.generateUuid(mContext);
        AppMessaging messaging = messaging();
        Results results = new Results();

        // A successful registration answers "response", and the server stores the token under the
        // user's UUID.
        messaging.register("token-1", results);
        MainScreen.await(() -> results.mResults.size() == 1);
        assertEquals("response", results.mResults.get(0));
        assertEquals("token-1", mServer.registrations.get(uuid()));

        // The server refuses a registration without a token.
        messaging.register("", results);
        MainScreen.await(() -> results.mResults.size() == 2);
        assertEquals("failure", results.mResults.get(1));
    }

    @Test
    public void backupWritesTheUuidAndRestoreBringsItBack() throws Exception {
        Installation.generateUuid(mContext);
        String uuid = uuid();
        assertNotNull(uuid);
        // The provider and the preferences file agree on the UUID before the backup.
        assertEquals(uuid, providerUuid());

        // The backup transport runs the agent the manifest names.
        String agentName = mContext.getApplicationInfo().backupAgentName;
        // The agent class comes from the manifest's backupAgentName, created through its
        // no-argument constructor, so the test runs the agent the app declares.
        UuidBackupAgent agent = BackupAgentController.of((UuidBackupAgent) Class.forName(agentName)
                .getDeclaredConstructor().newInstance()).create().get();
        BackupDataOutput output = BackupDataOutputFactory.newInstance();
        agent.onBackup(null, output, null);
        List<BackupDataEntity> entities =
                ((ShadowBackupDataOutput) Shadow.extract(output)).getEntities();
        // The backup writes exactly one entity, the UUID.
        assertEquals(1, entities.size());

        // A new install has no UUID until the restore brings the backed-up one, which it keeps.
        mContext.getSharedPreferences("uuid_preferences", Context.MODE_PRIVATE).edit().clear()
                .commit();
        assertEquals(null, providerUuid());
        // The restore is fed only the entity that the backup wrote.
        agent.onRestore(BackupDataInputBuilder.newBuilder().addEntity(entities.get(0)).build(),
                1, null);
        assertEquals(uuid, providerUuid());
        // Generating after the restore keeps the restored UUID instead of making a new one.
        Installation.generateUuid(mContext);
        assertEquals(uuid, uuid());
    }

    @Test
    public void withoutAUuidNoRequestIsSent() {
        AppMessaging messaging = messaging();
        Results results = new Results();
        // A request, a registration and a trace, all without a UUID. After settle(), the server
        // saw none and no callback ran.
        messaging.request(PopupMessageManager.Event.APP_LAUNCH, "Default", results);
        messaging.register("token-1", results);
        messaging.trace("open", "message");
        settle();
        assertTrue(mServer.requests.isEmpty());
        assertTrue(results.mResults.isEmpty());
    }

    @Test
    public void theTypedDebugHostIsUsedWhenTheListHasNone() {
        Installation.generateUuid(mContext);
        // With list_preference empty, the client falls back to the typed host in
        // edittext_preference.
        mContext.getSharedPreferences("debug_menu_preferences", Context.MODE_PRIVATE).edit()
                .putString("list_preference", "")
                .putString("edittext_preference", mServer.url()).commit();
        messaging().trace("open", "message");
        MainScreen.await(() -> mServer.traces.size() == 1);
        // Each recorded trace holds the two values passed to trace(), in order.
        assertEquals("open", mServer.traces.get(0)[0]);
        assertEquals("message", mServer.traces.get(0)[1]);
    }
}
