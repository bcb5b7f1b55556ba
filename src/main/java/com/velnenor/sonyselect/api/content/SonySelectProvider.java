/*
 * Serves a content provider over an SQLite store of channels, lists and items. Two join tables,
 * listchannelmap and itemlistmap, give each list's position in a channel and each item's position
 * in a list. Every entry point first turns the URI path into a route code through the static
 * matcher. It then opens the database through the retrying getWritableDatabase and runs either a
 * plain table operation or one of the private join helpers. Most writes notify content observers,
 * on the calling URI or on the generic list or channel URI. Unmatched URIs fall through each
 * switch and yield null, Uri.EMPTY or zero rows.
 */
package com.velnenor.sonyselect.api.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;

import java.io.File;
import java.util.List;

/**
 * Base class for an API implementation. This implements a simple database
 * and tracks changes in the database content for the different content types.
 */
public class SonySelectProvider extends ContentProvider {

    /**
     * Registered as the authority of every route. UriMatcher treats "*" as a wildcard, so paths
     * match under whatever authority the caller used. The write paths reuse uri.getAuthority()
     * when they build the returned and notified URIs.
     */
    private static final String AUTHORITY = "*";

    /**
     * Route codes returned by URIMATCHER.match and switched on in every entry point; each value
     * only has to be distinct and differ from UriMatcher.NO_MATCH, which is -1.
     */
    private static final int URIID_LIST = 1;
    private static final int URIID_LIST_WITH_KEY = 2;
    private static final int URIID_LISTS = 3;
    private static final int URIID_LISTS_NONEMPTY = 4;
    private static final int URIID_LISTS_FOR_CHANNEL = 5;
    private static final int URIID_LISTS_NONEMPTY_FOR_CHANNEL = 6;
    private static final int URIID_ITEM = 7;
    private static final int URIID_ITEMS = 8;
    private static final int URIID_ITEMS_FOR_LIST_ID = 9;
    private static final int URIID_ITEMS_FOR_CHANNEL_LISTORDER = 10;
    private static final int URIID_ITEMS_FOR_LIST_ID_SUBSET = 11;
    private static final int URIID_CHANNEL = 12;
    private static final int URIID_CHANNEL_WITH_NAME = 13;
    private static final int URIID_CHANNELS = 14;
    private static final int URIID_MAP_FOR_LISTCHANNEL = 15;
    private static final int URIID_RESET = 16;
    /**
     * Delay between open attempts in getWritableDatabase, in milliseconds.
     */
    private static final long RETRY_INTERVAL_MS = 500;
    /**
     * Retries after the first open attempt, so getWritableDatabase tries OPEN_RETRY_NUM + 1 times
     * in all; with 3 that is four attempts.
     */
    private static final int OPEN_RETRY_NUM = 3;

