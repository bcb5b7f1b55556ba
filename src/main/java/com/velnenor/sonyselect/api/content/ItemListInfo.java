package com.velnenor.sonyselect.api.content;

import android.database.Cursor;

/**
 * Defines additional information set for an item list.
 */
public final class ItemListInfo {

    /**
     * The default max age for an item list.
     */
    public static final int DEFAULT_MAX_AGE = 600;

    /**
     * The unique server etag identifier.
     */
    public final String eTag;

    /**
     * The internal unique Sony Select identifier.
     */
    public final long id;

    /**
     * The unique Sony Select key.
     */
    public final String key;

    /**
     * The epoch time for the last sync in seconds.
     */
    public final long lastSyncEpoch;

    /**
     * The max age of the list.
     */
    public final long maxAge;

    /**
     * The tracking name for the list, can be null.
     */
    public final String trackingName;

    /**
     * The status for the list.
     */
    public final String status;

    /**
     * The title for the list.
     */
    public final String title;

    /**
     * The types for the list.
     */
    public final String types;

    /**
     * Read through ItemList.isValid. A list the server reported as failed, or an empty cursor,
     * gives false.
     */
    final boolean valid;

    /**
     * Creates an ItemListInfo with the supplied values.
     *
     * @param maxAge The Max-Age for the list.
     * @param key The unique key for the list.
     * @param trackingName The tracking name for the list, can be null.
     * @param title The title for the list.
     * @param types The types for the list.
     */
    public ItemListInfo(final long maxAge, final String key, final String trackingName,
            final String title, final String types) {
        this.eTag = null;
        // An id of -1 marks a list that did not come from the database.
        this.id = -1;
        this.key = key;
        // Converted from milliseconds to whole seconds, so 5,000 ms becomes 5.
        this.lastSyncEpoch = System.currentTimeMillis() / 1000;
        this.maxAge = maxAge;
        this.trackingName = trackingName;
        this.status = null;
        this.title = title;
        this.types = types;
        this.valid = true;
    }

    /**
     * Creates and ItemListInfo with the supplied validation that can be invalid.
     *
     * @param valid True if this instance is a valid list.
     */
    public ItemListInfo(boolean valid) {
        this.eTag = null;
        this.id = -1;
        this.key = null;
        this.lastSyncEpoch = System.currentTimeMillis() / 1000;
        // maxAge is 0 here, unlike the empty-cursor case, which uses DEFAULT_MAX_AGE.
        this.maxAge = 0;
        this.trackingName = null;
        this.status = null;
        this.title = null;
        this.types = null;
        this.valid = valid;
    }

    ItemListInfo(final Cursor cursor) {
        int column;

        // A null or zero-row cursor gives an instance that is not valid. Otherwise the current row
        // is read, and the caller must already have positioned the cursor on it.
        if (cursor != null && cursor.getCount() != 0) {
            this.valid = true;

            // Each missing column falls back to its default: null for strings, -1 for id, the
            // current time for last sync, and DEFAULT_MAX_AGE for max age.
            column = cursor.getColumnIndex(Contract.ListTable.Projection.ETAG);
            this.eTag = column >= 0 ? cursor.getString(column) : null;

            column = cursor.getColumnIndex(Contract.ListTable.Projection.ID);
            this.id = column >= 0 ? cursor.getLong(column) : -1;

            column = cursor.getColumnIndex(Contract.ListTable.Projection.KEY);
            this.key = column >= 0 ? cursor.getString(column) : null;

            column = cursor.getColumnIndex(Contract.ListTable.Projection.LAST_SYNC);
            this.lastSyncEpoch =
                    column >= 0 ? cursor.getLong(column) : System.currentTimeMillis() / 1000;

            column = cursor.getColumnIndex(Contract.ListTable.Projection.MAX_AGE);
            this.maxAge = column >= 0 ? cursor.getLong(column) : DEFAULT_MAX_AGE;

            column = cursor.getColumnIndex(Contract.ListTable.Projection.TRACKING_NAME);
            this.trackingName = column >= 0 ? cursor.getString(column) : null;

            column = cursor.getColumnIndex(Contract.ListTable.Projection.STATUS);
            this.status = column >= 0 ? cursor.getString(column) : null;

            column = cursor.getColumnIndex(Contract.ListTable.Projection.TITLE);
            this.title = column >= 0 ? cursor.getString(column) : null;

            column = cursor.getColumnIndex(Contract.ListTable.Projection.TYPES);
            this.types = column >= 0 ? cursor.getString(column) : null;
        } else {
            this.valid = false;
            this.eTag = null;
            this.id = -1;
            this.key = null;
            this.lastSyncEpoch = System.currentTimeMillis() / 1000;
            this.maxAge = DEFAULT_MAX_AGE;
            this.trackingName = null;
            this.status = null;
            this.title = null;
            this.types = null;
        }
    }
}
