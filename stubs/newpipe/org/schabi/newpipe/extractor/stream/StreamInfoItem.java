/*
 * Stand-in for NewPipe Extractor's StreamInfoItem, written for this project: a video found by a
 * search.
 */
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.InfoItem;

/** A video result with its channel. */
public class StreamInfoItem extends InfoItem {
    private final String uploaderName;

    public StreamInfoItem(String url, String name, String uploaderName) {
        super(name, url);
        this.uploaderName = uploaderName;
    }

    public String getUploaderName() {
        return uploaderName;
    }
}
