/*
 * Playing a YouTube link (issue 4): through Playback's controller and ExoPlayer with the YouTube
 * stand-in, then the failures, the link parser and the stream selector. Also holds the helpers the
 * player's other tests share.
 */
package com.braledor.player

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import com.braledor.StandIn
import com.braledor.overlay.app
import com.braledor.overlay.until
import java.io.IOException
import java.net.SocketTimeoutException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The status this controller ends with once nothing is loading. */
fun PlayerController.settled(): PlayerStatus {
    until { state.value.status != PlayerStatus.Loading }
    return state.value.status
}

/** The last segment of the URL the current item plays (the video's, when merged with audio). */
val Player.media get() = currentMediaItem?.localConfiguration?.uri?.lastPathSegment

@RunWith(RobolectricTestRunner::class)
class PlayLinkTest {
    @After fun release() = Playback.release()

    @Test fun playsLinksThroughPlayback() {
        val player = Playback.get(app).player
        val c = Playback.get(app).controller
        val loads = mutableSetOf<String>()
        val starts = mutableListOf<Long>()
        var ready = false
        (player as ExoPlayer).addAnalyticsListener(object : AnalyticsListener {
            override fun onLoadStarted(t: EventTime, info: LoadEventInfo, data: MediaLoadData) {
                loads += info.uri.lastPathSegment!!
            }

            override fun onPlaybackStateChanged(t: EventTime, state: Int) {
                // Buffering starts where an opened item begins, so the first position recorded
                // after an open() is its start offset.
                if (state == Player.STATE_BUFFERING) starts += t.currentPlaybackPositionMs
                if (state == Player.STATE_READY) ready = true
            }
        })
        c.open(StandIn.watch("Bk7RVsLqW3E"))
        assertEquals(PlayerStatus.Ready("Morning Walk in Lisbon"), c.settled())
        // settled() covers only the controller's status, so the player's own STATE_READY is
        // awaited before reading the loads.
        until { ready }
        // Exactly two separate loads are expected: the 720p avc1 video-only stream and the 128
        // kbit/s original audio, and nothing else.
        assertEquals(setOf("v720-avc1", "a128-original"), loads)
        starts.clear()
        c.open("youtu.be/Qm2Xc9TyPa1?si=x&t=1m30s")
        assertEquals(PlayerStatus.Ready("Lo-fi Beats to Code To"), c.settled())
        // t=1m30s is 60 + 30 = 90 s, so the first buffering position is 90 000 ms; the si
        // parameter and the missing scheme must not stop the link from opening.
        assertEquals(90_000L, starts.first())
        c.open("https://www.youtube.com/shorts/Zr5Nh8JkLw0")
        assertEquals(PlayerStatus.Ready("Piano Sonata No. 1"), c.settled())
        // Waits past 500 ms so that keeping the position across the mode switch is not satisfied
        // by a position of zero.
        until { player.currentPosition > 500 }
        val at = player.currentPosition
        c.setMode(PlaybackMode.AUDIO)
        // Audio mode plays the original audio stream from the same position; comparing a pair
        // reports both values when either differs.
        assertEquals("a128-original" to at, player.media to player.currentPosition)
        c.setMode(PlaybackMode.VIDEO)
        c.setQuality(360)
        val item = player.currentMediaItem
        assertEquals("v360-avc1", player.media)
        c.setQuality(1440)
        // 1440 is not offered, so the same MediaItem instance stays and the state keeps 360.
        assertSame(item, player.currentMediaItem)
        assertEquals(360, c.state.value.quality)
        // Sets 360 again on a newly opened video, checking that setQuality also works after open()
        // has replaced the item.
        c.open(StandIn.watch("Bk7RVsLqW3E"))
        c.settled()
        c.setQuality(360)
        assertEquals("v360-avc1", player.media)
        c.setSpeed(1.5f)
        assertEquals(1.5f, player.playbackParameters.speed)
    }

    @Test fun failuresEndInTheirError() {
        val c = Playback.get(app).controller
        fun end(link: String) = c.open(link).let { c.settled() }
        assertEquals(PlayerStatus.Failed(PlaybackError.INVALID_LINK), end("not a link"))
        // Robolectric records started services; null means opening the invalid link started none.
        assertNull(shadowOf(app).nextStartedService)
        // The id is the assertion message, so a failing case names its video.
        mapOf(
            "Pr1vAteVid0" to PlaybackError.PRIVATE,
            "Ag3Rstrct01" to PlaybackError.AGE_RESTRICTED,
            "Ge0Blockd01" to PlaybackError.GEO_BLOCKED,
            "Cn7ryBlock1" to PlaybackError.GEO_BLOCKED,
            "Pa1dVideo01" to PlaybackError.PAID,
            "Pr3miumOnly" to PlaybackError.PAID,
            "B0tCheck001" to PlaybackError.BLOCKED,
            "CaptchaVid1" to PlaybackError.BLOCKED,
            "Un4vailable" to PlaybackError.UNAVAILABLE,
            "N0tInCatalg" to PlaybackError.UNAVAILABLE,
            "Lv8Sx3QeMn5" to PlaybackError.LIVE,
        ).forEach { (id, error) -> assertEquals(id, PlayerStatus.Failed(error), end(StandIn.watch(id))) }
        // With StandIn stopped, Extractor.get fails with an IOException, which is expected to end
        // as NETWORK.
        assertEquals(PlayerStatus.Failed(PlaybackError.NETWORK), StandIn.stopped { end(StandIn.watch("Bk7RVsLqW3E")) })
        // SocketTimeoutException is itself an IOException, so TIMEOUT must be told apart from
        // NETWORK; an IOException found as the cause counts as NETWORK, and anything else falls to
        // EXTRACTION.
        assertEquals(
            listOf(PlaybackError.TIMEOUT, PlaybackError.NETWORK, PlaybackError.EXTRACTION),
            listOf(SocketTimeoutException(), RuntimeException(IOException()), RuntimeException())
                .map { it.toPlaybackError() },
        )
    }

