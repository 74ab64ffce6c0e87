/*
 * Hides the search backend so callers receive parsed candidates.
 */
package com.braledor.overlay

import java.io.IOException
import org.schabi.newpipe.extractor.exceptions.ExtractionException

/** Runs a YouTube results search and returns parsed candidates. */
interface VideoSearch {
    /**
     * Network and parsing failures propagate to the caller.
     */
    @Throws(IOException::class, ExtractionException::class)
    fun search(query: String): List<SearchCandidate>
}
