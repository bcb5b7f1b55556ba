/*
 * Carries error details returned by the sync server: a shutdown marker, technical and end-user
 * messages, a title and related content links. It is built from explicit values, from a response
 * body parsed with Gson into ServerModel.JsonErrorMessage, or as an ordinary wrapping exception.
 * In the wrapping case the detail fields stay null until a setter fills them. getLinks turns the
 * stored JSON links into API Link objects for callers.
 */
package com.velnenor.sonyselect.internal.net;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.sonyselect.api.content.Link;
import com.velnenor.sonyselect.internal.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class SyncException extends Exception {
    private static final String LOG_TAG = SyncException.class.getCanonicalName();

    private static final long serialVersionUID = 1L;
    private String systemShutdown;
    private String errorMessage;
    private String endUserMessage;
    private String endUserTitle;
    // API content links
    private List<ServerModel.JsonLink> links;

    public SyncException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public SyncException(String message) {
        super(message);
    }

    public SyncException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Calls the no-argument Exception constructor, so getMessage returns null and the details live
     * only in the fields.
     */
    public SyncException(String systemShutdown, String errorMessage, String endUserMessage,
            String endUserTitle, List<ServerModel.JsonLink> links) {
        this.systemShutdown = systemShutdown;
        this.errorMessage = errorMessage;
        this.endUserMessage = endUserMessage;
        this.endUserTitle = endUserTitle;
        this.links = links;
    }

    public SyncException(SelectResponse selectResponse, Gson gson) {
        ServerModel.JsonErrorMessage jsonErrorMessage = null;
        // Malformed JSON is logged with the raw content and swallowed, so the exception is still
        // created, with all detail fields null.
        try {
            jsonErrorMessage = gson.fromJson(selectResponse.getContent(), ServerModel.JsonErrorMessage.class);
        } catch (JsonSyntaxException e) {
            Log.w(LOG_TAG, "Failed to get jsonErrorMessage from json. Content: "
                    + selectResponse.getContent(), e);
        }
        // A null parse result also leaves every field null.
        if (jsonErrorMessage != null) {
            this.systemShutdown = jsonErrorMessage.systemShutdown;
            this.errorMessage = jsonErrorMessage.errorMessage;
            this.endUserMessage = jsonErrorMessage.endUserMessage;
            this.endUserTitle = jsonErrorMessage.endUserTitle;
            this.links = jsonErrorMessage.errorMessageLinks;
        }
    }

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

    public String getEndUserMessage() {
        return endUserMessage;
    }

    public void setEndUserMessage(String endUserMessage) {
        this.endUserMessage = endUserMessage;
    }

    public String getEndUserTitle() {
        return endUserTitle;
    }

    public void setEndUserTitle(String endUserTitle) {
        this.endUserTitle = endUserTitle;
    }

    /**
     * Builds a new list on each call, passing each JSON link's title, rel and href in that order
     * to Link; with no links stored it returns an empty list, never null.
     */
    public List<Link> getLinks() {
        List<Link> links = new ArrayList<Link>();
        if (!Utils.isEmpty(this.links)) {
            for (ServerModel.JsonLink jsonLink : this.links) {
                Link link = new Link(jsonLink.title, jsonLink.rel, jsonLink.href);
                links.add(link);
            }
        }
        return links;
    }

    public void setLinks(List<ServerModel.JsonLink> links) {
        this.links = links;
    }

}
