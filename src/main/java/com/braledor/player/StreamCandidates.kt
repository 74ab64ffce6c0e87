/*
 * Bundles a stream's title and live flag with separate video and audio candidate lists.
 */
package com.braledor.player

data class StreamCandidates(
    val title: String,
    val live: Boolean,
    val video: List<VideoCandidate>,
    val audio: List<AudioCandidate>,
)
