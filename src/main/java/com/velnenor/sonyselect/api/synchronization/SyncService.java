/*
 * Handles one request per intent, in order: it drops stored content when the device configuration
 * has changed, reads the channel's stored lists and etags, asks WebConnection for the channel with
 * those etags, writes the answer with store, and ends with a single broadcast. readLists fills two
 * maps that store relies on: syncInfo, whose updated flags mark the lists the channel still has,
 * and storedEtags, the list etags as they were before the fetch. Every read and write goes through
 * the ContentResolver under the request's authority.
 */
package com.velnenor.sonyselect.api.synchronization;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velnenor.sonyselect.api.content.Contract;
import com.velnenor.sonyselect.api.content.DatabaseConnection;
import com.velnenor.sonyselect.internal.net.SyncConfiguration;
import com.velnenor.sonyselect.internal.net.SyncException;
import com.velnenor.sonyselect.internal.net.SyncInfo;
import com.velnenor.sonyselect.internal.net.TransportModel;
import com.velnenor.sonyselect.internal.net.WebConnection;
import com.velnenor.sonyselect.internal.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the synchronizations that {@link SyncManager#perform(SyncManager.SyncRequest)} asks for, one at a
 * time off the main thread: it walks the server to the request's channel with {@link WebConnection},
 * stores the channel's lists and items through the SonySelectProvider of the request's authority, and
 * answers with a local SYNC_FINISH broadcast that holds the status, the retry time of pending lists
 * (with the request, so that it can be sent again) and the error the server reported.
 */
public final class SyncService extends IntentService {

    private static final String LOG_TAG = SyncService.class.getName();

    /**
     * EXTRA_SYNC_REQUEST is the key both for the incoming request and for the copy that goes back
     * on the finish broadcast.
     */
    static final String ACTION_SYNC_FINISH = "com.velnenor.sonyselect.sdk.action.SYNC_FINISH";
    static final String EXTRA_SYNC_REQUEST = "com.velnenor.sonyselect.sdk.extra.SYNC_REQUEST";
    static final String EXTRA_SYNC_STATUS = "com.velnenor.sonyselect.sdk.extra.SYNC_STATUS";
    static final String EXTRA_SYNC_TRY_AGAIN_TIME = "com.velnenor.sonyselect.sdk.extra.SYNC_TRY_AGAIN_TIME";
    static final String EXTRA_SYNC_ERROR = "com.velnenor.sonyselect.sdk.extra.SYNC_ERROR";

    /** Values of EXTRA_SYNC_STATUS, as SyncResult.fromServiceStatus reads them. */
    static final int STATUS_SUCCESS = 1;
    static final int STATUS_FAILURE = 2;
    static final int STATUS_NOT_NECESSARY = 3;
    static final int STATUS_ERROR = 4;

    public SyncService() {
        super("SonySelectSyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or one without a request returns here with no broadcast, so no SYNC_FINISH
        // arrives for it.
        SyncManager.SyncRequest request = intent == null ? null
                : (SyncManager.SyncRequest) intent.getSerializableExtra(EXTRA_SYNC_REQUEST);
        if (request == null) {
            Log.e(LOG_TAG, "No sync request in the intent.");
            return;
        }
        // Created before the try so that both catch branches can add their extras to the same
        // broadcast.
        Intent finish = new Intent(ACTION_SYNC_FINISH);
        int status;
        try {
            // Runs before any read, so after a wipe readLists and readChannelEtag find empty
            // tables and no stale etag is sent with the fetch.
            resetOnConfigurationChange(request.authority);
            Map<String, String> storedEtags = new HashMap<String, String>();
            // Also fills storedEtags; store compares each list's new etag against this snapshot
            // taken before the fetch.
            Map<String, SyncInfo> syncInfo = readLists(request, storedEtags);
            WebConnection web = new WebConnection(this, request.apiKey, request.clientName,
                    request.clientVersion, request.contentTypes);
            // The channel etag is null when no channel row exists yet, as on a first sync.
            TransportModel.Channel channel = web.getContent(request.rootUrl, request.channel,
                    syncInfo, readChannelEtag(request));
            // A null result counts as failure; an unmodified channel leaves the stored content as
            // it is and writes nothing.
            if (channel == null) {
                status = STATUS_FAILURE;
            } else if (!channel.modified) {
                status = STATUS_NOT_NECESSARY;
            } else {
                store(request, channel, syncInfo, storedEtags);
                status = STATUS_SUCCESS;
            }
            // Also reached after a failed fetch, where a null channel gives 0; a positive time
            // sends the request back so that it can be repeated then.
            int tryAgain = getTryAgainTime(channel);
            if (tryAgain > 0) {
                finish.putExtra(EXTRA_SYNC_TRY_AGAIN_TIME, tryAgain);
                finish.putExtra(EXTRA_SYNC_REQUEST, request);
            }
        } catch (SyncException e) {
            // Only a SyncException travels on the broadcast, as a Serializable extra; any other
            // exception leaves just the status.
            Log.e(LOG_TAG, "The server reported an error.", e);
            status = STATUS_ERROR;
            finish.putExtra(EXTRA_SYNC_ERROR, e);
        } catch (Exception e) {
            // Also reached when store throws part way through; rows it has already written through
            // the resolver are not undone here.
            Log.e(LOG_TAG, "Synchronization failed.", e);
            status = STATUS_FAILURE;
        }
        // Every path through the try or a catch has set status, so the broadcast always carries
        // one.
        finish.putExtra(EXTRA_SYNC_STATUS, status);
        // A local broadcast reaches only receivers registered within this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(finish);
    }

    /** Content stored for another mcc, mnc or locale is dropped. */
    private void resetOnConfigurationChange(String authority) {
        // After a wipe the current configuration is saved, so the next run compares equal and
        // keeps its content.
        SyncConfiguration current = SyncConfiguration.fromContext(this);
        if (!current.equals(SyncConfiguration.fromSharedPreferences(this))) {
            DatabaseConnection.reset(this, authority);
            current.storeToSharedPreferences(this);
        }
    }

    private String readChannelEtag(SyncManager.SyncRequest request) {
        Uri uri = Contract.ContentUri.buildChannelWithNameUri(request.authority, request.channel);
        // Stays null when the query gives no cursor or no row; only the first row's etag is read.
        String etag = null;
        Cursor cursor = getContentResolver().query(uri,
                new String[] {Contract.ChannelTable.Projection.ETAG}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                etag = cursor.getString(0);
            }
            cursor.close();
        }
        return etag;
    }

    /** The stored lists of the channel by key (with their etags), and whether each is due. */
    private Map<String, SyncInfo> readLists(SyncManager.SyncRequest request,
            Map<String, String> storedEtags) {
        Map<String, SyncInfo> lists = new HashMap<String, SyncInfo>();
        Uri uri = Contract.ContentUri.buildListsForChannelUri(request.authority, request.channel);
        // A null projection asks for every column; the columns needed are then looked up by name,
        // and a missing one throws.
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String key = cursor.getString(cursor.getColumnIndexOrThrow(Contract.ListTable.Projection.KEY));
                // Rows without a key are left out, so store can neither match such a list nor
                // remove it as stale.
                if (key != null) {
                    String etag = cursor.getString(cursor.getColumnIndexOrThrow(Contract.ListTable.Projection.ETAG));
                    int maxAge = cursor.getInt(cursor.getColumnIndexOrThrow(Contract.ListTable.Projection.MAX_AGE));
                    boolean doSync = cursor.getInt(cursor.getColumnIndexOrThrow(Contract.ListTable.Projection.DO_SYNC)) != 0;
                    lists.put(key, new SyncInfo(key, etag, null, maxAge, doSync));
                    storedEtags.put(key, etag);
                }
            }
            cursor.close();
        }
        return lists;
    }

    /**
     * Writes the channel's etag and each list that came with new content (list row, its place in the
     * channel, its items); lists that did not change, are pending or failed keep what is stored and
     * take their new place. Stored lists that the channel no longer has are removed, with their items.
     */
    private void store(SyncManager.SyncRequest request, TransportModel.Channel channel,
            Map<String, SyncInfo> syncInfo, Map<String, String> storedEtags) {
        ContentResolver resolver = getContentResolver();
        String authority = request.authority;
        String name = request.channel;
        // Seconds since the epoch, the unit written to LAST_SYNC.
        long now = System.currentTimeMillis() / 1000;

        ContentValues channelValues = new ContentValues();
        channelValues.put(Contract.ChannelTable.Projection.ETAG, channel.etag);
        // Update or insert: when no channel row has this name, the etag is inserted together with
        // the name.
        if (resolver.update(Contract.ContentUri.buildChannelWithNameUri(authority, name), channelValues,
                null, null) == 0) {
            channelValues.put(Contract.ChannelTable.Projection.NAME, name);
            resolver.insert(Contract.ContentUri.buildGenericChannelUri(authority), channelValues);
        }

        // Stays true only while every list from the server has a key; it decides whether stale
        // lists are removed below.
        boolean allKnown = true;
        for (TransportModel.ItemList list : channel.lists) {
            // A list without a key can be neither stored nor matched, so it is skipped and
            // stale-list removal is switched off.
            if (list.key == null) {
                allKnown = false;
                continue;
            }
            SyncInfo info = syncInfo.get(list.key);
            // Marked before any other check, so a known list that failed or is pending still
            // counts as present and is not removed.
            if (info != null) {
                info.updated = true;
            }
            // A list answered "not modified" still carries the etag that is stored.
            boolean sameContent = !list.changed
                    || (info != null && list.etag != null && list.etag.equals(storedEtags.get(list.key)));
            // Example: stored etag e1 and a changed answer with etag e1 make sameContent true, so
            // only last_sync, max_age and order are written; etag e2 makes the list be deleted and
            // written anew. A new list that failed or is pending is not inserted at all.
            if (list.failed || list.isPending() || sameContent) {
                if (info != null) {
                    // An unchanged answer leaves last_sync and max_age as stored; only a changed
                    // answer with the stored etag refreshes them.
                    if (list.changed && sameContent) {
                        ContentValues values = new ContentValues();
                        values.put(Contract.ListTable.Projection.LAST_SYNC, now);
                        values.put(Contract.ListTable.Projection.MAX_AGE, list.maxAge);
                        resolver.update(Contract.ContentUri.buildListWithKeyUri(authority, list.key),
                                values, null, null);
                    }
                    // Every kept list takes its order from this response.
                    ContentValues order = new ContentValues();
                    order.put(Contract.ListChannelMap.Column.DISPLAY_ORDER, list.order);
                    resolver.update(Contract.ContentUri.buildUpdateListChannelMapUri(authority, name,
                            list.key), order, null, null);
                }
                continue;
            }
            // The old row goes first; if the provider deletes the list row itself, the schema's ON
            // DELETE CASCADE takes its map rows along, and its items wait for the orphan sweep at
            // the end.
            if (info != null) {
                resolver.delete(Contract.ContentUri.buildListWithKeyUri(authority, list.key), null, null);
            }
            ContentValues values = new ContentValues();
            values.put(Contract.ListTable.Projection.ETAG, list.etag);
            values.put(Contract.ListTable.Projection.KEY, list.key);
            values.put(Contract.ListTable.Projection.LAST_SYNC, now);
            values.put(Contract.ListTable.Projection.MAX_AGE, list.maxAge);
            values.put(Contract.ListTable.Projection.TRACKING_NAME, list.trackingName);
            // Types are stored as a single text: an array of app and video becomes [app, video],
            // and a null array becomes null.
            values.put(Contract.ListTable.Projection.TYPES, Arrays.toString(list.types));
            values.put(Contract.ListTable.Projection.TITLE, list.title);
            values.put(Contract.ListTable.Projection.DISPLAY_ORDER, list.order);
            // The new list's id comes from the returned URI; a null URI makes parseId throw, which
            // ends the sync as a failure.
            Uri listUri = resolver.insert(Contract.ContentUri.buildListsForChannelUri(authority, name),
                    values);
            // One row per item in server order, all inserted under the new list's id.
            ContentValues[] items = new ContentValues[list.items.length];
            for (int i = 0; i < items.length; i++) {
                items[i] = new ContentValues();
                items[i].put(Contract.ItemTable.Projection.TYPE, list.items[i].type);
                items[i].put(Contract.ItemTable.Projection.CONTENT, list.items[i].json);
            }
            resolver.bulkInsert(Contract.ContentUri.buildItemsForListUri(authority,
                    ContentUris.parseId(listUri)), items);
        }

        // Without every list's key, a stored list may still be one of the channel's.
        if (allKnown) {
            // Example: with A and B stored and the channel now sending A and C, B was never marked
            // updated and is deleted.
            for (SyncInfo info : syncInfo.values()) {
                if (!info.updated) {
                    resolver.delete(Contract.ContentUri.buildListWithKeyUri(authority, info.name), null, null);
                }
            }
        }
        // Removes items that no list refers to any more; this runs even when stale-list removal
        // was skipped.
        resolver.delete(Uri.parse("content://" + authority + "/" + Contract.ItemTable.NAME),
                "_id NOT IN (SELECT item_id FROM itemlistmap)", null);
    }

    /** The shortest retry time of the channel's pending lists, or 0. */
    private int getTryAgainTime(TransportModel.Channel channel) {
        // 0 means no list is pending; the first pending value replaces 0 and after that only a
        // smaller one wins, so 30 and then 10 give 10.
        int tryAgain = 0;
        // A null channel or list array, as after a failed fetch, gives 0.
        if (channel != null && channel.lists != null) {
            for (TransportModel.ItemList list : channel.lists) {
                if (list.isPending() && (tryAgain == 0 || list.retryAfter < tryAgain)) {
                    tryAgain = list.retryAfter;
                }
            }
        }
        return tryAgain;
    }
}
