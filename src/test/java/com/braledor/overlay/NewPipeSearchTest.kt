/*
 * The NewPipe Extractor replacement against the YouTube stand-in (issue 3), through Handoff's
 * search with NewPipeVideoSearch. The restrictions' mapping is tested through the player, in
 * PlayLinkTest.
 */
package com.braledor.overlay

import com.braledor.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
}
