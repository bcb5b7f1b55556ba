package com.velnenor.sonyselect.api.content;

import com.velnenor.sonyselect.internal.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines basic information set for an item.
 */
public abstract class Item {

    /**
     * Link data class with all link information.
     */
    public static final class Link {

        // Used by GSON
        private Link() {
        }

        public String id;

        public String rel;

        public String href;
    }

    /**
     * Set from database columns by DatabaseConnection.parseCurrentItem, not taken from the item
     * JSON.
     */
    public long id;

    public long listId;

    public String type;

    public List<Link> links;

    protected Item() {
    }

    /**
     * Returns the first url for the supplied link name (pos).
     *
     * @param pos The relation that should be fetched.
     * @return The url of the link.
     */
    public String getLinkUrl(final String pos) {
        // Returns "" rather than null when nothing matches. The search stops at the first link
        // with the given rel even if its href is empty, so later links are not tried.
        String result = "";

        if (!Utils.isEmpty(pos) && !Utils.isEmpty(links)) {
            for (Link link : links) {
                if (!Utils.isEmpty(link.rel) && pos.equals(link.rel)) {
                    if (!Utils.isEmpty(link.href)) {
                        result = link.href;
                    }
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns the first link for the supplied link name (pos).
     *
     * @param pos The relation that should be fetched.
     * @return The first link of the link.
     */
    public Link getLink(final String pos) {
        Link result = null;

        if (!Utils.isEmpty(pos) && !Utils.isEmpty(links)) {
            for (Link link : links) {
                if (!Utils.isEmpty(link.rel) && pos.equals(link.rel)) {
                    result = link;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns a String array of the urls for the supplied link name (rel).
     *
     * @param rel The relation that should be fetched.
     * @return The urls of the matching links.
     */
    public String[] getLinkUrls(final String rel) {
        // Unlike getLinkUrl, a matching link with a null href adds a null entry. No match gives an
        // empty array.
        final List<String> urls = new ArrayList<String>();

        if (!Utils.isEmpty(rel) && !Utils.isEmpty(links)) {
            for (Link link : links) {
                if (!Utils.isEmpty(link.rel) && rel.equals(link.rel)) {
                    urls.add(link.href);
                }
            }
        }

        return urls.toArray(new String[0]);
    }
}
