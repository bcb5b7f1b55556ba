package com.velnenor.sonyselect.api.content;

import android.net.Uri;

import com.velnenor.sonyselect.internal.util.Utils;

/**
 * Defines the constants and helper methods needed for communication with the database using
 * content providers.
 */
public final class Contract {

    private Contract() {
    }

    /**
     * Defines the construction helper for content Uri paths.
     */
    public static final class ContentUri {

        /**
         * Fixed path segments that sit between ids, so that each Uri shape differs from the others
         * in its literal words as well as its ids.
         */
        static final String SEGMENT_CHANNEL = "channel";

        static final String SEGMENT_LIST = "list";

        static final String SEGMENT_KEY = "key";

        /**
         * The reset path is the only one here that is not built from a cached base.
         */
        static final String RESET = "reset";

        static final String SEGMENT_NONEMPTY = "nonempty";

        static final String SEGMENT_COUNT = "count";

        static final String SEGMENT_OFFSET = "offset";

        /**
         * Base Uris shared by every caller in the process; each starts as Uri.EMPTY and is parsed
         * once on first use.
         */
        private static Uri channel = Uri.EMPTY;

        private static Uri list = Uri.EMPTY;

        private static Uri item = Uri.EMPTY;

        private static Uri map = Uri.EMPTY;

        private ContentUri() {
        }

        /**
         * A base is parsed only while the cached value is empty by Utils.isEmpty and the authority
         * is non-empty. After that, the cached Uri is returned whatever authority a later call
         * passes, so the first authority seen wins for the process.
         */
        private static final Uri getChannelUri(String authority) {
            if (Utils.isEmpty(channel) && !Utils.isEmpty(authority)) {
                channel = Uri.parse("content://" + authority + "/" + SEGMENT_CHANNEL);
            }
            return channel;
        }

        private static final Uri getListUri(String authority) {
            if (Utils.isEmpty(list) && !Utils.isEmpty(authority)) {
                list = Uri.parse("content://" + authority + "/" + SEGMENT_LIST);
            }
            return list;
        }

        private static final Uri getItemUri(String authority) {
            if (Utils.isEmpty(item) && !Utils.isEmpty(authority)) {
                item = Uri.parse("content://" + authority + "/" + ItemTable.NAME);
            }
            return item;
        }

        private static final Uri getListChannelMapUri(String authority) {
            if (Utils.isEmpty(map) && !Utils.isEmpty(authority)) {
                map = Uri.parse("content://" + authority + "/" + ListChannelMap.NAME);
            }
            return map;
        }

        /**
         * The list id is written in base 10 after a "list" segment, so an id of 7 gives
         * .../item/list/7; a negative id keeps its minus sign.
         */
        public static final Uri buildItemsForListUri(String authority, long listId) {
            Uri uri = getItemUri(authority);
            if (!Utils.isEmpty(uri)) {
                String listIdString = Long.toString(listId, 10);
                uri = uri.buildUpon().appendPath(SEGMENT_LIST)
                        .appendPath(listIdString).build();
            }
            return uri;
        }

        /**
         * Addresses a list by its position within a channel rather than by id; DatabaseConnection
         * passes 0 for the first list. With an empty channel the bare item base comes back
         * unchanged.
         */
        public static final Uri buildItemsForListAtIndexUri(String authority, String channel,
                int listNumber) {
            Uri uri = getItemUri(authority);

            if (!Utils.isEmpty(uri) && !Utils.isEmpty(channel)) {
                String listIndex = Integer.toString(listNumber, 10);
                uri = uri.buildUpon().appendPath(SEGMENT_CHANNEL).appendPath(channel)
                        .appendPath(SEGMENT_LIST).appendPath(listIndex).build();
            }

            return uri;
        }

        public static final Uri buildItemUri(String authority, long itemId) {
            Uri uri = getItemUri(authority);

            if (!Utils.isEmpty(uri)) {
                String itemIdString = Long.toString(itemId, 10);
                uri = uri.buildUpon().appendPath(itemIdString).build();
            }

            return uri;
        }

        public static final Uri buildGenericChannelUri(String authority) {
            return getChannelUri(authority);
        }

        public static final Uri buildGenericListUri(String authority) {
            return getListUri(authority);
        }

        /**
         * Gives list/nonempty, the same Uri as buildNonEmptyListsForChannelUri called with an
         * empty channel.
         */
        public static final Uri buildGenericNonEmptyListUri(String authority) {
            Uri uri = getListUri(authority);

            if (!Utils.isEmpty(uri)) {
                uri = uri.buildUpon().appendPath(SEGMENT_NONEMPTY).build();
            }

            return uri;
        }

