/*
 * Drives the content synchronization and usage SDK end to end under Robolectric against a local
 * select server. start fixes the secure ANDROID_ID, opens the server and registers one sync
 * listener that appends every result or error to mResults; the usage test's receivers append to
 * the same list. Each perform call only starts a service, so runStartedService takes the started
 * intent, builds and runs that service itself, and pumps the main looper until a new entry
 * arrives, returning it. Stored data is read back through Contract's provider URIs and parsed into
 * Theme items, one test per server behaviour.
 */
package com.velnenor.sonyselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velnenor.sonyselect.api.content.Contract;
import com.velnenor.sonyselect.api.content.DatabaseConnection;
import com.velnenor.sonyselect.api.content.Item;
import com.velnenor.sonyselect.api.content.UsageManager;
import com.velnenor.sonyselect.api.content.UsageService;
import com.velnenor.sonyselect.api.synchronization.SyncError;
import com.velnenor.sonyselect.api.synchronization.SyncListener;
import com.velnenor.sonyselect.api.synchronization.SyncManager;
import com.velnenor.sonyselect.api.synchronization.SyncResult;
import com.velnenor.sonyselect.api.synchronization.SyncService;

import host.SelectServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SonySelectTest {
    /**
     * Authority the sync request writes under and the queries read from; sync and titles must use
     * the same value.
     */
    private static final String AUTHORITY = "com.velnenor.androidapp.cameraaddon.areffect.sonyselect";

    /** An item type as a client of the SDK declares it. */
    public static class Theme extends Item {
        /**
         * Filled when stored items are parsed; item() writes the matching "title" key.
         */
        String title;
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Holds SyncResult, SyncError or Integer entries in arrival order; runStartedService reads the
     * entry at the size it saw before starting.
     */
    private final List<Object> mResults = new ArrayList<>();
    private SelectServer mServer;
    private SyncManager mSync;

    @Before
    public void start() throws Exception {
        // A fixed device id lets the usage test ask the server whether "a1b2c3" allowed personal
        // data.
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        mServer = new SelectServer();
        mSync = new SyncManager(mApp);
        mSync.registerSyncListener(new SyncListener() {
            @Override
            public void onSyncFinished(SyncResult result) {
                mResults.add(result);
            }

            @Override
            public void onSyncError(SyncError error) {
                mResults.add(error);
            }
        });
    }

    @After
    public void stop() throws Exception {
        mServer.close();
    }

    /** Runs the service that the last startService call asked for, until a result arrives. */
    private Object runStartedService(Class<? extends Service> type) throws InterruptedException {
        // Robolectric only records startService, so the queued intent is taken here and its
        // service is built by hand below.
        Intent started = shadowOf(mApp).getNextStartedService();
        // Fails when no manifest service resolves the intent, so a missing declaration is caught.
        assertNotNull("manifest entry", mApp.getPackageManager().resolveService(started, 0));
        // The new result will land at this index; earlier syncs in the same test leave their
        // entries before it.
        int before = mResults.size();
        ServiceController<? extends Service> service = Robolectric.buildService(type, started).create()
                .startCommand(0, 1);
        // Polls every 5 ms for up to 20 s, idling the main looper so posted callbacks reach the
        // listener; on timeout mResults.get(before) throws IndexOutOfBoundsException.
        for (long end = System.currentTimeMillis() + 20000;
                mResults.size() == before && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Destroyed only after a result arrived or the wait ran out.
        service.destroy();
        return mResults.get(before);
    }

    private Object sync() throws InterruptedException {
        // Every sync uses the same root, key, client name and version, themes channel and theme
        // content type, so repeated calls hit the same stored state and ETags.
        mSync.perform(mSync.createSyncRequest().withRootUrl(mServer.root()).withApiKey("key")
                .asClient("areffect", "1.0").withAuthority(AUTHORITY).withChannel("themes")
                .withContentTypes("theme"));
        return runStartedService(SyncService.class);
    }

    /** The titles of the items of the channel's non-empty list at index, read as a client reads them. */
    private List<String> titles(int index) {
        List<String> titles = new ArrayList<>();
        // Index counts only the channel's non-empty lists, so 0 is the first list that has items.
        try (Cursor cursor = mApp.getContentResolver().query(
                Contract.ContentUri.buildItemsForListAtIndexUri(AUTHORITY, "themes", index), null, null, null, null)) {
            for (Theme theme : DatabaseConnection.parseAllItems(cursor, Theme.class)) {
                titles.add(theme.title);
            }
        }
        return titles;
    }

    private static String item(String title) {
        // For example item("Cat") gives {"type":"theme","title":"Cat"}.
        return "{\"type\":\"theme\",\"title\":\"" + title + "\"}";
    }

    @Test
    public void syncStoresTheChannelsListsAndItemsAndReportsSuccess() throws Exception {
        mServer.country("se");
        mServer.list("themes", "New", item("Cat"), item("Dog"));
        mServer.list("themes", "Top", item("Fox"));

        assertEquals(SyncResult.SUCCESS, sync());
        try (Cursor lists = mApp.getContentResolver().query(
                Contract.ContentUri.buildNonEmptyListsForChannelUri(AUTHORITY, "themes"), null, null, null, null)) {
            // Both lists have items, so both are counted, New first.
            assertEquals(2, lists.getCount());
            lists.moveToFirst();
            assertEquals("New", DatabaseConnection.parseCurrentItemList(lists).title);
        }
        assertEquals(List.of("Cat", "Dog"), titles(0));
        assertEquals(List.of("Fox"), titles(1));
        // The channel was asked for with the country that GeoIP gave (no SIM on this host).
        assertTrue(mServer.requests.stream().anyMatch(r -> r.path.equals("/channels/themes")
                && r.query.contains("cc=se")));
    }

    @Test
    public void aSecondSyncWithTheSameEtagIsNotNecessaryAndUnmodifiedListsKeepTheirItems() throws Exception {
        SelectServer.ItemList news = mServer.list("themes", "New", item("Cat"));
        // A max age of 0 keeps New due, so the third sync asks for it again with its stored ETag.
        news.maxAge = 0;
        assertEquals(SyncResult.SUCCESS, sync());

        // The channel answers 304 to its stored ETag.
        assertEquals(SyncResult.NOT_NECESSARY, sync());

        // A new list changes the channel; the due list answers 304 to its ETag and keeps its items.
        mServer.list("themes", "Top", item("Fox"));
        // Requests made before the third sync are skipped so only its own requests are searched.
        int asked = mServer.requests.size();
        assertEquals(SyncResult.SUCCESS, sync());
        assertTrue(mServer.requests.subList(asked, mServer.requests.size()).stream()
                .anyMatch(r -> r.path.equals("/lists/0") && r.headers.get("ETag") != null));
        // Items of the list answered with its ETag stay as stored by the first sync.
        assertEquals(List.of("Cat"), titles(0));
        assertEquals(List.of("Fox"), titles(1));
    }

    @Test
    public void aPendingListGivesTheRetryTimeAndTheOthersAreStored() throws Exception {
        mServer.list("themes", "Soon").retryAfter = 3600; // the re-sync it schedules never comes in a test run
        mServer.list("themes", "Top", item("Fox"));

        SyncResult result = (SyncResult) sync();
        assertEquals(SyncResult.SUCCESS, result);
        // The delay equals the pending list's retryAfter, and titles(0) is Fox because the pending
        // list is empty and only non-empty lists are indexed.
        assertEquals(3600, result.getDelay());
        assertEquals(List.of("Fox"), titles(0));
    }

    @Test
    public void aListLinkWithoutAnItemsLinkFailsAloneAndTheOthersAreStored() throws Exception {
        // Setting rel to "alternate" leaves this list without an items link.
        mServer.list("themes", "Odd", item("Cat")).rel = "alternate";
        mServer.list("themes", "Top", item("Fox"));

        assertEquals(SyncResult.SUCCESS, sync());
        assertEquals(List.of("Fox"), titles(0));
    }

    @Test
    public void anErrorBodyReachesTheListenerWithTheEndUserMessage() throws Exception {
        // The root request answers 503 with a title, a message and a further string; the listener
        // gets an error carrying the first two.
        mServer.error("/root", 503, "Closed", "Try again tomorrow", "maintenance");

        SyncError error = (SyncError) sync();
        assertEquals("Try again tomorrow", error.getEndUserMessage());
        assertEquals("Closed", error.getEndUserTitle());
    }

    @Test
    public void usageSetThenCheckReturnsAccepted() throws Exception {
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -2 marks an intent that lacked the RESULT extra.
                mResults.add(intent.getIntExtra(UsageManager.RESULT, -2));
            }
        }, new IntentFilter(UsageManager.ACTION_REPORT_SET));
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mResults.add(intent.getIntExtra(UsageManager.RESULT, -2));
            }
        }, new IntentFilter(UsageManager.ACTION_REPORT_CHECK));
        UsageManager usage = new UsageManager(mApp);

        usage.perform(usage.createSetAcceptRequest().withRootUrl(mServer.root()).withApiKey("key")
                .asClient("areffect", "1.0").setAcceptUsage(true));
        // The set receiver reports SET once the server stored the acceptance for this device id.
        assertEquals(UsageManager.SET, runStartedService(UsageService.class));
        assertTrue(mServer.isPersonalDataAllowed("a1b2c3"));

        usage.perform(usage.createCheckAcceptRequest().withRootUrl(mServer.root()).withApiKey("key")
                .asClient("areffect", "1.0"));
        // The check request then reads back the acceptance stored by the set request, reported as
        // ACCEPTED.
        assertEquals(UsageManager.ACCEPTED, runStartedService(UsageService.class));
    }
}
