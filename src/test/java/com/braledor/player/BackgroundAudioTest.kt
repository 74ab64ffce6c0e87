/*
 * Background audio and the media service (issue 6): a request through the app's launcher played
 * in PlaybackService up to its notification's Stop, refused and replaced requests, the task's
 * removal, then the foreground start gate's orderings.
 */
package com.braledor.player

import android.app.Notification
import android.app.NotificationManager
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.braledor.AudioResult
import com.braledor.StandIn
import com.braledor.overlay.OverlayWiring
import com.braledor.overlay.app
import com.braledor.overlay.until
import kotlinx.coroutines.CompletableDeferred
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Sends real requests through OverlayWiring's launcher into a PlaybackService that is fed by hand,
 * since Robolectric only records started intents. It then steps a ForegroundStartGate directly.
 * Playback and its foregroundStart gate are shared between tests, so each test first settles the
 * gate and ends by delivering what is left.
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundAudioTest {
    /**
     * Created on the first serve() and reused, so every intent reaches the same service instance.
     */
    private var service: ServiceController<PlaybackService>? = null

    /** Hands every intent started so far to PlaybackService, as Android would. */
    private fun serve(): PlaybackService {
        val s = service ?: Robolectric.buildService(PlaybackService::class.java).create().also { service = it }
        // nextStartedService takes the oldest recorded intent off the queue, so intents are
        // delivered in start order and the sequence ends at null.
        generateSequence { shadowOf(app).nextStartedService }.forEach { s.withIntent(it).startCommand(0, 1) }
        return s.get()
    }

    // A start another test left pending in the shared gate is let in first.
    @Before fun settleGate() = with(Playback.foregroundStart) { while (!requestStop()) enteredForeground() }

    // Every started intent reaches the service, which leaves the shared gate with nothing pending.
    @After fun release() {
        // Delivers any intent a test left behind, so the gate holds no request for the next test.
        serve()
        service?.destroy()
        Playback.release()
    }

    @Test fun playsAudioInTheMediaServiceUntilItsStop() {
        val player = Playback.get(app).player
        // The seek to the start position shows up as the first buffering, so starts.first() is the
        // position playback began from.
        val starts = mutableListOf<Long>()
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_BUFFERING) starts += player.currentPosition
            }
        })
        val results = mutableListOf<AudioResult>()
        // The link is held until the placeholder is seen, or a quick resolution would replace it.
        val placeholderSeen = CompletableDeferred<Unit>()
        OverlayWiring.playerLauncher.playAudio(app, { placeholderSeen.await(); StandIn.watch("Qm2Xc9TyPa1") }, { 1_500L }) { results += it }
        // peek leaves the intent queued for serve() to take.
        assertEquals(PlaybackService.ACTION_BACKGROUND_AUDIO, shadowOf(app).peekNextStartedService().action)
        val service = serve()
        // The service is already in the foreground with a loading notification while the link is
        // still held back.
        val loading = shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE)
        assertEquals("Loading audio…", loading)
        placeholderSeen.complete(Unit)
        until { results.isNotEmpty() }
        // The first buffering happened at 1 500 ms, the position startPositionMs gave the
        // launcher.
        assertEquals("a128-original" to 1_500L, player.media to starts.first())
        // The service's only media session wraps the shared player.
        assertSame(player, service.sessions.single().player)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Stays null until some notification carries a Stop action.
        fun stop() = notifications.allNotifications.firstNotNullOfOrNull { n -> n.actions?.find { it.title == "Stop" } }
        until { stop() != null }
        val shown = notifications.allNotifications.single { n -> n.actions.orEmpty().any { it.title == "Stop" } }
        assertEquals("Lo-fi Beats to Code To", shown.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString())
        // The Stop action's intent is recorded as a service start, which serve() then delivers.
        stop()!!.actionIntent.send()
        serve()
        until { player.playbackState == Player.STATE_IDLE }
        assertEquals(PlayerStatus.Idle to 0, Playback.get(app).controller.state.value.status to player.mediaItemCount)
        assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).isStoppedBySelf)
        // The Stop leaves no notification and adds no AudioResult after PLAYING.
        assertEquals(emptyList<Notification>() to listOf(AudioResult.PLAYING), notifications.allNotifications to results)
    }

    @Test fun answersRefusedAndReplacedRequestsAndEndsWithTheTask() {
        val results = mutableListOf<AudioResult>()
        val launcher = OverlayWiring.playerLauncher
        // A link that resolves to null ends with FAILED.
        launcher.playAudio(app, { null }, { 0L }) { results += it }
        until { results.isNotEmpty() }
        // The stop waits for the service to enter the foreground, which it then drops.
        assertEquals(PlayerStatus.Idle, Playback.get(app).controller.state.value.status)
        // No stopService was called: the service had not entered the foreground yet, so the gate
        // holds the stop until the start intent is delivered below.
        assertNull(shadowOf(app).nextStoppedService)
        val service = serve()
        // Once in the foreground, the service leaves it and stops itself.
        assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).isStoppedBySelf)
        // Two requests back to back: the second cancels the first and plays, giving CANCELLED then
        // PLAYING.
        repeat(2) { launcher.playAudio(app, { StandIn.watch("Bk7RVsLqW3E") }, { 0L }) { results += it } }
        serve()
        until { results.size == 3 }
        assertEquals(listOf(AudioResult.FAILED, AudioResult.CANCELLED, AudioResult.PLAYING), results)
        val player = Playback.get(app).player as ExoPlayer
        // Removing the task releases the player, clears Playback.current and empties the sessions.
        service.onTaskRemoved(null)
        assertTrue(Playback.current == null && player.isReleased && service.sessions.isEmpty())
    }

    /**
     * requestStop answers true when no foreground entry is pending and false while one is, which
     * holds the stop. enteredForeground answers true only when a stop was held and no entry is
     * left pending.
     */
    @Test fun gateHoldsAStopUntilTheForegroundIsEntered() {
        val gate = ForegroundStartGate()
        assertTrue(gate.requestStop())
        gate.foregroundRequested()
        assertFalse(gate.requestStop())
        assertTrue(gate.enteredForeground())
        gate.foregroundRequested()
        assertFalse(gate.enteredForeground())
        // Entering the foreground cleared the pending entry, so a stop now goes through at once.
        assertTrue(gate.requestStop())
        gate.foregroundRequested()
        // refused clears the pending entry too.
        gate.refused()
        assertTrue(gate.requestStop())
        gate.foregroundRequested()
        gate.requestStop()
        // After started(), the stop held before it is no longer reported when the foreground is
        // entered.
        gate.started()
        assertFalse(gate.enteredForeground())
        repeat(2) { gate.foregroundRequested() }
        gate.requestStop()
        // With two entries pending, only the second releases the held stop.
        assertEquals(listOf(false, true), List(2) { gate.enteredForeground() })
    }
}
