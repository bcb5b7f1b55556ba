package com.velnenor.sonyselect.api.synchronization;

/**
 * Represents the results from a synchronization.
 */
public enum SyncResult {
    /**
     * Synchronization was successful.
     */
    SUCCESS,
    /**
     * Synchronization failed.
     */
    FAILURE,
    /**
     * No data synchronization was performed.
     */
    NOT_NECESSARY,
    /**
     * Some error occurred during the synchronization.
     */
    ERROR;

    /**
     * Status codes 1 to 4 map in declaration order; any other value, including the default for a
     * missing status, gives FAILURE.
     */
    static SyncResult fromServiceStatus(int status) {
        SyncResult result;

        switch (status) {
        case SyncService.STATUS_SUCCESS:
            result = SUCCESS;
            break;
        case SyncService.STATUS_FAILURE:
            result = FAILURE;
            break;
        case SyncService.STATUS_NOT_NECESSARY:
            result = NOT_NECESSARY;
            break;
        case SyncService.STATUS_ERROR:
            result = ERROR;
            break;
        default:
            result = SyncResult.FAILURE;
            break;
        }

        return result;
    }

    /**
     * Held per enum constant, so it is shared by every use of that constant; -1 means no retry
     * time.
     */
    private int delay = -1;

    void setDelay(int delay) {
        this.delay = delay;
    }

    /**
     * @return The delay received from server before we should synchronize again, or -1 if none.
     */
    public int getDelay() {
        return delay;
    }
}
