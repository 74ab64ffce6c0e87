/*
 * Stand-in for NewPipe Extractor's StreamingService, written for this project: hands out the
 * search and stream extractors that read the YouTube stand-in.
 */
package org.schabi.newpipe.extractor;

import java.util.List;

import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.stream.StreamExtractor;

/** Makes extractors; the content and sort filters are ignored, every result is a video. */
public class StreamingService {
    StreamingService() {
    }

    public SearchExtractor getSearchExtractor(
        String query,
        List<String> contentFilter,
        String sortFilter
    ) throws ExtractionException {
        return new SearchExtractor(query);
    }

    /** Takes a watch URL `https://www.youtube.com/watch?v=ID`. */
    public StreamExtractor getStreamExtractor(String url) throws ExtractionException {
        int v = url.indexOf("v=");
        if (v < 0) throw new ExtractionException("Not a watch URL: " + url);
        int end = url.indexOf('&', v);
        return new StreamExtractor(url.substring(v + 2, end < 0 ? url.length() : end));
    }
}
