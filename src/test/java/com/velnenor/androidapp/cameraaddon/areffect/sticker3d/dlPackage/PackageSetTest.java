/*
 * Exercises the package set download check under Robolectric against a local resource server that
 * setUp starts and tearDown closes. One shared callback counts outcomes in a single counter: each
 * completion adds 1 and each failure adds 100, so a test waits for an exact total to learn which
 * outcome arrived. Tests read what the app recorded through its package set content provider and
 * compare it with a CRC32 computed here. They cover a corrupted file, an unreachable server, a
 * meta file whose body lacks an id, and a zip entry that climbs out of the download folder.
 */
package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.androidapp.cameraaddon.areffect.PreferencesProvider;
import com.velnenor.androidapp.cameraaddon.areffect.Util;
import com.velnenor.androidapp.cameraaddon.areffect.common.Tuple;

import host.ResourceServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The package set check as the notification side runs it (PackageSetDownloader.checkPackageSet). */
@RunWith(RobolectricTestRunner.class)
public class PackageSetTest {
    private final Application mContext = RuntimeEnvironment.getApplication();
    private ResourceServer mServer;
    /**
     * Totals tell outcomes apart: 2 is two completions, 100 is one failure and no completion, 101
     * would be one of each; JUnit makes a new instance per test, so it starts at 0 in each.
     */
    private final AtomicInteger mChecks = new AtomicInteger();
    private final PackageSetDownloader.PackageSetCheck mCallback = new PackageSetDownloader.PackageSetCheck() {
        @Override
        public void onCompleted(boolean isUpdated, ArrayList<Tuple<String, Boolean>> packageList,
                String packageName) {
            mChecks.incrementAndGet();
        }

        @Override
        public void onFailed() {
            mChecks.addAndGet(100);
        }
    };

    @Before
    public void setUp() throws Exception {
        // The server handle is kept so tearDown can close it, and so a test can close it early or
        // replace a file it serves.
        mServer = ContentPackages.serve(mContext);
        ContentPackages.bindService(mContext);
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    /**
     * Reads one column of the package set row whose filename equals file, giving the first
     * matching row's value or null when no row matches; try-with-resources closes the cursor.
     */
    private String recorded(String file, String column) {
        Uri uri = Uri.parse("content://" + PackageSetProvider.AUTHORITY + "/" + PackageSetProvider.PATH_PACKAGE_SET_TABLE);
        try (Cursor c = mContext.getContentResolver().query(uri, new String[] {column},
                "filename=?", new String[] {file}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The file's CRC32 as the app records it ("" for a missing file). */
    private static String crc32(File file) {
        try {
            CRC32 crc = new CRC32();
            crc.update(Files.readAllBytes(file.toPath()));
            // Long.toHexString drops leading zeros, so a CRC of 0x00ab12cd gives "ab12cd"; the
            // comparisons below expect the recorded checksum in this same form.
            return Long.toHexString(crc.getValue());
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    public void aCorruptedDownloadedFileFailsTheCrcCheck() throws Exception {
        PackageSetDownloader downloader = new PackageSetDownloader(mContext, progress -> null);
        downloader.checkPackageSet(mCallback);
        // The first check must finish before the downloaded meta file is inspected.
        ContentPackages.waitFor(() -> mChecks.get() == 1);
        File meta = new File(mContext.getFilesDir(), "download/" + ContentPackages.NAME + ".meta");
        // The checksum row can lag the callback, so the test polls until the recorded value equals
        // the CRC of the file on disk.
        ContentPackages.waitFor(() -> crc32(meta).equals(recorded(meta.getName(), "checksum")));
        // Every file of the package is recorded under the package's name.
        assertEquals(ContentPackages.NAME, recorded(meta.getName(), "package_name"));
        assertEquals(ContentPackages.NAME, recorded(ContentPackages.NAME + "_metainfo.zip", "package_name"));

        // Overwriting the meta file makes its CRC differ from the recorded one, which the second
        // check must detect.
        Files.write(meta.toPath(), "corrupted".getBytes(StandardCharsets.UTF_8));
        downloader.checkPackageSet(mCallback);
        // A total of exactly 2 means the second check completed; had it failed, the total would be
        // 101.
        ContentPackages.waitFor(() -> mChecks.get() == 2);
        assertTrue(Util.getBooleanFromPreferencesProvider(mContext.getContentResolver(),
                PreferencesProvider.GENERAL_CONTENT_URI, "occurred_file_check_error"));
        // The package set is deleted, so the corrupted file does not stay.
        ContentPackages.waitFor(() -> !meta.exists() || crc32(meta).equals(recorded(meta.getName(), "checksum")));
    }

    @Test
    public void theDownloadSizeIsZeroWhenTheServerCannotBeReached() throws Exception {
        // With the server closed nothing answers, and the size starts at -1 so the wait can tell a
        // reported 0 from no report yet.
        mServer.close();
        AtomicInteger size = new AtomicInteger(-1);
        new PackageSetDownloader(mContext, progress -> null).getDownloadResourceSize(ContentPackages.NAME,
                bytes -> {
                    size.set(bytes);
                    return null;
                });
        ContentPackages.waitFor(() -> size.get() == 0);
    }

    @Test
    public void aDownloadedMetaFileWithABodyWithoutAnIdIsSkippedAndTheCatalogueStillLoads() throws Exception {
        // A meta file whose body has a name but no id, next to a valid zip, is put in the download
        // folder before the scan.
        File download = new File(mContext.getFilesDir(), "download");
        download.mkdirs();
        Files.write(new File(download, "odd.meta").toPath(),
                "<package><body name=\"Odd\"/></package>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(download, "odd.zip").toPath(), ContentPackages.zip());
        DownloadPackageManager packages = DownloadPackageManager.getInstance();
        packages.findDlPackage(mContext, mContext.getAssets(), true);
        // The body id list must stay exactly 1 to 5, so the odd package adds no id and is not
        // reported as available.
        assertEquals(List.of(1, 2, 3, 4, 5), packages.getAvailableBodyIdList());
        assertFalse(packages.isAvailablePackage("odd"));
    }

    @Test
    public void aZipEntryOutsideTheDownloadFolderIsRefused() throws Exception {
        // The served metainfo zip now holds the valid meta plus an entry named ../escaped.txt; a
        // total of exactly 100 means the check failed without any completion.
        mServer.put("/" + ContentPackages.NAME + "_metainfo.zip", ContentPackages.zip(
                ContentPackages.NAME + ".meta", ContentPackages.META, "../escaped.txt", "out"));
        new PackageSetDownloader(mContext, progress -> null).checkPackageSet(mCallback);
        ContentPackages.waitFor(() -> mChecks.get() == 100);
        // The entry would resolve to the files folder, one level above download, if it had been
        // extracted.
        assertFalse(new File(mContext.getFilesDir(), "escaped.txt").exists());
    }
}
