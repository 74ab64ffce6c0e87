/*
 * Resolves a watch URL through NewPipe's YouTube extractor on the IO dispatcher. The extractor's
 * streams become candidates for StreamSelector, which picks what the player gets; the extractor's
 * exceptions propagate to the caller.
 */
package com.braledor.player

import com.braledor.ResolvedStreams
import com.braledor.StreamExtractor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.stream.AudioTrackType
import org.schabi.newpipe.extractor.stream.StreamType
import org.schabi.newpipe.extractor.stream.VideoStream

/** Reads a video's streams from YouTube and hands them to [StreamSelector]. */
class NewPipeStreamExtractor : StreamExtractor {

    override suspend fun resolve(url: String): ResolvedStreams = withContext(Dispatchers.IO) {
        val extractor = ServiceList.YouTube.getStreamExtractor(url)
        extractor.fetchPage()
        StreamSelector.select(
            StreamCandidates(
                title = extractor.name,
                live = extractor.streamType == StreamType.LIVE_STREAM,
                video = extractor.videoOnlyStreams.map { candidate(it, muxed = false) } +
                    extractor.videoStreams.map { candidate(it, muxed = true) },
                // A track of unknown type counts as the original.
                audio = extractor.audioStreams.map {
                    AudioCandidate(
                        it.url,
                        it.averageBitrate,
                        (it.audioTrackType ?: AudioTrackType.ORIGINAL) == AudioTrackType.ORIGINAL,
                    )
                },
            ),
        )
    }

    private fun candidate(stream: VideoStream, muxed: Boolean) = VideoCandidate(
        stream.url,
        qualityOf(stream.resolution, stream.width, stream.height),
        stream.codec,
        muxed,
    )
}
