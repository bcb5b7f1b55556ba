/*
 * Tests the theme list fetch against a local ResourceServer. Before each test the host key store
 * is installed and the server's URL goes into the debug preference "resource_preference", and the
 * requests the server records show the list is fetched from it. One test reads the list as raw
 * text from ThemeListProvider's base URI, twice; the other runs ThemeListDownloader and waits for
 * its callback.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.velnenor.androidapp.cameraaddon.areffect.theme.ThemeListDownloader;
import com.velnenor.androidapp.cameraaddon.areffect.theme.ThemeListProvider;

import host.HostKeyStore;
import host.ResourceServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The downloadable theme list as ThemeListDownloader reads it, from the resource server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ThemeListTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ResourceServer mServer;

    @Before
    public void pointAtTheServer() {
        HostKeyStore.install();
        mServer = new ResourceServer();
        // commit() writes synchronously, so the URL is stored before the first read.
        mApp.getSharedPreferences("debug_menu_preferences", Context.MODE_PRIVATE).edit()
                .putString("resource_preference", mServer.url()).commit();
    }

    @After
    public void stopTheServer() {
        // Each test gets a new server, so the recorded requests start empty.
        mServer.close();
    }

    private String read() throws IOException {
        try (InputStream in = mApp.getContentResolver().openInputStream(
                Uri.parse(ThemeListProvider.BASE_URI))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // Copies 4096-byte chunks until read reports no more data; the text is then decoded as
            // UTF-8.
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    @Test
    public void aListIsTakenOnlyWhenItsDigestMatchesItsETag() throws IOException {
        // A list whose MD5 begins with a zero digit.
        String good = "{\"countries\":{}}";
        // Trailing spaces leave the JSON's meaning unchanged but change its MD5, so the loop
        // appends them until the hex digest's first character is 0.
        while (!ResourceServer.md5(good.getBytes(StandardCharsets.UTF_8)).startsWith("0")) {
            good += " ";
        }
        mServer.put("/theme_lists.json", good.getBytes(StandardCharsets.UTF_8));
        assertEquals(good, read());
        // The first request must carry the dl-package-sign header.
        assertTrue(mServer.requests.get(0).headers.containsKey("dl-package-sign"));

        // A new list that does not match its ETag is refused; the list taken before stays.
        mServer.put("/theme_lists.json", "{\"apps\":{}}".getBytes(StandardCharsets.UTF_8),
                "\"" + ResourceServer.md5(new byte[0]) + "\"");
        // The server now serves different bytes with an ETag built from the MD5 of an empty array,
        // and the earlier list is still returned; a request count of 2 shows the new list was
        // fetched and refused, not skipped.
        assertEquals(good, read());
        assertEquals(2, mServer.requests.size());
    }

    @Test
    public void aListWithNeitherTheDevicesCountryNorADefaultGivesNoThemes() {
        // The only country entry is "zz" and no default entry exists.
        mServer.put("/theme_lists.json", "{\"apps\":{},\"countries\":{\"zz\":{\"app_lists\":[]}}}"
                .getBytes(StandardCharsets.UTF_8));
        AtomicReference<List<?>> themes = new AtomicReference<>();
        // The callback only stores the list, and await polls until it is set.
        new ThemeListDownloader().download(mApp, (list, result) -> themes.set(list));
        MainScreen.await(() -> themes.get() != null);
        // The result is an empty list, not null.
        assertTrue(themes.get().isEmpty());
    }
}
