/*
 * Runs a YouTube search through the NewPipe extractor, limited to the "videos" filter, and turns
 * the first result page into up to 20 SearchCandidate values of title, uploader and URL.
 */
package com.braledor.overlay

import java.io.IOException
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import org.schabi.newpipe.extractor.stream.StreamInfoItem

/** Queries NewPipe's YouTube search for videos. */
class NewPipeVideoSearch : VideoSearch {
    @Throws(IOException::class, ExtractionException::class)
    override fun search(query: String): List<SearchCandidate> {
        val extractor = ServiceList.YouTube.getSearchExtractor(
            query, listOf("videos"), ""
        )
        // fetchPage performs the network request; initialPage is read only after it.
        extractor.fetchPage()
        // Channel or playlist items are dropped before the cap, so fewer than 20 may come back.
        return extractor.initialPage.items
            .filterIsInstance<StreamInfoItem>()
            .take(MAX_RESULTS)
            .map { SearchCandidate(title = it.name, channel = it.uploaderName, url = it.url) }
    }

    private companion object {
        const val MAX_RESULTS = 20
    }
}
