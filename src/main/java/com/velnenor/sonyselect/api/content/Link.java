package com.velnenor.sonyselect.api.content;

import java.io.Serializable;

/**
 * A link that the server sent with an error message (title, relation and URL).
 */
public final class Link implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String title;

    private final String rel;

    private final String href;

    public Link(String title, String rel, String href) {
        this.title = title;
        this.rel = rel;
        this.href = href;
    }

    public String getTitle() {
        return title;
    }

    public String getRel() {
        return rel;
    }

    public String getHref() {
        return href;
    }
}