        /**
         * The authority is concatenated directly, with no emptiness check and no caching, so an
         * empty authority still produces a Uri.
         */
        public static final Uri buildResetUri(String authority) {
            return Uri.parse("content://" + authority + "/" + RESET);
        }

        /**
         * Gives list/channel/{channelId}; an empty channelId falls back to the bare list base,
         * which addresses all lists.
         */
        public static final Uri buildListsForChannelUri(String authority, String channelId) {
            Uri uri = getListUri(authority);

            if (!Utils.isEmpty(uri) && !Utils.isEmpty(channelId)) {
                uri = uri.buildUpon().appendPath(SEGMENT_CHANNEL).appendPath(channelId).build();
            }

            return uri;
        }

        /**
         * The path puts the list before the channel, list/{listId}/channel/{channelId}, even
         * though the parameters come in the opposite order. If either id is empty, the bare map
         * base is returned.
         */
        public static final Uri buildUpdateListChannelMapUri(String authority, String channelId,
                String listId) {
            Uri uri = getListChannelMapUri(authority);

            if (!Utils.isEmpty(uri) && !Utils.isAnyEmpty(channelId, listId)) {
                uri = uri.buildUpon().appendPath(SEGMENT_LIST).appendPath(listId)
                        .appendPath(SEGMENT_CHANNEL).appendPath(channelId).build();
            }

            return uri;
        }

        /**
         * "nonempty" comes before "channel" here, while buildListsForChannelUri has no such
         * segment; the two shapes stay distinct only through that extra segment.
         */
        public static final Uri buildNonEmptyListsForChannelUri(String authority, String channelId) {
            Uri uri = getListUri(authority);

            if (!Utils.isEmpty(uri)) {
                if (!Utils.isEmpty(channelId)) {
                    uri = uri.buildUpon().appendPath(SEGMENT_NONEMPTY).appendPath(SEGMENT_CHANNEL)
                            .appendPath(channelId).build();
                } else {
                    uri = uri.buildUpon().appendPath(SEGMENT_NONEMPTY).build();
                }
            }

            return uri;
        }

        /**
         * Example: listId 5, count -1 and offset 0 give item/list/5/count/2147483647/offset/0.
         */
        public static final Uri buildSubsetItemsUri(String authority, long listId, int count,
                int offset) {
            Uri uri = getItemUri(authority);
            // A listId of 0 or below, or a negative offset, skips every segment and returns the
            // bare item base, so the caller gets the whole-table Uri rather than an error.
            if (!Utils.isEmpty(uri) && listId > 0 && offset >= 0) {
                String id = Long.toString(listId);
                String c;
                // A negative count means no limit and is written as Integer.MAX_VALUE; a count of
                // 0 is passed through as 0.
                if (count < 0) {
                    c = Integer.toString(Integer.MAX_VALUE);
                } else {
                    c = Integer.toString(count);
                }

                String o = Integer.toString(offset);

                uri = uri.buildUpon().appendPath(SEGMENT_LIST).appendPath(id)
                        .appendPath(SEGMENT_COUNT).appendPath(c).appendPath(SEGMENT_OFFSET)
                        .appendPath(o).build();
            }
            return uri;
        }

        /**
         * Unlike the channel-scoped builders, there is no argument check here: any long, including
         * -1, is appended as the id.
         */
        public static final Uri buildListUri(String authority, long listId) {
            Uri uri = getListUri(authority);

            if (!Utils.isEmpty(uri)) {
                String id = Long.toString(listId);

                uri = uri.buildUpon().appendPath(id).build();
            }

            return uri;
        }

        /**
         * The key variant inserts a "key" segment so that a key string cannot be mistaken for a
         * numeric list id at the same path position.
         */
        public static final Uri buildListWithKeyUri(String authority, String key) {
            Uri uri = getListUri(authority);

            if (!Utils.isEmpty(uri) && !Utils.isEmpty(key)) {
                uri = uri.buildUpon().appendPath(SEGMENT_KEY).appendPath(key).build();
            }

            return uri;
        }

        public static final Uri buildChannelUri(String authority, long channelId) {
            Uri uri = getChannelUri(authority);

            if (!Utils.isEmpty(uri)) {
                String id = Long.toString(channelId);

                uri = uri.buildUpon().appendPath(id).build();
            }

            return uri;
        }

        /**
         * The name is placed after the same "key" segment that lists use, giving
         * channel/key/{name}.
         */
        public static final Uri buildChannelWithNameUri(String authority, String name) {
            Uri uri = getChannelUri(authority);

            if (!Utils.isEmpty(uri) && !Utils.isEmpty(name)) {
                uri = uri.buildUpon().appendPath(SEGMENT_KEY).appendPath(name).build();
            }

            return uri;
        }
    }

