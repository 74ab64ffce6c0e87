/*
 * Drives a single playback session, from a link, a content URI or a background audio request,
 * through to the engine and its host service. Each entry point first calls unload, which cancels
 * any in-flight resolution, stops the engine and answers a pending audio request as cancelled,
 * before it starts its own coroutine. Each coroutine ends in loadResolved, which records the
 * streams that later mode and quality switches reload from. Every status, the offered heights, the
 * mode, the quality and the speed are published through one state flow. Engine callbacks
 * registered at construction turn readiness or errors into answers for the pending audio start.
 */
package com.braledor.player

import com.braledor.AudioResult
import com.braledor.ResolvedStreams
import com.braledor.StreamExtractor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Runs playback: resolves links and local files, switches between video and audio, and reports
 * whether a background audio start went ahead. Builds on a [StreamExtractor] to resolve, a
 * [PlaybackEngine] to play, a [PlaybackHost] for the service, and a [LocalFiles] to read titles.
 */
class PlayerController(
    private val extractor: StreamExtractor,
    private val engine: PlaybackEngine,
    private val host: PlaybackHost,
    private val scope: CoroutineScope,
    private val files: LocalFiles,
) {
    private companion object {
        /** Upper bound on the length of a stored link. */
        const val MAX_LINK_LENGTH = 2049
    }

    /**
     * Only this class writes the mutable flow; callers observe the read-only state below.
     */
    private val _state = MutableStateFlow(PlayerState())
    val state: StateFlow<PlayerState> = _state.asStateFlow()

    /** Kept for quality and mode switches. */
    private var streams: ResolvedStreams? = null

    /** Set while a resolution is in flight; cancelled by [unload]. */
    private var resolving: Job? = null

    /** Answers a pending background audio start (null when none is pending). */
    private var audioRequest: ((AudioResult) -> Unit)? = null

    /** Whether the loaded source is a local file, so playback errors are reported as an unsupported file. */
    private var playingFile = false

    /** Whether the player screen is shown; loads started while it is hidden begin paused. */
    private var visible = true

    init {
        engine.setOnReady {
            // Only a pending background start is answered here; otherwise this does nothing.
            answerAudio(AudioResult.PLAYING)
        }
        engine.setOnError {
            // This answers FAILED before unload runs, because unload would otherwise answer the
            // same request as CANCELLED.
            answerAudio(AudioResult.FAILED)
            val error =
                if (playingFile) PlaybackError.FILE_UNSUPPORTED else PlaybackError.PLAYBACK
            // unload resets playingFile, so the error kind is read beforehand.
            unload()
            setStatus(PlayerStatus.Failed(error))
            host.stop()
        }
    }

    /** Whether a background audio start is still waiting for its answer. */
    val isStartingAudio: Boolean get() = audioRequest != null

    /** Clamps to [MAX_LINK_LENGTH]. */
    fun onLinkChange(link: String) {
        // Longer input is cut rather than rejected, so the state always holds at most
        // MAX_LINK_LENGTH characters.
        _state.update { it.copy(link = link.take(MAX_LINK_LENGTH)) }
    }

    /** Takes the link, then plays it. */
    fun open(url: String) {
        onLinkChange(url)
        play()
    }

    fun play() {
        // This cancels any earlier resolution so its result cannot load over this one.
        unload()
        val ref = YouTubeUrlParser.parse(_state.value.link)
        // An unparsable link fails at once, without a coroutine or a started host.
        if (ref == null) {
            setStatus(PlayerStatus.Failed(PlaybackError.INVALID_LINK))
            host.stop()
            return
        }
        setStatus(PlayerStatus.Loading)
        host.start()
        resolving = scope.launch {
            try {
                // The link's start time is in seconds
                val resolved = extractor.resolve(ref.canonicalUrl)
                // Multiplying by 1000L keeps the arithmetic in Long, for example 90 seconds
                // becomes 90000 ms. A load started while the screen is hidden begins paused.
                loadResolved(resolved, startPositionMs = ref.startSeconds * 1000L, playWhenReady = visible)
            } catch (e: CancellationException) {
                // Cancellation from unload or close is rethrown so it is not reported as a
                // failure.
                throw e
            } catch (e: Exception) {
                setStatus(PlayerStatus.Failed(e.toPlaybackError()))
                host.stop()
            }
        }
    }

    /** Plays a local media file given as a content URI. */
    fun openFile(uri: String) {
        unload()
        // Only a content URI is accepted; any other string fails as an unavailable file.
        if (!isContentUri(uri)) {
            setStatus(PlayerStatus.Failed(PlaybackError.FILE_UNAVAILABLE))
            host.stop()
            return
        }
        // This is set after unload, because unload clears it, so a later engine error is reported
        // as an unsupported file.
        playingFile = true
        setStatus(PlayerStatus.Loading)
        host.start(uri)
        // A content URI needs no extraction; only its title is read.
        resolving = scope.launch {
            try {
                val title = files.title(uri)
                // The URI is passed as both stream fields of ResolvedStreams, and playback starts
                // from the beginning.
                loadResolved(
                    resolved = ResolvedStreams(title, uri, uri),
                    startPositionMs = 0,
                    playWhenReady = visible,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure to read the title is reported as an unavailable file, whatever the
                // cause.
                setStatus(PlayerStatus.Failed(PlaybackError.FILE_UNAVAILABLE))
                host.stop()
            }
        }
    }

    /**
     * Starts background audio-only playback. The host is put into the foreground first; then the
     * link is resolved and loaded, and *onResult* is told whether playback started
     * ([AudioResult.PLAYING]), failed ([AudioResult.FAILED]) or was cancelled
     * ([AudioResult.CANCELLED]).
     *
     * Only one start is pending at a time; a new load answers the previous one as cancelled.
     */
    fun playAudioInBackground(
        link: suspend () -> String?,
        startPositionMs: () -> Long,
        onResult: (AudioResult) -> Unit,
    ) {
        // unload answers any earlier request as cancelled before the new callback is stored.
        // Storing it first would cancel the new request immediately.
        unload()
        _state.update { it.copy(status = PlayerStatus.Loading, mode = PlaybackMode.AUDIO) }
        audioRequest = onResult
        // If the host cannot enter the foreground, the status goes back to Idle and the request is
        // answered FAILED.
        if (!host.startInForeground()) {
            endAudio(PlayerStatus.Idle)
            return
        }
        resolving = scope.launch {
            try {
                // A null link and an unparsable link are treated alike and end as Idle.
                val ref = link()?.let { YouTubeUrlParser.parse(it) }
                if (ref == null) {
                    endAudio(PlayerStatus.Idle)
                } else {
                    onLinkChange(ref.canonicalUrl)
                    val resolved = extractor.resolve(ref.canonicalUrl)
                    // This always plays, even while the screen is hidden, unlike play and
                    // openFile.
                    loadResolved(resolved, startPositionMs(), playWhenReady = true)
                }
            } catch (e: CancellationException) {
                // Cancellation must propagate rather than be reported as a failure.
                throw e
            } catch (e: Exception) {
                endAudio(PlayerStatus.Failed(e.toPlaybackError()))
            }
        }
    }

    fun setMode(mode: PlaybackMode) {
        // Choosing the current mode does nothing and causes no reload.
        if (mode == _state.value.mode) return
        _state.update { it.copy(mode = mode) }
        // With nothing loaded, only the state changes, and the next load picks up the stored mode.
        val current = streams ?: return
        reload(current.at(_state.value.quality, mode))
    }

    /** Null asks for the highest; the source is only reloaded when the picked streams change. */
    fun setQuality(quality: Int?) {
        // This snapshot is taken before the update so the old selection can still be compared
        // below.
        val before = _state.value
        // Ignore heights the current source doesn't offer.
        if (quality != null && quality !in before.qualities) return
        _state.update { it.copy(quality = quality) }
        val current = streams ?: return
        val next = current.at(quality, before.mode)
        // The source is reloaded only when at gives different streams for the new quality than for
        // the old one.
        if (next != current.at(before.quality, before.mode)) {
            reload(next)
        }
    }

    /** Reloads the engine at its current position and play state. */
    private fun reload(next: ResolvedStreams) {
        // The engine's own position and play state are passed back, so a switch resumes where
        // playback was.
        engine.load(next, engine.positionMs, engine.playWhenReady, _state.value.mode)
    }

    private fun loadResolved(resolved: ResolvedStreams, startPositionMs: Long, playWhenReady: Boolean) {
        // These streams are stored first so that setMode and setQuality can reload from them.
        streams = resolved
        // Only the heights are kept, for example qualities of 360 and 720 give [360, 720]. The
        // engine loads these streams unfiltered, so no earlier selection is kept over them.
        _state.update { it.copy(qualities = resolved.qualities.map { q -> q.height }, quality = null) }
        engine.load(resolved, startPositionMs, playWhenReady, _state.value.mode)
        setStatus(PlayerStatus.Ready(resolved.title))
    }

    fun setSpeed(speed: Float) {
        // Speeds outside PLAYBACK_SPEEDS are ignored, leaving both the state and the engine
        // unchanged.
        if (speed !in PLAYBACK_SPEEDS) return
        _state.update { it.copy(speed = speed) }
        engine.setSpeed(speed)
    }

    fun stop() {
        unload()
        setStatus(PlayerStatus.Idle)
        host.stop()
    }

    /** The player screen is shown again: start the host if something is loaded or loading. */
    fun onScreenShown() {
        visible = true
        val status = _state.value.status
        // Idle and Failed leave the host stopped.
        if (status is PlayerStatus.Ready || status == PlayerStatus.Loading) {
            host.start()
        }
    }

    /** The player screen left: loads started from now on begin paused. */
    fun onScreenHidden() {
        visible = false
    }

    /** The controller is no longer used: cancel work and release the engine (always answering). */
    fun close() {
        resolving?.cancel()
        streams = null
        // The callbacks are detached first, so neither can run answerAudio or unload after
        // release.
        engine.setOnError(null)
        engine.setOnReady(null)
        engine.release()
        // This answers last, so a pending start is always told CANCELLED.
        answerAudio(AudioResult.CANCELLED)
    }

    private fun unload() {
        resolving?.cancel()
        streams = null
        playingFile = false
        // The streams and the offered heights are cleared together, so setQuality rejects heights
        // while nothing is loaded.
        _state.update { it.copy(qualities = emptyList()) }
        engine.stop()
        answerAudio(AudioResult.CANCELLED)
    }

    /** Terminates an in-progress audio startup: state, service, and answer the request. */
    private fun endAudio(status: PlayerStatus) {
        setStatus(status)
        host.stop()
        // Every call answers FAILED, including the Idle cases.
        answerAudio(AudioResult.FAILED)
    }

    private fun answerAudio(result: AudioResult) {
        val answer = audioRequest ?: return
        // The request is cleared before its callback runs, so each request is answered at most
        // once, even by a re-entrant call.
        audioRequest = null
        answer(result)
    }

    private fun setStatus(status: PlayerStatus) {
        _state.update { it.copy(status = status) }
    }
}