    /**
     * Accepted: www, m and music hosts and youtu.be, shorts, embed and live paths, no scheme or an
     * uppercase one, padding spaces, v anywhere in the query, and t or start as seconds or h/m/s
     * parts, e.g. 1h2m3s = 3600 + 120 + 3 = 3723 and 2m = 120.
     */
    @Test fun parserReadsSharedLinks() {
        val id = "Bk7RVsLqW3E"
        mapOf(
            "https://www.youtube.com/watch?v=$id" to 0,
            "m.youtube.com/watch?feature=share&v=$id&t=90" to 90,
            "HTTP://music.youtube.com/watch?t=90s&v=$id" to 90,
            "youtube.com/watch?v=$id&start=1m30s" to 90,
            " https://youtu.be/$id?si=abc&t=1h2m3s " to 3723,
            "youtu.be/$id" to 0,
            "https://www.youtube.com/shorts/$id" to 0,
            "www.youtube.com/embed/$id?start=15" to 15,
            "https://youtube.com/live/$id?t=2m" to 120,
        ).forEach { (link, seconds) -> assertEquals(link, VideoRef(id, seconds), YouTubeUrlParser.parse(link)) }
        // Rejected: other hosts, a host that only begins with youtube.com, ids of 10 or 12
        // characters or holding !, channel and playlist-only links, and an empty id; the valid id
        // has 11 characters.
        listOf(
            "not a link", "", "https://vimeo.com/watch?v=$id", "https://youtube.com.evil.example/watch?v=$id",
            "https://www.youtube.com/watch?v=Bk7RVsLqW3", "https://youtu.be/${id}X", "https://youtu.be/Bk7RVsLqW3!",
            "https://www.youtube.com/channel/$id", "https://www.youtube.com/watch?list=$id", "https://youtu.be/",
        ).forEach { assertNull(it, YouTubeUrlParser.parse(it)) }
    }

    @Test fun selectorPicksWhatThePlayerGets() {
        // The URL ends in m for muxed or v for video-only, then height and codec, so a picked URL
        // shows all three.
        fun v(h: Int, codec: String = "avc1", muxed: Boolean = false, scheme: String = "https") =
            VideoCandidate("$scheme://x/${if (muxed) "m" else "v"}$h-$codec", h, codec, muxed)
        fun a(kbps: Int, original: Boolean = true, scheme: String = "https") =
            AudioCandidate("$scheme://x/a$kbps", kbps, original)
        // The 160 kbit/s track is not original and the 256 one is http, which leaves 128 as the
        // expected audio.
        val tracks = listOf(a(48), a(128), a(160, original = false), a(256, scheme = "http"))
        fun select(vararg video: VideoCandidate, audio: List<AudioCandidate> = tracks, live: Boolean = false) =
            StreamSelector.select(StreamCandidates("T", live, video.toList(), audio))
        fun pick(vararg video: VideoCandidate, audio: List<AudioCandidate> = tracks) =
            select(*video, audio = audio).run { "${videoUrl?.substringAfter("x/")} ${audioUrl.substringAfter("x/")}" }
        // A height of at most 720 beats 1080, and video-only beats muxed at the same height.
        assertEquals("v720-avc1 a128", pick(v(1080), v(720), v(480), v(720, muxed = true)))
        // A muxed pick also serves as the audio URL.
        assertEquals("m720-avc1 m720-avc1", pick(v(480), v(720, muxed = true)))
        // With nothing at or below 720, the lowest height above it is taken.
        assertEquals("v1080-avc1 a128", pick(v(1440), v(1080)))
        // avc1 beats vp9 and av01 at one height; av01 loses even to a lower vp9 stream but is used
        // when it is the only one.
        assertEquals("v720-avc1 a128", pick(v(720, "vp9"), v(720), v(720, "av01")))
        assertEquals("v480-vp9 a128", pick(v(720, "av01"), v(480, "vp9")))
        assertEquals("v720-av01 a128", pick(v(720, "av01")))
        assertEquals("v480-avc1 a128", pick(v(720, scheme = "http"), v(480)))
        // Without an original track, the highest other track is used.
        assertEquals("v720-avc1 a160", pick(v(720), audio = listOf(a(48, false), a(160, false))))
        assertEquals("null a128", pick())
        // One entry per height, highest first: vp9 over av01 at 1080, the muxed 480 as its own
        // audio, and no entry for 360, which is offered only in av01.
        assertEquals(
            listOf("1080 v1080-vp9 a128", "720 v720-avc1 a128", "480 m480-avc1 m480-avc1"),
            select(v(1080, "av01"), v(1080, "vp9"), v(720), v(480, muxed = true), v(360, "av01")).qualities
                .map { "${it.height} ${it.videoUrl.substringAfter("x/")} ${it.audioUrl.substringAfter("x/")}" },
        )
        // Gives the PlaybackError of the thrown PlaybackException; a block that throws nothing or
        // another type fails the cast instead.
        fun error(block: () -> Unit) = (runCatching(block).exceptionOrNull() as PlaybackException).error
        // Live is refused as LIVE; no audio, or no video and only http audio, ends as UNAVAILABLE.
        assertEquals(PlaybackError.LIVE, error { select(v(720), live = true) })
        assertEquals(PlaybackError.UNAVAILABLE, error { select(v(720), audio = emptyList()) })
        assertEquals(PlaybackError.UNAVAILABLE, error { select(audio = listOf(a(128, scheme = "http"))) })
    }
}