    /**
     * Holds the shared MIME prefixes; each subclass appends its NAME to form the directory and
     * single-row types.
     */
    private static abstract class Table {

        protected static final String BASE_MIME_DIR =
                "vnd.android.cursor.dir/vnd.com.sonymobile.sonyselect.provider.";

        protected static final String BASE_MIME_ITEM =
                "vnd.android.cursor.item/vnd.com.sonymobile.sonyselect.provider.";
    }

    /**
     * Defines the list table.
     */
    public static final class ListTable extends Table {

        public static final String NAME = "list";

        /**
         * Equals the directory prefix followed by "list", ending in ...provider.list.
         */
        public static final String MIME_DIR = BASE_MIME_DIR + NAME;

        public static final String MIME_ITEM = BASE_MIME_ITEM + NAME;

        private ListTable() {
        }

        public static final class Projection {

            public static final String ID = "_id";

            public static final String ETAG = "etag";

            public static final String KEY = "key";

            public static final String LAST_SYNC = "last_sync";

            public static final String MAX_AGE = "max_age";

            public static final String TRACKING_NAME = "tracking_name";

            public static final String STATUS = "status";

            public static final String TYPES = "types";

            public static final String TITLE = "title";

            public static final String DISPLAY_ORDER = "display_order";

            public static final String DO_SYNC = "do_sync";
        }

        /**
         * Column repeats Projection's strings for a subset of the names; DISPLAY_ORDER and DO_SYNC
         * appear only in Projection.
         */
        static final class Column {

            public static final String ID = Projection.ID;

            public static final String ETAG = Projection.ETAG;

            public static final String KEY = Projection.KEY;

            public static final String LAST_SYNC = Projection.LAST_SYNC;

            public static final String MAX_AGE = Projection.MAX_AGE;

            public static final String TRACKING_NAME = Projection.TRACKING_NAME;

            public static final String STATUS = Projection.STATUS;

            public static final String TYPES = Projection.TYPES;

            public static final String TITLE = Projection.TITLE;
        }
    }

    /**
     * Defines the item list map table.
     */
    static final class ItemListMap {

        /**
         * Links lists to items; LIST_ID and DISPLAY_ORDER use the same strings as the matching
         * names in ItemTable.Projection.
         */
        static final String NAME = "itemlistmap";

        static final class Column {

            static final String LIST_ID = "list_id";

            static final String ITEM_ID = "item_id";

            static final String DISPLAY_ORDER = "display_order";
        }
    }

    /**
     * Defines the item table.
     */
    public static final class ItemTable extends Table {

        /**
         * NAME doubles as the last segment of the item base Uri, so renaming it changes every item
         * Uri built above.
         */
        public static final String NAME = "item";

        public static final String MIME_DIR = BASE_MIME_DIR + NAME;

        public static final String MIME_ITEM = BASE_MIME_ITEM + NAME;

        private ItemTable() {
        }

        public static final class Projection {

            public static final String ID = "_id";

            public static final String LIST_ID = "list_id";

            public static final String TYPE = "type";

            public static final String CONTENT = "content";

            public static final String DISPLAY_ORDER = "display_order";
        }

        static final class Column {

            public static final String ID = Projection.ID;

            public static final String TYPE = Projection.TYPE;

            public static final String CONTENT = Projection.CONTENT;
        }
    }

    /**
     * Defines the list channel map table.
     */
    public static final class ListChannelMap {

        /**
         * NAME is also the last segment of the map base Uri used by buildUpdateListChannelMapUri.
         */
        public static final String NAME = "listchannelmap";

        public static final class Column {

            public static final String LIST_ID = "list_id";

            public static final String CHANNEL_ID = "channel_id";

            public static final String DISPLAY_ORDER = "display_order";
        }
    }

    /**
     * Defines the channel table.
     */
    public static final class ChannelTable extends Table {

        public static final String NAME = "channel";

        public static final String MIME_DIR = BASE_MIME_DIR + NAME;

        public static final String MIME_ITEM = BASE_MIME_ITEM + NAME;

        private ChannelTable() {
        }

        /**
         * The channel key column shares its string with ListTable's KEY, mirroring the "key" path
         * segment used for name lookups.
         */
        public static final class Projection {

            public static final String ID = "_id";

            public static final String KEY = "key";

            public static final String ETAG = "etag";

            public static final String NAME = "name";
        }

        /**
         * Channel Column omits KEY, which is reachable only through Projection.
         */
        static final class Column {

            public static final String ID = Projection.ID;

            public static final String ETAG = Projection.ETAG;

            public static final String NAME = Projection.NAME;
        }
    }
}
