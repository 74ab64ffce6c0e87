/*
 * Stand-in for NewPipe Extractor's InfoItem, written for this project: one search result.
 */
package org.schabi.newpipe.extractor;

/** A named item with its URL. */
public class InfoItem {
    private final String name;
    private final String url;

    protected InfoItem(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
