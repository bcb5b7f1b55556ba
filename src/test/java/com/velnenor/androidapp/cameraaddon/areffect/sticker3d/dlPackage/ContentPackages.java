package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import host.HostKeyStore;
import host.HostTrust;
import host.ResourceServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;

/**
 * Test helper for the content packages: the package set a test serves from the resource server
 * stand-in, the app pointed at it, and the download service bound as on a device.
 */
public final class ContentPackages {
    /** The package the server offers; its name has an "_", as dated packages have. */
    public static final String NAME = "xmas_2019";
    /** The body it adds to the miniatures catalogue. */
    public static final int BODY = 11;
    /** The package's .meta file as the metainfo zip carries it. */
    public static final String META = "<package name=\"" + NAME + "\" license=\"Free to use\">"
            + "<body name=\"Santa\" id=\"" + BODY + "\"/></package>";

    private ContentPackages() {
    }

    /** A zip of (name, content) pairs; a null content for a folder entry. */
    public static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                Object data = entries[i + 1];
                if (data != null) {
                    zip.write(data instanceof String
                            ? ((String) data).getBytes(StandardCharsets.UTF_8) : (byte[]) data);
                }
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Serves default.xml, the package's metainfo (its .meta and icons, in a folder of their own)
     * and its resources (the package zip with its sounds), and points the app at the server.
     */
    public static ResourceServer serve(Context context) throws IOException {
        return serve(context, META);
    }

    /** The same package set, with the package's .meta file given. */
    public static ResourceServer serve(Context context, String meta) throws IOException {
        HostKeyStore.install();
        ResourceServer server = new ResourceServer();
        byte[] metainfo = zip(NAME + ".meta", meta, "icons/body_" + BODY + ".png", "icon",
                "icons/santa/", null, "icons/santa/hat.png", "hat");
        byte[] resources = zip(NAME + ".zip", zip("sound/", null, "sound/bell.ogg", "bell"),
                NAME + ".zipinfo", "info");
        String defaultXml = "<packages><package name=\"" + NAME + "\" metainfo=\""
                + ResourceServer.md5(metainfo) + "\" resources=\"" + ResourceServer.md5(resources)
                + "\"/><package name=\"elsewhere\" country=\"zz\"/></packages>";
        server.put("/default.xml", defaultXml.getBytes(StandardCharsets.UTF_8))
                .put("/" + NAME + "_metainfo.zip", metainfo)
                .put("/" + NAME + "_resources.zip", resources);
        context.getSharedPreferences("debug_menu_preferences", Context.MODE_PRIVATE).edit()
                .putString("resource_preference", server.url()).commit();
        HostTrust.install();
        return server;
    }

    /** Binds PackageSetDownloadService for the app as a device would. */
    public static void bindService(Application app) {
        PackageSetDownloadService service = Robolectric.setupService(PackageSetDownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PackageSetDownloadService.class), service.onBind(null));
    }

    /** Runs the main looper (the service's replies arrive there) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
