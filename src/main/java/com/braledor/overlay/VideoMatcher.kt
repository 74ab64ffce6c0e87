/*
 * Normalizes the video's title and channel once, then filters candidates on each field, merges
 * duplicates by URL and accepts only a unique survivor.
 */
package com.braledor.overlay

import java.text.Normalizer
import java.util.Locale

/**
 * Finds the search candidate for the video that was just pitched, from the
 * identity we already have for it.
 *
 * The match is deliberately conservative: the whole title and the channel name
 * must both compare equal once normalized.
 */
object VideoMatcher {

    /**
     * The single candidate whose title and channel both equal [video]'s, or null.
     *
     * More than one exact match means the identity does not discriminate between
     * two uploads, so it is treated as no match rather than picking one by result
     * order.
     */
    fun match(video: DetectedVideo, candidates: List<SearchCandidate>): SearchCandidate? {
        // Without a title or channel there is nothing to compare, so no candidate is returned.
        val title = video.title?.normalised() ?: return null
        val channel = video.channel?.normalised() ?: return null
        // Entries sharing a URL count once, so a video listed twice still matches. A candidate
        // with no channel never matches.
        return candidates
            .filter { it.title.normalised() == title }
            .filter { it.channel?.normalised() == channel }
            .distinctBy { it.url }
            .singleOrNull()
    }

    /**
     * Comparable form of a title or channel name: compatibility-folded, lower-cased,
     * with every whitespace run collapsed to a single space and leading and trailing
     * whitespace dropped.
     */
    private fun String.normalised(): String =
        Normalizer.normalize(this, Normalizer.Form.NFKC)
            .lowercase(Locale.ROOT)
            .split(WHITESPACE)
            .filter { it.isNotEmpty() }
            .joinToString(" ")

    /**
     * Adds Unicode separators (\p{Z}), which Java's plain \s omits, such as U+2028.
     */
    private val WHITESPACE = Regex("[\\s\\p{Z}]+")
}
