package com.velnenor.sonyselect.internal.net;

/**
 * Non immutable container object for information of what to sync.
 */
public final class SyncInfo {
    public final String name;
    final String etag;
    final String url;
    final int delay;
    public final boolean doSync;
    /**
     * updated is the only field that can change after construction.
     */
    public boolean updated;

    public SyncInfo(String name, String etag, String url, int delay,
            boolean doSync) {
        this.name = name;
        this.etag = etag;
        this.url = url;
        this.delay = delay;
        this.doSync = doSync;
    }
}
