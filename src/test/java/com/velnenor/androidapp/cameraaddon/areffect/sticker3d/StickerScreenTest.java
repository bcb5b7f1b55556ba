/*
 * Drives the 3D sticker screen under Robolectric through receiving a scan, customizing it, saving
 * a GIF, downloading and deleting a content package, picking a scan when none was sent, and the
 * first-run and storage gates. setUp builds one device state for every test: preferences with the
 * terms and network note accepted, storage stats and mount state, the write permission, no active
 * network, the 3D Creator with its provider, the media store provider and the bound download
 * service. Tests open the screen through start, which expects the sender to be refused, then call
 * load to run Load3dObjectThread directly. Waits poll through ContentPackages.waitFor, which idles
 * the main looper between polls, so work posted from other threads gets to run.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.drararel.kmy.KmyScan3d;
import com.drararel.kmy.ShadowKmyScan3d;
import com.google.android.material.tabs.TabLayout;
import com.velnenor.androidapp.cameraaddon.areffect.PreferencesProvider;
import com.velnenor.androidapp.cameraaddon.areffect.R;
import com.velnenor.androidapp.cameraaddon.areffect.Util;
import com.velnenor.androidapp.cameraaddon.areffect.permission.RequestPermissionActivity;
import com.velnenor.androidapp.cameraaddon.areffect.scan3d.ScanCreator;
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage.ContentPackages;
import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage.DownloadPackageManager;

import host.HostSigning;
import host.MediaStoreProvider;
import host.ResourceServer;
import host.ShadowGlView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** The 3D sticker screen: a scan loaded with a look, customized, saved as a GIF, its packages. */
@RunWith(RobolectricTestRunner.class)
public class StickerScreenTest {
    /** A decoration offered in the content package; its page is the third for a scanned head. */
    private static final int DECORATION = 5;
    /**
     * The application from RuntimeEnvironment; setUp and the tests shape its preferences,
     * permissions and package manager.
     */
    private Application mContext;
    /**
     * Set only by start, so tearDown skips the lifecycle calls for a test that never opened the
     * screen.
     */
    private ActivityController<StickerMainActivity> mController;
    /**
     * Set only by the download test; closed in tearDown so the server does not carry over into the
     * next test.
     */
    private ResourceServer mServer;

