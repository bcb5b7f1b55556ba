/*
 * A mutable holder for the server's error texts and links, with plain getters and setters that do
 * no checks; each field stays null until it is set.
 */
package com.velnenor.sonyselect.api.synchronization;

import com.velnenor.sonyselect.api.content.Link;

import java.util.List;

/**
 * An error the API server reported during a synchronization, as handed to
 * {@link SyncListener#onSyncError(SyncError)}.
 */
public class SyncError {

    private String systemShutdown;

    private String errorMessage;

    private String endUserTitle;

    private String endUserMessage;

    /**
     * setLinks stores the caller's list itself, and getLinks hands back that same list, so changes
     * made through either reference show up in the other.
     */
    private List<Link> links;

    public String getSystemShutdown() {
        return systemShutdown;
    }

    public void setSystemShutdown(String systemShutdown) {
        this.systemShutdown = systemShutdown;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getEndUserTitle() {
        return endUserTitle;
    }

    public void setEndUserTitle(String endUserTitle) {
        this.endUserTitle = endUserTitle;
    }

    public String getEndUserMessage() {
        return endUserMessage;
    }

    public void setEndUserMessage(String endUserMessage) {
        this.endUserMessage = endUserMessage;
    }

    public List<Link> getLinks() {
        return links;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }
}
