package com.velnenor.androidapp.cameraaddon.areffect.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.velnenor.androidapp.cameraaddon.areffect.AREffectApp;
import com.velnenor.androidapp.cameraaddon.areffect.MainScreen;
import com.velnenor.androidapp.cameraaddon.areffect.R;
import com.velnenor.androidapp.cameraaddon.areffect.arclient.Installation;
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.StickerMainActivity;
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage.ContentPackages;

import host.HostKeyStore;
import host.MessagingServer;
import host.ResourceServer;
import host.ShadowGoogleApiAvailability;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push notifications: a push delivered as the platform does (a c2dm RECEIVE broadcast to the app)
 * checked against the device, its document fetched from the resource server stand-in over pinned
 * TLS and posted; the tap handled by NotificationService; the theme-install notice; the
 * xperiaservices deactivation; the token registration with the messaging server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application mContext = RuntimeEnvironment.getApplication();
    private ResourceServer mServer;
    private MessagingServer mMessagingServer;
    private MainScreen mScreen;

    @Before
    public void setUp() {
        HostKeyStore.install();
    }

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.close();
        }
        if (mMessagingServer != null) {
            mMessagingServer.close();
        }
        if (mScreen != null) {
            mScreen.destroy();
        }
    }

    private static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Serves a message document at /message.json with its picture and icon; returns its url. */
    private String serveMessage(String type, String packageKey, String packageId) throws IOException {
        return serveMessage(type, "\"" + packageKey + "\":\"" + packageId + "\"");
    }

    /** The same, with the package fields given as JSON members. */
    private String serveMessage(String type, String packageFields) throws IOException {
        if (mServer == null) {
            mServer = new ResourceServer();
        }
        String document = "{\"msg_type\":\"" + type + "\",\"id\":\"m1\","
                + "\"image_url\":\"" + mServer.url() + "/image.png\","
                + "\"icon_url\":\"" + mServer.url() + "/icon.png\","
                + packageFields + ","
                + "\"message\":{\"default\":{\"title\":\"New stickers\","
                + "\"description\":\"Snow for your photos\"}}}";
        mServer.put("/message.json", document.getBytes(StandardCharsets.UTF_8))
                .put("/image.png", png(0x3366cc)).put("/icon.png", png(0xcc3333));
        return mServer.url() + "/message.json";
    }

    /** Message ids: firebase-messaging drops a message whose id it has lately had. */
    private static int sMessages;

    /**
     * A push as the platform delivers it: Play services sends the app an ordered c2dm RECEIVE
     * broadcast with the message's data; firebase-messaging's receiver (which asks its sender for
     * the SEND permission) starts the app's messaging service for it, here a high-priority message
     * (FLAG_RECEIVER_FOREGROUND: started, not bound); the system then runs that start. Robolectric
     * sends a broadcast from the app's own context, so the app holds the sender's permission here.
     * Returns once the service has handled the push.
     */
    private void push(String url, String constraints) {
        shadowOf(mContext).grantPermissions("com.google.android.c2dm.permission.SEND");
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(mContext.getPackageName()).addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("from", "1234").putExtra("google.message_id", "0:" + ++sMessages)
                .putExtra("id", "m1").putExtra("url", url);
        if (constraints != null) {
            receive.putExtra("constraints", constraints);
        }
        mContext.sendOrderedBroadcast(receive, null);

        // (a start of Play services for the receiver's acknowledgement, none here, may come first)
        ComponentName listener = new ComponentName(mContext, FcmMessageListenerService.class);
        Intent[] start = new Intent[1];
        MainScreen.await(() -> {
            Intent started = shadowOf(mContext).getNextStartedService();
            if (started != null && listener.equals(started.getComponent())) {
                start[0] = started;
            }
            return start[0] != null;
        });
        FcmMessageListenerService service = Robolectric.buildService(
                FcmMessageListenerService.class, start[0]).create().startCommand(0, 1).get();
        MainScreen.await(() -> shadowOf(service).isStoppedBySelf());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private SharedPreferences general() {
        return mContext.getSharedPreferences("general_shared_preferences", Context.MODE_PRIVATE);
    }

    @Test
    public void aPushWhoseConstraintsHoldIsPostedWithItsTitleTextAndIcon() throws Exception {
        String own = mContext.getPackageName();
        // The app is installed and is itself a theme (its receiver answers ACTION_THEME_INFO).
        push(serveMessage("news", "pckg_id", "com.example.news"), "{\"app_in\":[\"" + own + "\"],"
                + "\"app_out\":[\"com.example.absent\"],\"theme_in\":[\"" + own + "\"],"
                + "\"theme_out\":[\"com.example.absent\"]}");

        MainScreen.await(() -> !notifications().isEmpty());
        Notification notification = notifications().get(0);
        assertEquals("New stickers", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Snow for your photos", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("channel1", notification.getChannelId());
        assertEquals(8, notification.getLargeIcon().loadDrawable(mContext).getIntrinsicWidth());
        assertEquals(Arrays.asList("/message.json", "/image.png", "/icon.png"),
                Arrays.asList(mServer.requests.stream().map(r -> r.path).toArray()));
    }

    @Test
    public void aNullInAFieldThatTheMessageDoesNotUseIsIgnored() throws Exception {
        // A news message whose sticker package the server left null.
        push(serveMessage("news", "\"pckg_id\":\"com.example.news\",\"dl_pckg_id\":null"), null);
        MainScreen.await(() -> !notifications().isEmpty());
    }

    @Test
    public void aPushWhoseAppOutAppIsInstalledIsNeitherFetchedNorPosted() throws Exception {
        push(serveMessage("news", "pckg_id", "com.example.news"),
                "{\"app_out\":[\"com.example.absent\",\"" + mContext.getPackageName() + "\"]}");

        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mServer.requests.isEmpty());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void afterASecondPushTheFirstNotificationsTapStillOpensItsOwnStorePage() throws Exception {
        push(serveMessage("news", "pckg_id", "com.example.first"), null);
        MainScreen.await(() -> notifications().size() == 1);
        Notification first = notifications().get(0);
        push(serveMessage("news", "pckg_id", "com.example.second"), null);
        MainScreen.await(() -> notifications().size() == 2);

        first.contentIntent.send();
        Robolectric.buildService(NotificationService.class, shadowOf(mContext).getNextStartedService())
                .create().startCommand(0, 1);
        assertEquals(Uri.parse("market://details?id=com.example.first"),
                shadowOf(mContext).getNextStartedActivity().getData());
    }

    @Test
    public void tappingAStickerNotificationOpensTheStickerScreenWithThePackagesToUpdate()
            throws Exception {
        mServer = ContentPackages.serve(mContext);
        ContentPackages.bindService(mContext);
        push(serveMessage("sticker", "dl_pckg_id", ContentPackages.NAME), null);

        // The package set is checked before the notification is posted.
        MainScreen.await(() -> !notifications().isEmpty());
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        Robolectric.buildService(NotificationService.class, tap).create().startCommand(0, 1);

        Intent started = shadowOf(mContext).getNextStartedActivity();
        assertEquals(new ComponentName(mContext, StickerMainActivity.class), started.getComponent());
        assertEquals(ContentPackages.NAME, started.getStringExtra("dl_package_id"));
        assertEquals(Arrays.asList(ContentPackages.NAME),
                started.getSerializableExtra("update_package_names"));
        assertEquals(Arrays.asList(false), started.getSerializableExtra("update_package_flags"));
    }

    /**
     * Installs a theme package: it asks for the theme permission, answers ACTION_THEME_INFO and
     * ships its theme information and icon (built as the app is, with the same resources); then
     * hands the PACKAGE_ADDED broadcast to the app's receiver of it.
     */
    private void installTheme(String packageName) throws Exception {
        PackageInfo theme = new PackageInfo();
        theme.packageName = packageName;
        theme.requestedPermissions = new String[] {"com.velnenor.areffect.permission.THEME"};
        theme.applicationInfo = new ApplicationInfo();
        theme.applicationInfo.packageName = theme.packageName;
        theme.applicationInfo.sourceDir = mContext.getApplicationInfo().sourceDir;
        theme.applicationInfo.publicSourceDir = mContext.getApplicationInfo().publicSourceDir;
        shadowOf(mContext.getPackageManager()).installPackage(theme);
        ComponentName info = new ComponentName(theme.packageName, packageName + ".Info");
        ActivityInfo receiver = shadowOf(mContext.getPackageManager()).addReceiverIfNotPresent(info);
        receiver.metaData = new Bundle();
        receiver.metaData.putInt("com.velnenor.areffect.META_KEY_THEME_INFO_RES_ID", R.xml.theme_info);
        receiver.metaData.putInt("com.velnenor.areffect.META_KEY_THEME_ICON_RES_ID.icon",
                R.drawable.icon_tutorial);
        shadowOf(mContext.getPackageManager()).addIntentFilterForReceiver(info,
                new IntentFilter("com.velnenor.areffect.ACTION_THEME_INFO"));

        // Robolectric registers manifest receivers by their actions alone, so the broadcast with
        // its package: data is handed to the receiver that the manifest names for it.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + theme.packageName));
        for (ResolveInfo resolved : mContext.getPackageManager().queryBroadcastReceivers(added, 0)) {
            if (mContext.getPackageName().equals(resolved.activityInfo.packageName)) {
                ((BroadcastReceiver) Class.forName(resolved.activityInfo.name)
                        .getDeclaredConstructor().newInstance()).onReceive(mContext, added);
            }
        }
    }

    @Test
    public void installingTwoThemePackagesPostsTwoNoticesThatLaunchTheirOwnThemes() throws Exception {
        installTheme("com.example.theme");
        Thread.sleep(2);   // a notice's id is the time in ms
        installTheme("com.example.other");

        assertEquals(2, notifications().size());
        List<String> launched = new ArrayList<>();
        for (Notification notification : notifications()) {
            assertEquals("AR Effect", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(mContext.getString(R.string.text_notification_launch_message),
                    notification.extras.getString(Notification.EXTRA_TEXT));
            Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(new ComponentName(mContext, AREffectApp.class), launch.getComponent());
            assertEquals("com.velnenor.androidapp.cameraaddon.areffect.action.LAUNCH_THEME",
                    launch.getAction());
            assertTrue(launch.getBooleanExtra(
                    "com.velnenor.androidapp.cameraaddon.areffect.extra.FETCH_THEME", false));
            launched.add(launch.getStringExtra(
                    "com.velnenor.androidapp.cameraaddon.areffect.extra.TARGET_THEME"));
        }
        assertEquals(new HashSet<>(Arrays.asList("com.example.theme", "com.example.other")),
                new HashSet<>(launched));
    }

    @Test
    public void deactivatingTheServicesClearsTheUuidAndTheTokens() {
        Installation.generateUuid(mContext);
        general().edit().putString("gcm_token", "t").putBoolean("gcm_token_refresh", false).commit();

        mContext.sendBroadcast(new Intent(
                "com.velnenor.xperiaservices.intent.action.ACTION_DEACTIVATE_SERVICE"));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(mContext.getSharedPreferences("uuid_preferences", Context.MODE_PRIVATE)
                .getString("PREF_UUID", null));
        assertFalse(general().contains("gcm_token") || general().contains("gcm_token_refresh"));
        assertEquals(0, general().getInt("activated_xperia_service", -1));
    }

    @Test
    public void gcmRegistrationStoresTheTokenThatTheServerAccepted() {
        // The typed debug host (an empty list value) is the stand-in, with its sender id.
        mMessagingServer = new MessagingServer("YOUR_API_SECRET_DEV");
        mContext.getSharedPreferences("debug_menu_preferences", Context.MODE_PRIVATE).edit()
                .putString("list_preference", "")
                .putString("edittext_preference", mMessagingServer.url()).commit();
        Installation.generateUuid(mContext);
        String uuid = mContext.getSharedPreferences("uuid_preferences", Context.MODE_PRIVATE)
                .getString("PREF_UUID", null);

        // A device with Play services and no token stored: when the core's UI comes up (behind the
        // signature check), GcmRegister starts the registration, which the system then runs.
        ShadowGoogleApiAvailability.setResult(ConnectionResult.SUCCESS);
        mScreen = MainScreen.launch();
        mScreen.startCore();
        Intent registration = null;
        for (Intent started = shadowOf(mContext).getNextStartedService(); started != null;
                started = shadowOf(mContext).getNextStartedService()) {
            if (new ComponentName(mContext, GcmRegistrationService.class).equals(started.getComponent())) {
                registration = started;
            }
        }
        assertNotNull(registration);
        Robolectric.buildService(GcmRegistrationService.class, registration).create().startCommand(0, 1);

        MainScreen.await(() -> general().contains("gcm_token"));
        String token = general().getString("gcm_token", null);
        assertEquals(token, mMessagingServer.registrations.get(uuid));
        assertFalse(general().getBoolean("gcm_token_refresh", true));
    }
}
