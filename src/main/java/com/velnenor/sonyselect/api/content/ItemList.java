package com.velnenor.sonyselect.api.content;

import java.util.List;

/**
 * Used as a wrapper class for passing an ItemListInfo and a List of items between classes.
 *
 * @param <T> The type of the items in the list.
 */
public class ItemList<T extends Item> {

    private ItemListInfo itemListInfo;

    private List<T> items;

    /**
     * Creates an ItemList with the supplied ItemList and list of items.
     *
     * @param itemListInfo The item list information to wrap together with the list of items.
     * @param items The list items.
     */
    public ItemList(ItemListInfo itemListInfo, List<T> items) {
        this.itemListInfo = itemListInfo;
        this.items = items;
    }

    /**
     * @return true if the ItemList is valid, false otherwise.
     */
    public boolean isValid() {
        // getList leaves the info null when fetching fails, and items may then be null too.
        return itemListInfo != null && itemListInfo.valid && items != null;
    }

    /**
     * @return The wrapped ItemListInfo instance.
     */
    public ItemListInfo getItemListInfo() {
        return itemListInfo;
    }

    /**
     * @return All items in the list.
     */
    public List<T> getItems() {
        return items;
    }
}