    /**
     * Built once when the class loads and shared by all instances; match() returns NO_MATCH for a
     * URI outside this table, and no switch handles that value.
     */
    private static final UriMatcher URIMATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static{
        URIMATCHER.addURI(SonySelectProvider.AUTHORITY, "reset", URIID_RESET);
        URIMATCHER.addURI(SonySelectProvider.AUTHORITY, "channel", URIID_CHANNELS);
        // "#" matches one numeric segment and "*" one segment of any text. So "channel/12" routes
        // here, while "channel/key/news" routes to the lookup by name.
        URIMATCHER.addURI(SonySelectProvider.AUTHORITY, "channel/#", URIID_CHANNEL);
        URIMATCHER.addURI(SonySelectProvider.AUTHORITY, "channel/key/*", URIID_CHANNEL_WITH_NAME);
        URIMATCHER.addURI(SonySelectProvider.AUTHORITY, "list", URIID_LISTS);
        URIMATCHER.addURI(SonySelectProvider.AUTHORITY, "list/#", URIID_LIST);
        URIMATCHER.addURI(SonySelectProvider.AUTHORITY, "list/key/*", URIID_LIST_WITH_KEY);
        URIMATCHER.addURI(SonySelectProvider.AUTHORITY, "list/channel/*", URIID_LISTS_FOR_CHANNEL);
        // The literal segment "nonempty" cannot collide with "list/#", because # matches only
        // digits.
        URIMATCHER.addURI(SonySelectProvider.AUTHORITY, "list/nonempty", URIID_LISTS_NONEMPTY);
        URIMATCHER.addURI(SonySelectProvider.AUTHORITY, "list/nonempty/channel/*", URIID_LISTS_NONEMPTY_FOR_CHANNEL);
        URIMATCHER.addURI(SonySelectProvider.AUTHORITY, "item", URIID_ITEMS);
        URIMATCHER.addURI(SonySelectProvider.AUTHORITY, "item/#", URIID_ITEM);
        URIMATCHER.addURI(SonySelectProvider.AUTHORITY, "item/list/#", URIID_ITEMS_FOR_LIST_ID);
        // Literal words and values alternate in this pattern, so the three numbers land at path
        // indices 2, 4 and 6.
        URIMATCHER.addURI(SonySelectProvider.AUTHORITY, "item/list/#/count/#/offset/#", URIID_ITEMS_FOR_LIST_ID_SUBSET);
        // The trailing number is a zero-based position among the channel's non-empty lists, not a
        // list id.
        URIMATCHER.addURI(SonySelectProvider.AUTHORITY, "item/channel/*/list/#", URIID_ITEMS_FOR_CHANNEL_LISTORDER);
        // Only update handles this route; the first wildcard is a list key and the second a
        // channel name.
        URIMATCHER.addURI(SonySelectProvider.AUTHORITY, "listchannelmap/list/*/channel/*", URIID_MAP_FOR_LISTCHANNEL);
    }

    /**
     * Created in onCreate and used by getWritableDatabase, by the database file lookup and by the
     * reset route.
     */
    private DatabaseHelper databaseHelper;

