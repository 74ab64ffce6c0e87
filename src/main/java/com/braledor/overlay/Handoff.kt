/*
 * Turns a detected video into a link by running a text search and matching the results against it.
 * resolve refuses at once when the title or channel is missing. Otherwise it starts the search in
 * a separate scope and waits for it with a time limit, mapping errors and timeouts to FAILED.
 */
package com.braledor.overlay

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Resolves a detected video to a URL by searching for its title and channel.
 *
 * The search runs on [dispatcher] in its own scope and is given up, and
 * cancelled, after [timeoutMs].
 */
class Handoff(
    private val search: VideoSearch,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val timeoutMs: Long = TIMEOUT_MS,
) {

    /**
     * With SupervisorJob, one failed search does not cancel the scope for later resolves.
     */
    private val searchScope = CoroutineScope(SupervisorJob() + dispatcher)

    suspend fun resolve(video: DetectedVideo): HandoffResult {
        val title = video.title ?: return HandoffResult.Refused.NO_TITLE
        // A missing channel is reported as NO_MATCH without searching.
        val channel = video.channel ?: return HandoffResult.Refused.NO_MATCH

        val request = searchScope.async {
            try {
                // The combined query is cut to 200 characters.
                val results = search.search("$title $channel".take(MAX_QUERY_LENGTH))
                VideoMatcher.match(video, results)?.let { HandoffResult.Open(it.url) }
                    ?: HandoffResult.Refused.NO_MATCH
            } catch (e: CancellationException) {
                // Rethrown so cancellation after a timeout ends the job as cancelled and is not
                // turned into FAILED.
                throw e
            } catch (_: Exception) {
                HandoffResult.Refused.FAILED
            }
        }
        // On timeout the search is cancelled, so it does not keep running in searchScope.
        return withTimeoutOrNull(timeoutMs) { request.await() }
            ?: HandoffResult.Refused.FAILED.also { request.cancel() }
    }

    private companion object {
        const val TIMEOUT_MS = 15_000L
        const val MAX_QUERY_LENGTH = 200
    }
}