    @Before
    public void setUp() {
        // A device where the terms and the network note were accepted, offline, with storage.
        HostSigning.sign();
        // ShadowStatFs takes block count, free blocks and available blocks, so half of each volume
        // is free here; the storage test later drops the external volume to 10 blocks to reach the
        // memory-full dialog.
        ShadowStatFs.registerStats("/data", 100000, 50000, 50000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mContext = RuntimeEnvironment.getApplication();
        // These two keys are the ones the last test reads back through PreferencesProvider after
        // clearing them, which makes the Terms and CtaCheck dialogs appear; with them set here,
        // the other tests get straight to the screen.
        mContext.getSharedPreferences("general_shared_preferences", Context.MODE_PRIVATE).edit()
                .putInt("terms_confirmed_for_privacy", 1)
                .putBoolean("accepted_permission_description_dialog", true).commit();
        // With the permission granted, saving does not go to RequestPermissionActivity; the last
        // test denies it to see that path.
        shadowOf(mContext).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A null active network means offline, so no package download starts unless a test sets a
        // connected network, as the decoration test does.
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // The 3D Creator is installed; it has the host's signing key, which the trust check refuses.
        ScanCreator.install(mContext);
        // The saving test queries this provider for the row of the written GIF.
        MediaStoreProvider.install();
        // Binds the download service so the package set check started by the screen gets replies
        // on the main looper.
        ContentPackages.bindService(mContext);
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy run in lifecycle order; the idle that follows runs what the
        // teardown posted before the next test's setUp.
        if (mController != null) {
            mController.pause().stop().destroy();
            idle();
        }
        if (mServer != null) {
            mServer.close();
        }
    }

    /**
     * Runs the main looper's queued tasks; needed after clicks, dialog buttons and lifecycle calls
     * whose effects are posted rather than run inline.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 2000 times with 10 ms sleeps, about 20 seconds, idling the main looper each
     * time, then asserts the condition once more, so a timeout fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        ContentPackages.waitFor(condition);
    }

    /** A scan as the 3D Creator makes it: a zip with its metadata (256: a head, 1: an object). */
    private static Uri scan(String name, int scanType) throws IOException {
        return ScanCreator.share(name + ".zip", ScanCreator.scan(name, scanType));
    }

    /** The 3D Creator sends a scan to the screen; the sender's signature is refused. */
    private StickerMainActivity start(Uri uri) {
        // With a null uri, as in the pick test, the extra is present but null.
        Intent intent = new Intent(mContext, StickerMainActivity.class).putExtra(Intent.EXTRA_STREAM, uri);
        // setup() takes the activity through create, start and resume, so the trust check has
        // already run when it returns.
        mController = Robolectric.buildActivity(StickerMainActivity.class, intent).setup();
        idle();
        StickerMainActivity activity = mController.get();
        // Every test goes through these assertions, so each confirms the refusal and its log
        // message before driving the screen further.
        assertTrue(activity.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("AR_effect").stream()
                .anyMatch(log -> "3d scan app is not trusted".equals(log.msg)));
        return activity;
    }

    /** Behind the trust check, the screen loads the scan as it goes on. */
    private static void load(StickerMainActivity activity, Uri uri) throws InterruptedException {
        // Set by the completion callback on the loading thread and read by waitFor on the test
        // thread, hence an AtomicBoolean.
        AtomicBoolean loaded = new AtomicBoolean();
        // Running the load thread here does what the screen would do past the refused trust check,
        // with the same activity and uri.
        new Thread(new Load3dObjectThread(activity, uri, () -> {
            loaded.set(true);
            // The callback is a Kotlin function type returning Unit, so the lambda must return
            // Unit.INSTANCE.
            return Unit.INSTANCE;
        })).start();
        waitFor(loaded::get);
    }

    private static CustomizeStickerPagerAdapter adapter(StickerMainActivity activity) {
        // The pager's adapter class depends on the scan type, so callers cast or instanceof-check
        // the result.
        return (CustomizeStickerPagerAdapter) ((CustomizeStickerPager) activity
                .findViewById(R.id.customizeStickerPager)).getAdapter();
    }

    /** The items of a selector page, in id order. */
    private static ViewGroup items(StickerMainActivity activity, int selectorId) {
        View selector = activity.findViewById(selectorId);
        // The selector's first child wraps a container whose children are the item views; tests
        // pick an item by the index of its id in the manager's key list.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) selector).getChildAt(0)).getChildAt(0);
    }

    private static Menu menu(StickerMainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolBar)).getMenu();
    }

    @Test
    public void aScanSentToTheScreenIsLoadedWithARandomLook() throws Exception {
        // The same bytes are shared and later compared, so the engine and the kept file must have
        // received the exact zip.
        byte[] data = ScanCreator.scan("me", 256);
        Uri uri = ScanCreator.share("me.zip", data);
        StickerMainActivity activity = start(uri);
        load(activity, uri);

        // ShadowKmyScan3d.object(0) is compared with the shared bytes, which checks the engine was
        // handed the zip unchanged.
        assertArrayEquals(data, ShadowKmyScan3d.object(0));
        // A head is kept for the next start without a scan.
        assertArrayEquals(data, Files.readAllBytes(new File(activity.getFilesDir(), "sticker/scan.zip").toPath()));
        // A head (no glTF): body, motion, decoration and background tabs.
        assertTrue(adapter(activity) instanceof CustomizeStickerPagerAdapterForFaces);
        // Four tabs for a head; the decoration tab sits at index 2, which the decoration test
        // selects.
        assertEquals(4, ((TabLayout) activity.findViewById(R.id.customizePagerTabs)).getTabCount());
        // The engine wears a look of the catalogue, which the tabs show as selected.
        DownloadPackageManager packages = DownloadPackageManager.getInstance();
        // Index 0 is the one sticker the screen loaded; every engine query in these tests uses it.
        int body = KmyScan3d.getCurrentBody(0);
        assertTrue(packages.getBodies().get(body).isAvailable());
        assertEquals(body, adapter(activity).getSelectedBodyId());
        assertEquals(KmyScan3d.getCurrentMotion(0), adapter(activity).getSelectedMotionId());
        assertTrue(MotionManager.getInstance().getMotions().containsKey(KmyScan3d.getCurrentMotion(0)));
        assertEquals(KmyScan3d.getCurrentBackgroundId(0), adapter(activity).getSelectedBackgroundId());
        // Util.isDecember depends on the clock, so the seasonal checks below run only on some runs
        // of this test.
        if (Util.isDecember()) {
            assertTrue(packages.getBodies().get(body).getName().startsWith("xm"));
            assertTrue(MotionManager.getInstance().getDecorations().get(KmyScan3d.getCurrentDeco(0))
                    .getName().startsWith("xm"));
        }
    }

    @Test
    public void aBodyPickedInTheBodyTabIsWornAndLeavingAsksFirst() throws Exception {
        Uri uri = scan("me", 256);
        StickerMainActivity activity = start(uri);
        load(activity, uri);
        ((TabLayout) activity.findViewById(R.id.customizePagerTabs)).getTabAt(0).select();
        idle();

        // Key order of the body map is the order in which items are matched to selector children.
        List<Integer> ids = new ArrayList<>(DownloadPackageManager.getInstance().getBodies().keySet());
        // Takes the body after the current one, wrapping: with keys [1, 2, 11] and current 11,
        // index (2 + 1) % 3 = 0 gives body 1; it differs from the current body whenever there are
        // at least two.
        int other = ids.get((ids.indexOf(KmyScan3d.getCurrentBody(0)) + 1) % ids.size());
        items(activity, R.id.bodySelector).getChildAt(ids.indexOf(other)).performClick();
        assertEquals(other, KmyScan3d.getCurrentBody(0));
        assertEquals(other, adapter(activity).getSelectedBodyId());

        // The sticker was edited: back asks before discarding it.
        activity.onBackPressed();
        idle();
        // Back after an edit shows a fragment tagged EditDiscard instead of leaving.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("EditDiscard"));
    }

    @Test
    public void savingWritesAGifToTheAlbumFolderAndOffersToOpenIt() throws Exception {
        // An object turns: its GIF has 24 frames.
        Uri uri = scan("vase", 1);
        StickerMainActivity activity = start(uri);
        load(activity, uri);
        assertTrue(adapter(activity) instanceof CustomizeStickerPagerAdapterForObjects);
        // Save stays disabled until the scan is loaded, so the test waits for it before using the
        // menu.
        waitFor(() -> menu(activity).findItem(R.id.action_sticker_save).isEnabled());

        menu(activity).performIdentifierAction(R.id.action_sticker_save, 0);
        idle();
        // The frames are drawn on the GL thread.
        waitFor(() -> {
            // Each poll draws one frame so capturing advances; the loop ends once the GIF folder
            // holds exactly one file.
            ShadowGlView.draw(activity, 1);
            return new File(Util.getGifPath()).list() != null && new File(Util.getGifPath()).list().length == 1;
        });
        idle();
        // Taking index 0 relies on the wait above having seen exactly one file.
        File gif = new File(Util.getGifPath()).listFiles()[0];
        assertTrue(gif.getName().startsWith("3D_STICKER_"));
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            // Frame 23 is the last of 24, so reading it also checks all frames decode; width comes
            // from that frame, height from the first.
            assertEquals(24, reader.getNumImages(true));
            assertEquals(320, reader.read(23).getWidth());
            assertEquals(320, reader.getHeight(0));
        }
        // The first six bytes are the GIF89a signature of the format.
        assertEquals("GIF89a", new String(Files.readAllBytes(gif.toPath()), 0, 6, "US-ASCII"));

        // It is in the MediaStore, described by the screen's title.
        Uri row;
        // The row is found by its file path in the _data column.
        try (Cursor c = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id", "mime_type", "description", "bucket_id"}, "_data = ?",
                new String[] {gif.getAbsolutePath()}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("image/gif", c.getString(1));
            assertEquals(activity.getString(R.string.title_activity_sticker), c.getString(2));
            // In the bucket of the GIFs' folder, which the share below opens.
            assertEquals(gif.getParent().toLowerCase(Locale.US).hashCode(), c.getInt(3));
            // The row uri is the images table uri with the row's _id appended, which the snackbar
            // action must open.
            row = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + c.getLong(0));
        }

        // The snackbar's "open" shows it in a viewer.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        // Registers an activity answering ACTION_VIEW for image types, so the snackbar action has
        // somewhere to resolve.
        shadowOf(mContext.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataType("image/*");
        shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(viewer, view);
        View snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.text_sticker_snackbar_saved), ((TextView) snackbar).getText().toString());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // getNextStartedActivity removes the intent from the queue, so the share check below sees
        // only the next one.
        assertEquals(row, shadowOf(activity).getNextStartedActivity().getData());

        // Share opens the album at the folder of the GIFs.
        ComponentName album = new ComponentName("com.example.album", "com.example.album.Folder");
        shadowOf(mContext.getPackageManager()).addActivityIfNotPresent(album);
        IntentFilter folder = new IntentFilter(Intent.ACTION_VIEW);
        folder.addCategory(Intent.CATEGORY_DEFAULT);
        // The album activity matches the "album" scheme, the uri the share action builds with a
        // bucket_id query.
        folder.addDataScheme("album");
        shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(album, folder);
        menu(activity).performIdentifierAction(R.id.action_sticker_share, 0);
        assertEquals(String.valueOf(gif.getParent().toLowerCase(Locale.US).hashCode()),
                shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("bucket_id"));
    }

    @Test
    public void aDecorationIsDownloadedAfterConfirmingAndItsPackageDeletedOnLongPress() throws Exception {
        // Online, with the app pointed at the resource server stand-in, which offers a decoration.
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Serves a package whose .meta lists only the decoration with id DECORATION, under the
        // license text the dialog later shows.
        mServer = ContentPackages.serve(mContext, "<package name=\"" + ContentPackages.NAME
                + "\" license=\"Free to use\"><decoration name=\"Bell\" id=\"" + DECORATION + "\"/></package>");
        Uri uri = scan("me", 256);
        StickerMainActivity activity = start(uri);
        // Starting checks the package set: the decoration is listed, to be downloaded.
        waitFor(() -> MotionManager.getInstance().getDecorations().containsKey(DECORATION));
        // Listed but not available: its package is not downloaded yet.
        assertFalse(MotionManager.getInstance().getDecorations().get(DECORATION).isAvailable());
        load(activity, uri);

        // Picking it in the decoration tab (the third) asks before downloading.
        ((TabLayout) activity.findViewById(R.id.customizePagerTabs)).getTabAt(2).select();
        idle();
        List<Integer> ids = new ArrayList<>(MotionManager.getInstance().getDecorations().keySet());
        items(activity, R.id.decorationSelector).getChildAt(ids.indexOf(DECORATION)).performClick();
        // The confirmation message ends with the package's license followed by a newline.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("Free to use\n"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Downloaded, reloaded, and the head wears it as its decoration.
        File zip = new File(mContext.getFilesDir(), "download/" + ContentPackages.NAME + ".zip");
        // Both the package zip under files/download and the engine's decoration must show the
        // download finished and was applied.
        waitFor(() -> zip.exists() && KmyScan3d.getCurrentDeco(0) == DECORATION);
        assertTrue(MotionManager.getInstance().getDecorations().get(DECORATION).isAvailable());
        assertEquals(DECORATION, adapter(activity).getSelectedDecorationId());

        // A long press offers to delete the package; deleting it reopens the screen without it.
        items(activity, R.id.decorationSelector).getChildAt(ids.indexOf(DECORATION)).performLongClick();
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.desc_sticker_confirm_delete_package),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The screen reopening is detected as the controller holding a different activity.
        waitFor(() -> mController.get() != activity);
        assertFalse(zip.exists());
        assertFalse(MotionManager.getInstance().getDecorations().get(DECORATION).isAvailable());
    }

    @Test
    public void withoutAScanTheScreenOffersThe3dCreatorAndLoadsItsPick() throws Exception {
        // The 3D Creator answers a pick.
        ScanCreator.answerPicks(mContext);
        // A null uri means no scan was sent.
        StickerMainActivity activity = start(null);

        // Behind the trust check: no scan sent and none kept, so the screen offers the 3D Creator.
        new Thread(new Load3dObjectThread(activity, null, () -> Unit.INSTANCE)).start();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.text_select_3d_model), shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The pick goes out as a request for a result, aimed at the Creator's package.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScanCreator.PACKAGE, request.intent.getPackage());

        // The picked scan is loaded when the screen resumes: it meets the checks again.
        ShadowLog.clear();
        // The result is delivered while paused, so the screen handles the picked uri when it
        // resumes.
        mController.pause();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://elsewhere/me.zip")));
        // The picked uri's authority is not the Creator's provider, so resuming logs the uri
        // refusal.
        mController.resume();
        assertTrue(ShadowLog.getLogsForTag("AR_effect").stream()
                .anyMatch(log -> "3d scan uri is not trusted".equals(log.msg)));
    }

    @Test
    public void termsAndNetworkNoteComeFirstAndSavingNeedsStorageAndItsPermission() throws Exception {
        // Clearing both keys makes the first-run dialogs appear on start.
        mContext.getSharedPreferences("general_shared_preferences", Context.MODE_PRIVATE).edit().clear().commit();
        // Denied, so the last save attempt must go to the permission request.
        shadowOf(mContext).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StickerMainActivity activity = start(scan("vase", 1));

        // The terms are asked first, then the network note.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Terms"));
        // CtaCheck is absent until the terms are accepted, which proves the order.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CtaCheck"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("CtaCheck"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting both dialogs stores the same values setUp writes directly.
        assertEquals(1, Util.getIntegerFromPreferencesProvider(mContext.getContentResolver(),
                PreferencesProvider.GENERAL_CONTENT_URI, "terms_confirmed_for_privacy"));
        assertTrue(Util.getBooleanFromPreferencesProvider(mContext.getContentResolver(),
                PreferencesProvider.GENERAL_CONTENT_URI, "accepted_permission_description_dialog"));

        // Saving needs mounted storage with room, and the storage permission.
        MenuItem save = menu(activity).findItem(R.id.action_sticker_save);
        // Unmounted storage leads to the Storage dialog before any other check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.onOptionsItemSelected(save);
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Storage"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted but with 10 available blocks out of 100000, saving shows MemoryFull.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 10, 10);
        activity.onOptionsItemSelected(save);
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("MemoryFull"));
        // With room restored, only the missing permission blocks saving.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        activity.onOptionsItemSelected(save);
        assertEquals(RequestPermissionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The GIF folder was never created, so nothing was written.
        assertFalse(new File(Util.getGifPath()).exists());
    }
}
