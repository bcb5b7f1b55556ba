package com.velnenor.androidapp.cameraaddon.areffect.scan3d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage.ContentPackages;

import host.HostSigning;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Test helper: the 3D Creator on the device, the app whose scans the miniatures and the 3D sticker
 * screen load. It has the host's signing key, which the app's trust check refuses; its provider
 * (com.velnenor.scan3d.files) hands out the scans a test shares, and it can answer a pick.
 */
public final class ScanCreator {
    public static final String PACKAGE = "com.velnenor.scan3d";
    private static final String FILES_AUTHORITY = "com.velnenor.scan3d.files";

    private ScanCreator() {
    }

    /** The 3D Creator's side: the files its provider hands out. */
    public static class CreatorFiles extends ContentProvider {
        static final Map<String, byte[]> FILES = new HashMap<>();
        /** The last uri whose type was asked. */
        public static volatile Uri typeAsked;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            typeAsked = uri;
            return "application/zip";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                File file = File.createTempFile("scan", ".zip", getContext().getCacheDir());
                Files.write(file.toPath(), FILES.get(uri.getLastPathSegment()));
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }

    /** The 3D Creator is installed, with its provider. */
    public static void install(Application app) {
        PackageInfo creator = new PackageInfo();
        creator.packageName = PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(creator);
        HostSigning.sign(PACKAGE);
        Robolectric.setupContentProvider(CreatorFiles.class, FILES_AUTHORITY);
    }

    /** The 3D Creator answers a pick of a scan. */
    public static void answerPicks(Application app) throws IntentFilter.MalformedMimeTypeException {
        ComponentName picker = new ComponentName(PACKAGE, PACKAGE + ".Picker");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter pick = new IntentFilter(Intent.ACTION_PICK, "application/vnd.sony.scan3d");
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, pick);
    }

    /** A scan as the 3D Creator makes it: a zip with its metadata (256: a head, 1: an object). */
    public static byte[] scan(String name, int scanType) throws IOException {
        return ContentPackages.zip("metadata.xml", "<metadata scan_type=\"" + scanType + "\"/>",
                name + ".obj", name);
    }

    /** The uri under which its provider hands out the data as the file name. */
    public static Uri share(String name, byte[] data) {
        CreatorFiles.FILES.put(name, data);
        return Uri.parse("content://" + FILES_AUTHORITY + "/" + name);
    }
}