    @Override
    public boolean onCreate() {
        // Only constructs the helper; the database itself is first requested through
        // getWritableDatabase when a call arrives. Returning true reports a successful load.
        databaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String type = null;
        // Collection routes get a "dir" MIME type and single-row routes an "item" one. Reset, the
        // list-channel map and unmatched URIs leave type null.
        switch (URIMATCHER.match(uri)) {
            case URIID_ITEMS:
            case URIID_ITEMS_FOR_LIST_ID:
            case URIID_ITEMS_FOR_CHANNEL_LISTORDER:
            case URIID_ITEMS_FOR_LIST_ID_SUBSET:
                type = "vnd.android.cursor.dir/vnd.com.sonymobile.sonyselect.provider.item";
                break;
            case URIID_ITEM:
                type = "vnd.android.cursor.item/vnd.com.sonymobile.sonyselect.provider.item";
                break;
            case URIID_LISTS:
            case URIID_LISTS_NONEMPTY:
            case URIID_LISTS_FOR_CHANNEL:
            case URIID_LISTS_NONEMPTY_FOR_CHANNEL:
                type = "vnd.android.cursor.dir/vnd.com.sonymobile.sonyselect.provider.list";
                break;
            case URIID_LIST:
            case URIID_LIST_WITH_KEY:
                type = "vnd.android.cursor.item/vnd.com.sonymobile.sonyselect.provider.list";
                break;
            case URIID_CHANNELS:
                type = "vnd.android.cursor.dir/vnd.com.sonymobile.sonyselect.provider.channel";
                break;
            case URIID_CHANNEL_WITH_NAME:
            case URIID_CHANNEL:
                type = "vnd.android.cursor.item/vnd.com.sonymobile.sonyselect.provider.channel";
                break;
        }
        return type;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The writable handle serves reads too and goes through the retry loop, so a query can
        // block for up to the retry time or throw SQLiteException.
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        switch (URIMATCHER.match(uri)) {
            case URIID_LISTS:
                // The plain collection routes pass the caller's projection, selection and sort
                // order straight to SQLite. The id, key and name routes swap the selection for a
                // bound argument taken from the last path segment, and they drop the caller's sort
                // order.
                cursor = db.query("list", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case URIID_LISTS_NONEMPTY:
                // The join helpers build their own projection, selection and order, so the
                // caller's arguments are ignored on these routes.
                cursor = queryNonEmptyLists(db);
                break;
            case URIID_LISTS_FOR_CHANNEL:
                cursor = queryAllListsForChannel(db, uri.getLastPathSegment());
                break;
            case URIID_LISTS_NONEMPTY_FOR_CHANNEL:
                cursor = queryNonEmptyListsForChannel(db, uri.getLastPathSegment());
                break;
            case URIID_LIST_WITH_KEY:
                cursor = db.query("list", projection, "key=?", new String[]{uri.getLastPathSegment()}, null, null, null);
                break;
            case URIID_LIST:
                cursor = db.query("list", projection, "_id=?", new String[]{uri.getLastPathSegment()}, null, null, null);
                break;

            case URIID_ITEMS:
                cursor = db.query("item", projection, selection, selectionArgs, null, null, null);
                break;
            case URIID_ITEM:
                cursor = db.query("item", projection, "_id=?", new String[]{uri.getLastPathSegment()}, null, null, null);
                break;
            case URIID_ITEMS_FOR_LIST_ID:
                String listId = uri.getLastPathSegment();
                cursor = queryItemsForListWithId(db, listId);
                break;
            case URIID_ITEMS_FOR_LIST_ID_SUBSET:
                // For item/list/5/count/10/offset/20 this reads id 5, count 10 and offset 20. Note
                // that the helper takes offset before count.
                String id = uri.getPathSegments().get(2);
                String count = uri.getPathSegments().get(4);
                String offset = uri.getPathSegments().get(6);
                cursor = querySubSetOfItemsForListWithId(db, id, offset, count);
                break;

            case URIID_ITEMS_FOR_CHANNEL_LISTORDER:
                List<String> paths = uri.getPathSegments();
                // For item/channel/news/list/0 the segments are item, channel, news, list and 0,
                // so name is news and order is 0.
                String name = paths.get(2);
                String order = paths.get(4);
                cursor = queryItemsForNonEmptyListInChannel(db, name, order);
                break;

            case URIID_CHANNELS:
                cursor = db.query("channel", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case URIID_CHANNEL_WITH_NAME:
                cursor = db.query("channel", projection, "name=?", new String[]{uri.getLastPathSegment()}, null, null, null);
                break;
            case URIID_CHANNEL:
                cursor = db.query("channel", projection, "_id=?", new String[]{uri.getLastPathSegment()}, null, null, null);
                break;
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        // Stays Uri.EMPTY when the URI matches no insertable route, and no notification is sent
        // then.
        Uri insertLocation = Uri.EMPTY;
        long id;
        switch (URIMATCHER.match(uri)) {
            case URIID_LISTS:
                id = db.insert("list", null, values);
                // The returned URI is built from the caller's authority and the row id that insert
                // returned.
                insertLocation = Contract.ContentUri.buildListUri(uri.getAuthority(), id);
                getContext().getContentResolver().notifyChange(uri, null);
                break;

            case URIID_LISTS_FOR_CHANNEL:
                // Inserts the list and its channel mapping in one transaction; the channel name is
                // the URI's last segment.
                id = insertListForChannel(db, uri, values);
                insertLocation = Contract.ContentUri.buildListUri(uri.getAuthority(), id);
                getContext().getContentResolver().notifyChange(uri, null);
                break;

            case URIID_ITEMS:
                id = db.insert("item", null, values);
                insertLocation = Contract.ContentUri.buildItemUri(uri.getAuthority(), id);
                getContext().getContentResolver().notifyChange(uri, null);
                break;

            case URIID_CHANNELS:
                id = db.insert("channel", null, values);
                insertLocation = Contract.ContentUri.buildChannelUri(uri.getAuthority(), id);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
        }

        return insertLocation;
    }

    /**
     * This method inserts a row in the list table, while also updating the 'map for listchannel'
     * table. It does it by using a transaction, ensuring both tables are successfully updated,
     * or none at all.
     * @param db SQLiteDatabase present
     * @param listUri Uri with parameters of which channel this list should belong to
     * @param values ContentValues for the list to be inserted
     * @return id of list entry in list table
     */
    private long insertListForChannel(SQLiteDatabase db, Uri listUri, ContentValues values) {
        long id;
        try {
            db.beginTransaction();
            //Bit ugly, have to destructively edit values to take display_order out. Have to
            //create a local int variable to remember the int value.
            int order;
            String orderKey = "display_order";
            if (values.containsKey(orderKey)) {
                order = values.getAsInteger(orderKey);
                values.remove(orderKey);
            } else {
                order = 1000; //If not defined, display at the end
            }
            // Runs after display_order was taken out, so the list row gets only the remaining
            // values and the order goes only to the map row.
            id = db.insert("list", null, values);

            //Pick out the channel name straight from the uri
            String channelName = listUri.getLastPathSegment();

            // The id and order are numerals produced by Long.toString and Integer.toString and are
            // spliced into the SQL text. The channel name, which comes from the caller's URI, is
            // bound as an argument.
            String idString = Long.toString(id);
            String orderString = Integer.toString(order);
            //Build a query selecting all channels that have (currently) channelName as name
            String query = "INSERT INTO listchannelmap "
                    + "SELECT _id AS channel_id, "
                    + idString + " AS list_id, "
                    + orderString + " AS display_order "
                    + "FROM channel "
                    + "WHERE name=?";
            String[] selectArgs = {channelName};
            // Without a column list SQLite fills listchannelmap by position, not by alias, so its
            // columns must be channel_id, list_id and display_order in that order. One map row is
            // added per channel with the given name. If no channel has that name, none is added,
            // yet the list row still commits. Example: list id 42, order 3 and channel _id 7 give
            // the row (7, 42, 3).
            db.execSQL(query, selectArgs);
            // Marking success before endTransaction commits both inserts. If the insert or execSQL
            // throws, this line is skipped and endTransaction rolls both back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return id;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getWritableDatabase();
        // Stays zero for an unmatched URI.
        int rows = 0;
        switch (URIMATCHER.match(uri)) {
            case URIID_LISTS:
                rows = db.update("list", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case URIID_LIST:
                // Single-list updates notify the generic list URI rather than the row URI, so
                // observers registered on the list collection hear of the change.
                rows = db.update("list", values, "_id=?", new String[]{uri.getLastPathSegment()});
                Uri notifyUri = Contract.ContentUri.buildGenericListUri(uri.getAuthority());
                getContext().getContentResolver().notifyChange(notifyUri, null);
                break;
            case URIID_LIST_WITH_KEY:
                rows = db.update("list", values, "key=?", new String[]{uri.getLastPathSegment()});
                notifyUri = Contract.ContentUri.buildGenericListUri(uri.getAuthority());
                getContext().getContentResolver().notifyChange(notifyUri, null);
                break;

            case URIID_ITEMS:
                // Item updates notify on the URI exactly as called.
                rows = db.update("item", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case URIID_ITEM:
                rows = db.update("item", values, "_id=?", new String[]{uri.getLastPathSegment()});
                getContext().getContentResolver().notifyChange(uri, null);
                break;

            case URIID_CHANNELS:
                rows = db.update("channel", values, selection, selectionArgs);
                // Every channel route notifies the generic channel URI, the collection route
                // included.
                notifyUri = Contract.ContentUri.buildGenericChannelUri(uri.getAuthority());
                getContext().getContentResolver().notifyChange(notifyUri, null);
                break;
            case URIID_CHANNEL:
                rows = db.update("channel", values, "_id=?", new String[]{uri.getLastPathSegment()});
                notifyUri = Contract.ContentUri.buildGenericChannelUri(uri.getAuthority());
                getContext().getContentResolver().notifyChange(notifyUri, null);
                break;
            case URIID_CHANNEL_WITH_NAME:
                rows = db.update("channel", values, "name=?", new String[]{uri.getLastPathSegment()});
                notifyUri = Contract.ContentUri.buildGenericChannelUri(uri.getAuthority());
                getContext().getContentResolver().notifyChange(notifyUri, null);
                break;
            case URIID_MAP_FOR_LISTCHANNEL:
                // For listchannelmap/list/top/channel/news the key is segment 2 and the name
                // segment 4. The helper takes them in the opposite order.
                String listKey = uri.getPathSegments().get(2);
                String channelName = uri.getPathSegments().get(4);
                rows = updateMapForListChannel(db, values, channelName, listKey);
                // A map row only changes list ordering within channels, so list observers are the
                // ones notified.
                notifyUri = Contract.ContentUri.buildGenericListUri(uri.getAuthority());
                getContext().getContentResolver().notifyChange(notifyUri, null);
                break;
        }
        return rows;
    }

    /**
     * This method updates one entry in the map for listchannel
     * @param db SQLiteDatabase instance
     * @param values ContentValues for an updated display_order
     * @param channelName name of channel that selects the list
     * @param listKey key of the list
     * @return number of affected rows
     */
    private int updateMapForListChannel(SQLiteDatabase db, ContentValues values, String channelName, String listKey) {
        //A bit clunky, a selectionquery that selects the single map entry by providing data validity checks.
        //Selects channel_id and list_id pair, by using selects to the channel and list tables
        String where = "channel_id=(SELECT _id FROM channel WHERE name=?) AND list_id=(SELECT _id FROM list WHERE key=?)";
        // The arguments follow the placeholders: channel name first, then list key. If either
        // subquery finds no row it yields NULL, the comparison is never true and zero rows change.
        String[] whereArgs = new String[]{channelName, listKey};
        // Any column present in values is written to the matched map row.
        return db.update("listchannelmap", values, where, whereArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getWritableDatabase();
        int rows = 0;
        switch (URIMATCHER.match(uri)) {
            case URIID_LISTS:
                // A collection delete notifies on the URI exactly as called.
                rows = db.delete("list", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case URIID_LIST:
                rows = db.delete("list", "_id=?", new String[]{uri.getLastPathSegment()});
                Uri notifyUri = Contract.ContentUri.buildGenericListUri(uri.getAuthority());
                getContext().getContentResolver().notifyChange(notifyUri, null);
                break;
            case URIID_LIST_WITH_KEY:
                rows = db.delete("list", "key=?", new String[]{uri.getLastPathSegment()});
                notifyUri = Contract.ContentUri.buildGenericListUri(uri.getAuthority());
                getContext().getContentResolver().notifyChange(notifyUri, null);
                break;

            case URIID_ITEMS:
                rows = db.delete("item", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case URIID_ITEM:
                rows = db.delete("item", "_id=?", new String[]{uri.getLastPathSegment()});
                getContext().getContentResolver().notifyChange(uri, null);
                break;

            case URIID_CHANNELS:
                rows = db.delete("channel", selection, selectionArgs);
                // Unlike the channel update, the collection delete notifies on the calling URI,
                // not on the generic channel URI.
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case URIID_CHANNEL:
                rows = db.delete("channel", "_id=?", new String[]{uri.getLastPathSegment()});
                notifyUri = Contract.ContentUri.buildGenericChannelUri(uri.getAuthority());
                getContext().getContentResolver().notifyChange(notifyUri, null);
                break;
            case URIID_CHANNEL_WITH_NAME:
                rows = db.delete("channel", "name=?", new String[]{uri.getLastPathSegment()});
                notifyUri = Contract.ContentUri.buildGenericChannelUri(uri.getAuthority());
                getContext().getContentResolver().notifyChange(notifyUri, null);
                break;

            case URIID_RESET:
                // Rows is fixed at 1 as a success marker, and no change notification is sent for a
                // reset.
                databaseHelper.reset(db);
                rows = 1;
                break;
        }
        return rows;
    }

    /**
     * Runs the whole batch in one transaction so items and their mappings commit together. Returns
     * the array length, not the number of rows actually written.
     */
    private int bulkInsertItemsForList(String listId, ContentValues[] values) {
        int size = values.length;
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            int i = 0;
            for (ContentValues value : values) {
                // With CONFLICT_IGNORE, a row that breaks a constraint is skipped instead of
                // aborting the batch.
                long itemId = db.insertWithOnConflict("item", null, value, SQLiteDatabase.CONFLICT_IGNORE);
                ContentValues itemListMap = new ContentValues();
                itemListMap.put("list_id", listId);
                itemListMap.put("item_id", itemId);
                // display_order is the zero-based index in the array, so three values get 0, 1 and
                // 2 and read back in array order.
                itemListMap.put("display_order", i);
                // A mapping row that breaks a constraint is likewise skipped, and the transaction
                // goes on.
                db.insertWithOnConflict("itemlistmap", null, itemListMap, SQLiteDatabase.CONFLICT_IGNORE);
                i += 1;
            }
            // Commits every item and mapping at endTransaction. An exception thrown earlier skips
            // this line and rolls the whole batch back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return size;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int rowsInserted = 0;
        // Only item/list/<id> accepts bulk inserts; any other URI returns 0 and writes nothing.
        switch (URIMATCHER.match(uri)) {
            case URIID_ITEMS_FOR_LIST_ID:
                String listId = uri.getLastPathSegment();
                rowsInserted = bulkInsertItemsForList(listId, values);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
        }
        return rowsInserted;
    }


    private Cursor queryNonEmptyLists(SQLiteDatabase db) {
        // do_sync is 1 when last_sync + max_age is at or before the current Unix time from
        // strftime('%s','now'), so both columns count seconds. With last_sync 1000, max_age 300
        // and now 1400: 1300 - 1400 = -100 <= 0, so 1.
        String[] lists_projection = {"b.*", "(b.last_sync + b.max_age - strftime('%s', 'now')) <= 0 AS do_sync"};
        // Starting from itemlistmap keeps only lists with at least one mapped item. distinct=true
        // collapses the one-row-per-item join into one row per list.
        return db.query(true, "itemlistmap AS a "
                + "LEFT JOIN list AS b "
                + "ON b._id=a.list_id"
                , lists_projection, null, null, null, null, null, null);
    }

    private Cursor queryAllListsForChannel(SQLiteDatabase db, String channelName) {
        // Same do_sync test as queryNonEmptyLists, computed from the list columns under alias c.
        String[] channel_projection = {"c.*", "(c.last_sync + c.max_age - strftime('%s', 'now')) <= 0 AS do_sync"};
        String[] channelSelection = new String[]{channelName};
        // Walks from the named channel through its mappings to the lists, ordered by each list's
        // display_order in that channel. With LEFT JOIN, a channel with no mapped lists still
        // yields one row whose list columns are null.
        return db.query("channel AS a "
                        + "LEFT JOIN listchannelmap AS b "
                        + "ON b.channel_id=a._id"
                        + " LEFT JOIN list AS c "
                        + "ON c._id=b.list_id"
                , channel_projection
                , "a.name=?"
                , channelSelection
                , null
                , null
                , "b.display_order ASC"
        );
    }

    private Cursor queryNonEmptyListsForChannel(SQLiteDatabase db, String channelName) {
        String[] channel_projection = {"c.*", "(c.last_sync + c.max_age - strftime('%s', 'now')) <= 0 AS do_sync"};
        String[] channelSelection = new String[]{channelName};
        // Same join as queryAllListsForChannel. The IN subquery keeps only lists with at least one
        // item mapping, which also drops the all-null row of a channel without lists.
        return db.query("channel AS a "
                + "LEFT JOIN listchannelmap AS b "
                + "ON b.channel_id=a._id"
                + " LEFT JOIN list AS c "
                + "ON c._id=b.list_id"
                , channel_projection
                , "a.name=? AND "
                + "c._id IN (SELECT DISTINCT d.list_id FROM itemlistmap AS d)"
                , channelSelection
                , null
                , null
                , "b.display_order ASC"
        );
    }

    /**
     * The limit string has SQLite's "offset,count" form, so offset 20 and count 10 return rows 21
     * through 30 of the list in display order.
     */
    private Cursor querySubSetOfItemsForListWithId(SQLiteDatabase db, String id, String offset, String count) {
        // list_id comes from the map alias, so it is filled even on rows whose item columns are
        // null.
        String[] item_projection = {"a.list_id AS list_id",
                "b.*"};
        String[] selection = new String[]{id};
        return db.query("itemlistmap AS a "
                + "LEFT JOIN item AS b "
                + "ON b._id=a.item_id"
                , item_projection
                , "a.list_id=?"
                , selection
                , null
                , null
                , "a.display_order ASC"
                , offset + "," + count);
    }

    /**
     * Returns all of a list's items, joined through itemlistmap and ordered by each item's
     * display_order within that list.
     */
    private Cursor queryItemsForListWithId(SQLiteDatabase db, String listId) {
        String[] item_projection = {"a.list_id AS list_id",
                "b.*"};
        String[] selection = new String[]{listId};
        return db.query("itemlistmap AS a "
                        + "LEFT JOIN item AS b "
                        + "ON (b._id=a.item_id)"
                , item_projection,
                "a.list_id=?",
                selection,
                null,
                null,
                "a.display_order ASC");
    }

    /**
     * Finds the order-th non-empty list of the named channel and returns that list's items in
     * their display order.
     */
    private Cursor queryItemsForNonEmptyListInChannel(SQLiteDatabase db, String channelName, String order) {
        String[] item_projection = {"c.list_id AS list_id",
                "d.*"};
        // The arguments fill the placeholders in order: channel name for a.name, then order for
        // LIMIT ?,1. That limit skips order non-empty lists ranked by display_order and takes the
        // next, so 0 is the first and 2 the third. Past the last list the subquery yields null and
        // the cursor is empty.
        String[] selection = new String[]{channelName, order};

        //The list is the non-empty list of the channel at the given position in display order
        return db.query(
                "channel AS a "
                        + "LEFT JOIN listchannelmap AS b "
                        + "ON b.channel_id=a._id"
                        + " LEFT JOIN itemlistmap AS c "
                        + "ON c.list_id=b.list_id"
                        + " LEFT JOIN item AS d"
                        + " ON d._id=c.item_id", item_projection,
                "a.name=? AND "
                        + "b.list_id="
                        + "(SELECT f.list_id FROM "
                        + "listchannelmap AS f "
                        + "WHERE f.channel_id=a._id "
                        + "AND f.list_id IN "
                        + "(SELECT e.list_id FROM itemlistmap AS e)"
                        + " ORDER BY f.display_order LIMIT ?,1)",
                selection,
                null,
                null,
                "c.display_order ASC");
    }


    /*
    We sometimes get sporadic openDatabase errors. Retrying 3
   times 500ms apart gives a 1.5 second response time in case of
   failure. The number of retries and the time between them is
   configurable as $OPEN_RETRY_NUM and $RETRY_INTERVAL_MS if some
   specific case needs it
    */
    private SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = null;
        // Keeps the last open failure so the final exception can carry it as its cause.
        SQLiteCantOpenDatabaseException at_fault = null;
        // Only SQLiteCantOpenDatabaseException is caught; any other exception from the helper
        // leaves this method at once without a retry.
        for (int i=0; i<=OPEN_RETRY_NUM; i++) {
            try {
                db = databaseHelper.getWritableDatabase();
            } catch (SQLiteCantOpenDatabaseException ce) {
                at_fault = ce;
            }
            if( db != null ) {
                return db;
            }
            // No sleep follows the last attempt, so the total wait is OPEN_RETRY_NUM intervals,
            // not one per attempt.
            if( i != OPEN_RETRY_NUM ) {
                try {
                    // An interrupt ends the current wait early, and the next attempt starts at
                    // once.
                    Thread.sleep(RETRY_INTERVAL_MS);
                } catch (InterruptedException e) {
                    //Just keep looping
                }
            }
        }
        // StatFs.getBlockSizeLong and getAvailableBlocksLong exist from API 18, JELLY_BEAN_MR2. So
        // the detailed message is built only there, and only when an open exception was caught.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && at_fault != null) {
            String permissionInfo = "";
            Context c = getContext();
            if(c != null) {
                File db_file = c.getDatabasePath(databaseHelper.getDatabaseName());
                // Records whether the database file exists, can be read and can be written, as in
                // "true,true,false".
                permissionInfo = db_file.exists()+","+db_file.canRead()+","+db_file.canWrite();
            }
            StatFs stat = new StatFs("/data");
            // Free bytes on /data are block size times available blocks, for example 4096 × 250000
            // = 1,024,000,000.
            long free_space = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            int uid = android.os.Process.myUid();
            // The message lists uid, free bytes and the three file flags, comma-separated, with
            // the last open failure attached as its cause.
            throw new SQLiteException(uid+","+free_space+","+permissionInfo, at_fault);
        } else {
            // Reached on older platforms, or when no open exception was recorded; no cause is
            // attached here.
            throw new SQLiteException("Could not open database.");
        }
    }
}
