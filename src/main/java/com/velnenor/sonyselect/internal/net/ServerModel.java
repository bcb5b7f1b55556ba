package com.velnenor.sonyselect.internal.net;

import com.velnenor.sonyselect.internal.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The Select server's JSON documents as Gson reads them (JSON names are the field names): the root,
 * the channel list, a channel, an item list, the config and an error body.
 */
public final class ServerModel {

    private ServerModel() {
    }

    /** The first link with the given rel, or null. */
    public static JsonLink getFirstLink(List<JsonLink> links, String rel) {
        if (links != null && rel != null) {
            for (JsonLink link : links) {
                if (link != null && rel.equals(link.rel)) {
                    return link;
                }
            }
        }
        return null;
    }

    public static boolean hasLinkWithRel(List<JsonLink> links, String rel) {
        return getFirstLink(links, rel) != null;
    }

    /** A link; Serializable because SyncException carries them. */
    public static final class JsonLink implements Serializable {
        private static final long serialVersionUID = 1L;
        public String id;
        public String title;
        public String rel;
        public String href;
    }

    /** The entry document: links with rel "channels" and "config". */
    public static final class Root {
        public List<JsonLink> links;

        public JsonLink getLink(String rel) {
            return getFirstLink(links, rel);
        }
    }

    /** The channels, one link each, found by their id. */
    public static final class ChannelList {
        public List<JsonLink> channels;
        public String etag;

        public JsonLink getChannelLinkById(String id) {
            if (channels != null && id != null) {
                for (JsonLink link : channels) {
                    if (link != null && id.equals(link.id)) {
                        return link;
                    }
                }
            }
            return null;
        }
    }

    /** A channel: its name and its lists in display order. */
    public static final class Channel {
        public String name;
        /** Empty, not null, when the server sent no channel (304). */
        public List<JsonListLink> lists = new ArrayList<JsonListLink>();
        public boolean modified;
        public String etag;

        public Channel() {
        }
    }

    /** A list of a channel, with links of rel "items" or "personalitems". */
    public static final class JsonListLink {
        public String title;
        public String etag;
        public List<JsonLink> links;

        /** The list key: the hash of the URL its items are fetched from, as ItemListResponseHandler makes it. */
        public String getKey() {
            JsonLink link = getFirstLink(links, "items");
            if (link == null) {
                link = getFirstLink(links, "personalitems");
            }
            return link == null ? null : Utils.calculateHash(link.href);
        }

        @Override
        public String toString() {
            return "JsonListLink{title=" + title + ", key=" + getKey() + ", etag=" + etag + "}";
        }
    }

    /** An item list as the server sends it, plus what the client learns from the response. */
    public static final class JsonList {
        public String title;
        public String trackingName;
        public List<String> types;
        public List<JsonItem> items;
        public String etag;
        public int maxAge;
        public int retryAfter;
        public String key;
        public boolean failed;
        public boolean changed;
        public int order;

        /** A list known only from its link (or from nothing, when link is null). */
        public JsonList(JsonListLink link) {
            if (link != null) {
                title = link.title;
                etag = link.etag;
                key = link.getKey();
            }
            items = new ArrayList<JsonItem>();
        }
    }

    /** One item: its type, and its whole JSON text. */
    public static final class JsonItem {
        public String type;
        public String json;
    }

    public static final class Config {
        public boolean personalDataAllowed;
        public List<JsonLink> links;
    }

    public static final class JsonErrorMessage {
        public String systemShutdown;
        public String errorMessage;
        public String endUserMessage;
        public String endUserTitle;
        public List<JsonLink> errorMessageLinks;
    }
}
