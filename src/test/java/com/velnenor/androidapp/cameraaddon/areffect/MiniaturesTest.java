package com.velnenor.androidapp.cameraaddon.areffect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drararel.kmy.KmyScan3d;
import com.drararel.kmy.ShadowKmyScan3d;
import com.velnenor.androidapp.cameraaddon.areffect.scan3d.SaveReceiveDataRunnable;
import com.velnenor.androidapp.cameraaddon.areffect.scan3d.ScanCreator;
import com.velnenor.androidapp.cameraaddon.areffect.scan3d.ScanMainUi;
import com.velnenor.androidapp.cameraaddon.areffect.scan3d.ScanProvider;
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage.ContentPackages;
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage.DownloadPackageManager;

import host.ResourceServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The miniatures scene (theme avt001): scanned heads received, stored, shown and removed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class MiniaturesTest {
    private Application mContext;
    private MainScreen mScreen;
    private AREffectApp mApp;
    private ResourceServer mServer;

    @Before
    public void setUp() {
        // The shared dialog of an earlier test in this process is gone.
        ArEffectDialog.getInstance().forceClose();
        // A device where the app was set up before: terms, permission note and tutorial done.
        mContext = RuntimeEnvironment.getApplication();
        MainScreen.returningUser();
        shadowOf(mContext).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // No network: the package set check is skipped.
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // The 3D Creator is installed; it has the host's signing key, which the trust check refuses.
        ScanCreator.install(mContext);
        ContentPackages.bindService(mContext);
    }

    @After
    public void tearDown() {
        // The app is closed, as the user leaves it; the core's UI is gone with it.
        if (mScreen != null) {
            mScreen.destroy();
        }
        if (mServer != null) {
            mServer.close();
        }
    }

    /** Starts the app with an intent and goes on behind the signature check. */
    private MainUi start(Intent intent) {
        mScreen = MainScreen.launch(intent);
        mApp = mScreen.app;
        return mScreen.startCore();
    }

    private static ScanMainUi scanMainUi(MainUi mainUi) throws ReflectiveOperationException {
        Field field = MainUi.class.getDeclaredField("mScanMainUi");
        field.setAccessible(true);
        return (ScanMainUi) field.get(mainUi);
    }

    /** A scan of a head, as the 3D Creator makes it. */
    private static byte[] scan(String name) throws IOException {
        return ScanCreator.scan(name, 256);
    }

    private List<String[]> heads() {
        List<String[]> rows = new ArrayList<>();
        try (Cursor c = mContext.getContentResolver().query(ScanProvider.Companion.getSCAN_CONTENT_URI(),
                new String[] {"_id", "body_id", "file_name"}, null, null, null)) {
            while (c.moveToNext()) {
                rows.add(new String[] {c.getString(0), c.getString(1), c.getString(2)});
            }
        }
        return rows;
    }

    /** Heads stored before the app starts (a null data: its file is missing). */
    private int[] storeHeads(byte[]... datas) throws IOException {
        int[] ids = new int[datas.length];
        for (int i = 0; i < datas.length; i++) {
            ContentValues values = new ContentValues();
            values.put("body_id", i + 1);
            values.put("motion_id", new int[] {3, 4, 5, 6, 0}[i]);
            values.put("facerig_name", "None");
            Uri uri = mContext.getContentResolver().insert(ScanProvider.Companion.getSCAN_CONTENT_URI(), values);
            ids[i] = Integer.parseInt(uri.getLastPathSegment());
            if (datas[i] != null) {
                String[] head = heads().get(i);
                Files.write(new File(mContext.getFilesDir(), head[2]).toPath(), datas[i]);
            }
        }
        return ids;
    }

    /** Starts the app from the launcher and picks the miniatures in the theme selector. */
    private ScanMainUi startMiniatures() throws ReflectiveOperationException {
        MainUi mainUi = start(mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName()));
        mScreen.choose(mApp.getString(R.string.theme_minitures));
        return scanMainUi(mainUi);
    }

    private String popupText() {
        return ((TextView) mScreen.popup().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void aScanSentToTheAppBecomesAStoredHeadShownInTheScene() throws Exception {
        byte[] data = scan("me");
        Uri uri = ScanCreator.share("me.zip", data);
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, uri).setPackage(mContext.getPackageName());
        assertEquals(AREffectApp.class.getName(), mContext.getPackageManager()
                .resolveActivity(send, 0).activityInfo.name);

        MainUi mainUi = start(send);
        ScanMainUi scan = scanMainUi(mainUi);
        assertNotNull(scan);
        // The sender's signature is not the 3D Creator's: its scan is refused.
        assertTrue(ShadowLog.getLogsForTag("AR_effect").stream()
                .anyMatch(log -> "3d scan app is not trusted".equals(log.msg)));

        // Behind that check, as saveReceiveData goes on.
        new Thread(new SaveReceiveDataRunnable(scan, mApp, uri, KmyScan3d.getUriMimeType("application/zip"))).start();
        MainScreen.await(() -> heads().size() == 1 && !ShadowKmyScan3d.objectIds().isEmpty());
        String[] head = heads().get(0);
        assertArrayEquals(data, Files.readAllBytes(new File(mContext.getFilesDir(), head[2]).toPath()));
        int id = Integer.parseInt(head[0]);
        assertArrayEquals(data, ShadowKmyScan3d.object(id));
        MainScreen.await(() -> !scan.getBodies().isEmpty());
    }

    @Test
    public void aHeadScanWhoseMetadataTagWrapsIsTakenForAHead() throws Exception {
        ScanMainUi scan = startMiniatures();
        Uri uri = ScanCreator.share("wrapped.zip", ContentPackages.zip("metadata.xml",
                "<metadata\nscan_type=\"256\"/>", "me.obj", "me"));
        new Thread(new SaveReceiveDataRunnable(scan, mApp, uri, KmyScan3d.MIME_TYPE_ZIP)).start();
        // A head wears one of the bodies; an object would keep none (0).
        MainScreen.await(() -> ShadowKmyScan3d.objectIds().stream()
                .anyMatch(id -> KmyScan3d.getCurrentBody(id) != 0));
    }

    @Test
    public void storedHeadsAreShownWithTheirOwnDataAndRemovingOneDeletesRowAndFile() throws Exception {
        byte[] first = scan("first");
        byte[] third = scan("third");
        // The second head's file is lost: it is not shown, and the third keeps its own data.
        int[] ids = storeHeads(first, null, third);
        ScanMainUi scan = startMiniatures();
        assertNotNull(scan);
        MainScreen.await(() -> ShadowKmyScan3d.objectIds().size() == 2);
        assertArrayEquals(first, ShadowKmyScan3d.object(ids[0]));
        assertNull(ShadowKmyScan3d.object(ids[1]));
        assertArrayEquals(third, ShadowKmyScan3d.object(ids[2]));

        // Touching the third head selects it; its remove button asks, and removing deletes it.
        File file = new File(mContext.getFilesDir(), heads().get(2)[2]);
        ShadowKmyScan3d.tap(ids[2]);
        MainScreen.idle();
        View selectView = mApp.findViewById(R.id.object_select_view);
        assertEquals(View.VISIBLE, selectView.getVisibility());
        mScreen.click(selectView.findViewById(R.id.remove_scan_object));
        assertEquals(mApp.getString(R.string.label_minitures_remove_dialog_text), popupText());
        mScreen.clickInPopup(R.id.button);
        MainScreen.await(() -> heads().size() == 2);
        assertFalse(file.exists());
        assertNull(ShadowKmyScan3d.object(ids[2]));
        assertEquals(View.GONE, selectView.getVisibility());
    }

    @Test
    public void theAddButtonPicksFromThe3dCreatorAndASixthHeadIsRefused() throws Exception {
        ScanCreator.answerPicks(mContext);
        storeHeads(scan("1"), scan("2"), scan("3"), scan("4"));
        ScanMainUi scan = startMiniatures();
        MainScreen.await(() -> ShadowKmyScan3d.objectIds().size() == 4);

        // "+" opens the picker; its result reaches the miniatures (which read the picked type).
        View add = mApp.findViewById(R.id.add_scan_object);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        ShadowActivity.IntentForResult request = shadowOf(mApp).getNextStartedActivityForResult();
        assertEquals(ScanCreator.PACKAGE, request.intent.getPackage());
        assertEquals(2, request.requestCode);
        byte[] fifth = scan("5");
        Uri uri = ScanCreator.share("5.zip", fifth);
        shadowOf(mApp).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        MainScreen.idle();
        assertEquals(uri, ScanCreator.CreatorFiles.typeAsked);
        // Behind the sender check, the fifth head is added.
        new Thread(new SaveReceiveDataRunnable(scan, mApp, uri, KmyScan3d.MIME_TYPE_ZIP)).start();
        MainScreen.await(() -> heads().size() == 5 && ShadowKmyScan3d.objectIds().size() == 5);

        // A sixth is refused, from the button and when one is received.
        mScreen.click(add);
        assertNull(shadowOf(mApp).getNextStartedActivityForResult());
        String crowded = String.format(Locale.US,
                mApp.getString(R.string.label_minitures_hint_too_crowded_text), 5);
        assertEquals(crowded, popupText());
        mScreen.clickInPopup(R.id.button);
        new Thread(new SaveReceiveDataRunnable(scan, mApp, uri, KmyScan3d.MIME_TYPE_ZIP)).start();
        MainScreen.await(() -> mScreen.popup() != null && crowded.equals(popupText()));
        assertEquals(5, heads().size());
    }

    @Test
    public void aContentPackageIsCheckedDownloadedForAHeadAndDeletedAgain() throws Exception {
        // Online, with the app pointed at the resource server stand-in.
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        mServer = ContentPackages.serve(mContext);
        int head = storeHeads(scan("me"))[0];
        startMiniatures();
        DownloadPackageManager packages = DownloadPackageManager.getInstance();
        // Starting the miniatures checks the package set: its body is listed, to be downloaded.
        ViewGroup bodies = (ViewGroup) ((ViewGroup) mApp.findViewById(R.id.styleSelector)
                .findViewById(R.id.bodySelector).findViewById(R.id.scanHorizontalSelector)).getChildAt(0);
        MainScreen.await(() -> bodies.getChildCount() == 6);
        assertTrue(packages.getBodies().containsKey(ContentPackages.BODY));
        assertFalse(packages.getAvailableBodyIdList().contains(ContentPackages.BODY));

        // Touching the head shows its styles; picking that body asks before downloading.
        MainScreen.await(() -> ShadowKmyScan3d.object(head) != null);
        ShadowKmyScan3d.tap(head);
        MainScreen.idle();
        assertEquals(View.VISIBLE, mApp.findViewById(R.id.styleSelector).getVisibility());
        bodies.getChildAt(5).performClick();
        MainScreen.await(() -> mScreen.popup() != null && popupText().endsWith("Free to use\n"));
        assertTrue(popupText().contains(mApp.getString(R.string.desc_sticker_confirm_download_network)));
        mScreen.clickInPopup(R.id.button);
        // Downloaded, reloaded into the catalogue, and the head wears it.
        MainScreen.await(() -> packages.getAvailableBodyIdList().contains(ContentPackages.BODY)
                && KmyScan3d.getCurrentBody(head) == ContentPackages.BODY);
        File zip = new File(mContext.getFilesDir(), "download/" + ContentPackages.NAME + ".zip");
        assertTrue(zip.exists());
        assertTrue(new File(mContext.getFilesDir(), "download/sound/bell.ogg").exists());

        // A long press deletes it again: the head gets another body.
        bodies.getChildAt(5).performLongClick();
        MainScreen.idle();
        assertEquals(mApp.getString(R.string.desc_sticker_confirm_delete_package), popupText());
        mScreen.clickInPopup(R.id.button);
        MainScreen.await(() -> !packages.getAvailableBodyIdList().contains(ContentPackages.BODY)
                && KmyScan3d.getCurrentBody(head) != ContentPackages.BODY);
        assertFalse(zip.exists());
    }
}
