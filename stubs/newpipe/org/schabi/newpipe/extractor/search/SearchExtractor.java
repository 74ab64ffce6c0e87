/*
 * Stand-in for NewPipe Extractor's SearchExtractor, written for this project: asks the YouTube
 * stand-in's /search?q= and reads one `url<TAB>title<TAB>channel` line per video.
 */
package org.schabi.newpipe.extractor.search;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.schabi.newpipe.extractor.Extractor;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.InfoItemsPage;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

/** Searches videos; call fetchPage() before getInitialPage(). */
public class SearchExtractor extends Extractor {
    private final String query;
    private InfoItemsPage page;

    public SearchExtractor(String query) {
        this.query = query;
    }

    @Override
    public void fetchPage() throws IOException, ExtractionException {
        List<InfoItem> items = new ArrayList<>();
        for (String[] f : get("/search?q=" + URLEncoder.encode(query, "UTF-8"))) {
            items.add(new StreamInfoItem(f[0], f[1], f[2]));
        }
        page = new InfoItemsPage(items);
    }

    public InfoItemsPage getInitialPage() {
        return page;
    }
}
