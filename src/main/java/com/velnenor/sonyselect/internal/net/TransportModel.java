/*
 * Converts parsed ServerModel objects into the shapes the rest of the SDK reads: a Channel holding
 * an ordered ItemList array, each ItemList holding Items with a type and a raw JSON string, plus a
 * Config flag. Every constructor except Config's is package-private, so these objects are built
 * inside this package, as WebConnection does, and only read elsewhere. A null source object yields
 * an instance with null references and fixed defaults instead of failing.
 */
package com.velnenor.sonyselect.internal.net;

import com.velnenor.sonyselect.api.content.ItemListInfo;
import com.velnenor.sonyselect.internal.util.Utils;

import java.util.List;

public final class TransportModel {

    /**
     * modified and etag stay writable, unlike the other fields, so they can be updated after
     * construction.
     */
    public static final class Channel {
        public final ItemList[] lists;
        final String url;
        public final String name;
        public boolean modified;
        public String etag;

        Channel(ServerModel.JsonLink link, List<ItemList> items, boolean modified, String etag) {
            this.modified = modified;
            this.etag = etag;
            // Both the link and the item lists must be present; if either is null, name, url and
            // lists are all null, while modified and etag are still kept.
            if (link != null && items != null) {
                this.name = link.id;
                this.url = link.href;
                this.lists = items.toArray(new ItemList[0]);
            } else {
                this.url = null;
                this.name = null;
                this.lists = null;
            }
        }
    }

    public static final class ItemList {
        public final String title;
        public final int order;
        public final boolean changed;
        public final Item[] items;
        public final String[] types;
        public final String etag;
        public final boolean failed;
        public final int maxAge;
        public final int retryAfter;
        public final String key;
        public final String trackingName;

        ItemList(ServerModel.JsonList jsonList) {
            if (jsonList == null) {
                this.title = null;
                this.trackingName = null;
                this.key = null;
                this.etag = null;
                this.types = null;
                this.items = null;
                // A null JSON list takes the SDK default max age, zero retry and order, and counts
                // as neither changed nor failed.
                this.maxAge = ItemListInfo.DEFAULT_MAX_AGE;
                this.retryAfter = 0;
                this.order = 0;
                this.changed = false;
                this.failed = false;
            } else {
                this.order = jsonList.order;
                this.maxAge = jsonList.maxAge;
                this.retryAfter = jsonList.retryAfter;
                this.failed = jsonList.failed;
                this.changed = jsonList.changed;
                this.etag = jsonList.etag;
                this.key = jsonList.key;
                this.trackingName = jsonList.trackingName;
                this.title = jsonList.title;
                // A null types list becomes an empty array and an empty item list becomes an empty
                // Item array, so readers of a non-null source get arrays here rather than null.
                this.types = (jsonList.types == null ? new String[0] : jsonList.types.toArray(new String[0]));
                if (Utils.isEmpty(jsonList.items)) {
                    this.items = new Item[0];
                } else {
                    this.items = new Item[jsonList.items.size()];
                    for (int i = 0; i < jsonList.items.size(); i++) {
                        this.items[i] = new Item(jsonList.items.get(i));
                    }
                }
            }
        }

        /**
         * Any positive retryAfter counts as pending: 30 gives true, while 0 or a negative value
         * gives false.
         */
        public boolean isPending() {
            return this.retryAfter > 0;
        }
    }

    public static final class Item {
        public final String type;
        public final String json;

        Item(ServerModel.JsonItem jsonItem) {
            if (jsonItem == null) {
                this.type = null;
                this.json = null;
            } else {
                this.type = jsonItem.type;
                this.json = jsonItem.json;
            }
        }
    }

    public static class Config {
        public final boolean personalDataAllowed;

        /**
         * The argument must be non-null, since its flag is read directly.
         */
        public Config(ServerModel.Config config) {
            personalDataAllowed = config.personalDataAllowed;
        }
    }

}
