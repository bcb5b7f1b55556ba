package com.velnenor.sonyselect.api.synchronization;

/**
 * Interface definition for a callback to be invoked when a synchronization procedure is
 * completed.
 */
public interface SyncListener {

    /**
     * Called when the synchronization was completed without an error being reported.
     *
     * @see SyncManager#perform(SyncManager.SyncRequest)
     */
    void onSyncFinished(SyncResult result);

    /**
     * Triggers when {@link SyncService} receives error from API server
     *
     * @param error SyncError object representing error reported by server.
     */
    void onSyncError(SyncError error);
}
