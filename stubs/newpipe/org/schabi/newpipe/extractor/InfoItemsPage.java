/*
 * Stand-in for NewPipe Extractor's InfoItemsPage, written for this project: one page of results.
 */
package org.schabi.newpipe.extractor;

import java.util.List;

/** The items of one page. */
public class InfoItemsPage {
    private final List<InfoItem> items;

    public InfoItemsPage(List<InfoItem> items) {
        this.items = items;
    }

    public List<InfoItem> getItems() {
        return items;
    }
}
