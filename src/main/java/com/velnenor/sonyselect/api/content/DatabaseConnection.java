package com.velnenor.sonyselect.api.content;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.sonyselect.internal.util.Log;
import com.velnenor.sonyselect.internal.util.Utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides access to the methods needed for reading data from the database.
 */
public final class DatabaseConnection implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String LOG_TAG = DatabaseConnection.class.getName();

    private final LoaderManager loaderManager;

    /**
     * Maps each loader id, which is the URI's hashCode, back to its URI for onCreateLoader. URIs
     * with equal hash codes share one id, and the later put replaces the earlier entry.
     */
    private final SparseArray<Uri> contentUri;

    private final OnCursorLoadListener listener;

    private final Context context;

    private final String authority;

    /**
     * Creates a DatabaseConnection instance.
     *
     * @param context Android context.
     * @param authority The authority in use for this instance.
     * @param loaderManager The loader manager to get callbacks from.
     * @param listener The cursor load listener to get cursor callbacks.
     */
    public DatabaseConnection(final Context context, final String authority,
            final LoaderManager loaderManager, final OnCursorLoadListener listener) {
        this.context = context;
        this.loaderManager = loaderManager;
        this.listener = listener;
        this.contentUri = new SparseArray<Uri>();
        this.authority = authority;
    }

    /**
     * Parses the current cursor's row to an ItemListInfo object.
     *
     * @param cursor The cursor with the list to convert.
     * @return The ItemListinfo representation of the current cursor row.
     */
    public static ItemListInfo parseCurrentItemList(Cursor cursor) {
        // A cursor before the first row or after the last is moved to the first row. A null cursor
        // is passed on and yields an ItemListInfo that is not valid.
        if (cursor != null && (cursor.isBeforeFirst() || cursor.isAfterLast())) {
            cursor.moveToFirst();
        }
        return new ItemListInfo(cursor);
    }

    /**
     * Parses a cursor to an ItemListInfo[] object.
     *
     * @param cursor The cursor with the list to convert.
     * @return The ItemListInfo[] representation of the cursor.
     */
    public static ItemListInfo[] parseAllItemLists(Cursor cursor) {
        final List<ItemListInfo> itemListInfoList = new ArrayList<ItemListInfo>();
        if (cursor != null) {

            // The caller's cursor position is saved here and restored after the scan.
            final int pos = cursor.getPosition();

            if (cursor.moveToFirst()) {
                do {
                    itemListInfoList.add(new ItemListInfo(cursor));
                } while (cursor.moveToNext());
            }

            cursor.moveToPosition(pos);
        }

        return itemListInfoList.size() > 0 ? itemListInfoList.toArray(new ItemListInfo[0])
                : new ItemListInfo[0];
    }

    /**
     * Parses the current row of the cursor to an Item object.
     *
     * @param cursor The cursor with the Item to convert.
     * @param itemClass The class of the item type to be returned.
     * @param <T> The type of the item.
     * @return The parsed item.
     */
    public static <T extends Item> T parseCurrentItem(Cursor cursor, Class<T> itemClass) {
        T item = null;

        if (!Utils.isEmpty(cursor)) {
            if (cursor.isBeforeFirst() || cursor.isAfterLast()) {
                cursor.moveToFirst();
            }

            // Missing id or list_id columns leave -1 in the item.
            int index = cursor.getColumnIndex(Contract.ItemTable.Column.ID);
            long id;
            if (index >= 0) {
                id = cursor.getLong(index);
            } else {
                id = -1;
            }

            index = cursor.getColumnIndex(Contract.ItemTable.Projection.LIST_ID);
            long listId;
            if (index >= 0) {
                listId = cursor.getLong(index);
            } else {
                listId = -1;
            }

            // Get content and parse
            index = cursor.getColumnIndex(Contract.ItemTable.Column.CONTENT);
            String json = null;
            if (index >= 0) {
                json = cursor.getString(index);
            }

            // Missing or empty content returns null. Malformed JSON is logged and also returns
            // null, because only JsonSyntaxException is caught.
            if (!Utils.isEmpty(json)) {
                try {
                    Gson gson = new Gson();
                    item = gson.fromJson(json, itemClass);
                    // id and listId come from the cursor columns and override any values Gson read
                    // from the JSON.
                    item.id = id;
                    item.listId = listId;
                } catch (JsonSyntaxException e) {
                    Log.e(LOG_TAG, "Couldn't parse item", e);
                }
            }
        }

        return item;
    }

    /**
     * Parses a cursor to an Item array object.
     *
     * @param cursor The cursor with the list to convert.
     * @param itemClass The class of the item type to be returned.
     * @param <T> The type of the item.
     * @return The Item array representation of the cursor.
     */
    public static <T extends Item> T[] parseAllItems(Cursor cursor, Class<T> itemClass) {
        // A generic T[] cannot be created directly, so it is created by reflection. It also gives
        // toArray its runtime type.
        final T empty[] = (T[]) Array.newInstance(itemClass, 0);

        if (cursor != null) {
            final List<T> itemList = new ArrayList<T>();

            final int pos = cursor.getPosition();

            if (cursor.moveToFirst()) {
                do {
                    // parseCurrentItem can return null, so the array may hold null entries.
                    itemList.add(parseCurrentItem(cursor, itemClass));
                } while (cursor.moveToNext());
            }

            cursor.moveToPosition(pos);

            return itemList.size() > 0 ? itemList.toArray(empty) : empty;
        }

        return empty;
    }

    /**
     * Initiates the loading of a cursor.
     *
     * @param uri The content uri to load.
     * @return The loader id of the loader, or -1 if the uri is null.
     */
    private int loadContent(Uri uri) {
        int loaderId = -1;

        if (uri != null) {
            // restartLoader replaces any loader with the same id, so asking again for the same URI
            // reloads it instead of reusing the old one.
            loaderId = uri.hashCode();
            contentUri.put(loaderId, uri);
            loaderManager.restartLoader(loaderId, null, this);
        }

        return loaderId;
    }

    /**
     * Initiates the loading of a cursor.
     *
     * @param channel The channel from which to load the first list.
     * @return The loader ID of the loading cursor.
     */
    public int loadFirstListItemsCursor(String channel) {
        final Uri uri = Contract.ContentUri.buildItemsForListAtIndexUri(authority, channel, 0);
        // The builder never returns null here, so this path never yields -1, unlike loadContent.
        final int loaderId = uri.hashCode();

        contentUri.put(loaderId, uri);
        loaderManager.restartLoader(loaderId, null, DatabaseConnection.this);

        return loaderId;
    }

    /**
     * Initiates the loading of a cursor.
     *
     * @return The loader id of the loader.
     */
    public int loadListsCursor(String channel) {
        final Uri uri = Contract.ContentUri.buildListsForChannelUri(authority, channel);
        return loadContent(uri);
    }

    public int loadNonEmptyListsCursor(String channel) {
        final Uri uri = Contract.ContentUri.buildNonEmptyListsForChannelUri(authority, channel);
        return loadContent(uri);
    }

    /**
     * Initiates the loading of a cursor.
     *
     * @param listId The list id for the items in the cursor.
     * @param count The number of items to load.
     * @param offset The offset in the item list to begin loading from.
     * @return The loader id of the loader.
     */
    public int loadSubsetItemsCursor(long listId, int count, int offset) {
        final Uri uri = Contract.ContentUri.buildSubsetItemsUri(authority, listId, count, offset);
        return loadContent(uri);
    }

    /**
     * Initiates the loading of a cursor.
     *
     * @param listId The list id for the items in the cursor.
     * @return The loader id of the loader.
     */
    public int loadItemsCursor(long listId) {
        final Uri uri = Contract.ContentUri.buildItemsForListUri(authority, listId);
        return loadContent(uri);
    }

    /**
     * Used internally by the LoaderCallbacks API.
     *
     * {@inheritDoc}
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle loadProperties) {
        final Uri providerUri = contentUri.get(id);
        if (providerUri != null) {
            // Only ids registered through contentUri get a loader. Null projection, selection and
            // sort order leave them to the provider's defaults.
            return new CursorLoader(context, providerUri, null, null, null, null);
        }
        return null;
    }

    /**
     * Used internally by the LoaderCallbacks API.
     *
     * {@inheritDoc}
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (listener != null) {
            // loader.getId() is the same id the load method returned to the caller.
            listener.onCursorLoaded(loader.getId(), cursor);
        }
    }

    /**
     * Used internally by the LoaderCallbacks API.
     *
     * {@inheritDoc}
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Not used
    }

    /**
     * Resets the database.
     *
     * @param context The context to run the reset in.
     * @param authority The name of the authority.
     */
    public static void reset(Context context, String authority) {
        Uri resetUri = Contract.ContentUri.buildResetUri(authority);
        // The reset is expressed as a ContentResolver delete on the reset URI and runs on the
        // calling thread.
        context.getContentResolver().delete(resetUri, null, null);
    }

    /**
     * Defines an interface for listening to the loading of a cursor.
     */
    public interface OnCursorLoadListener {

        /**
         * Will be called when the loader has finished loading.
         *
         * @param cursor The loaded cursor.
         * @param loaderId The loader identifier.
         */
        public void onCursorLoaded(int loaderId, Cursor cursor);
    }
}
