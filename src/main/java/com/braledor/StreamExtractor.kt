/*
 * Resolving suspends, and failure is reported by throwing PlaybackException.
 */
package com.braledor

import com.braledor.player.PlaybackException

/** Resolves a link to playable stream URLs. */
interface StreamExtractor {
    @Throws(PlaybackException::class)
    suspend fun resolve(url: String): ResolvedStreams
}
