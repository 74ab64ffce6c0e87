/*
 * The NewPipe Extractor replacement against the YouTube stand-in (issue 3), through its callers:
 * Handoff's search with NewPipeVideoSearch, and toPlaybackError over NewPipeStreamExtractor.
 */
package com.braledor.overlay

import com.braledor.StandIn
import com.braledor.player.NewPipeStreamExtractor
import com.braledor.player.PlaybackError
import com.braledor.player.toPlaybackError
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// In Robolectric's sandbox like the other tests, so they share one stand-in and its trust store.
@RunWith(RobolectricTestRunner::class)
class NewPipeSearchTest {
    @Test fun searchThroughHandoff() = runBlocking {
        val handoff = Handoff(NewPipeVideoSearch())
        // The catalog has this title on two channels.
        val video = DetectedVideo("Piano Sonata No. 1", "Maple Strings")
        assertEquals(HandoffResult.Open(StandIn.watch("Hp3Vd6GsTe4")), handoff.resolve(video))
        assertEquals(HandoffResult.Refused.NO_MATCH, handoff.resolve(DetectedVideo("No Such Video", "Nobody")))
        assertEquals(HandoffResult.Refused.FAILED, StandIn.stopped { runBlocking { handoff.resolve(video) } })
    }

    @Test fun restrictionsMapToErrors() {
        fun error(id: String) = try {
            runBlocking { NewPipeStreamExtractor().resolve(StandIn.watch(id)) }
            null
        } catch (e: Exception) {
            e.toPlaybackError()
        }
        val expected = mapOf(
            "Pr1vAteVid0" to PlaybackError.PRIVATE,
            "Ag3Rstrct01" to PlaybackError.AGE_RESTRICTED,
            "Ge0Blockd01" to PlaybackError.GEO_BLOCKED,
            "Cn7ryBlock1" to PlaybackError.GEO_BLOCKED,
            "Pa1dVideo01" to PlaybackError.PAID,
            "Pr3miumOnly" to PlaybackError.PAID,
            "B0tCheck001" to PlaybackError.BLOCKED,
            "CaptchaVid1" to PlaybackError.BLOCKED,
            "Un4vailable" to PlaybackError.UNAVAILABLE,
            "N0tInCatlg0" to PlaybackError.UNAVAILABLE,
        )
        assertEquals(expected, expected.mapValues { error(it.key) })
        assertEquals(PlaybackError.NETWORK, StandIn.stopped { error("Bk7RVsLqW3E") })
    }
}
