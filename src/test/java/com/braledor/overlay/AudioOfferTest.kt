/*
 * The audio-offer notification (issue 8): through YouTubeListenerService with a stand-in YouTube
 * session, then offerNotifications' states and AudioHandoff's outcomes.
 */
package com.braledor.overlay

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.service.notification.NotificationListenerService.REASON_CANCEL
import android.service.notification.NotificationListenerService.RankingMap
import com.braledor.AudioResult
import com.braledor.PlayerLauncher
import com.braledor.StandIn
import com.braledor.player.BraleDorPlayerLauncher
import com.braledor.player.Playback
import com.braledor.player.PlaybackMode
import com.braledor.player.PlaybackService
import com.braledor.player.PlayerStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioOfferTest {
    /**
     * resetOverlay clears YouTubePlaybackState and PlayAudioReceiver's tap handler. The launcher
     * is restored because offerOverYouTube replaces it. Playback.release drops any player a
     * handoff created, so the next test starts from nothing.
     */
    @After fun cleanUp() {
        resetOverlay()
        OverlayWiring.playerLauncher = BraleDorPlayerLauncher
        Playback.release()
    }

    @Test fun offerOverYouTube() {
        // Read only for its side effect: the first read starts the StandIn server and sets the
        // trust store before the listener's search opens a connection.
        StandIn.url
        grant()
        // App's launcher, recording where the player is asked to start.
        val launcher = OverlayWiring.playerLauncher
        var startMs = 0L
        // Delegates every call to the app's launcher and only wraps startPositionMs, so the
        // position the player asks for is kept in startMs for the range check further down.
        OverlayWiring.playerLauncher = object : PlayerLauncher by launcher {
            override fun playAudio(
                context: Context,
                link: suspend () -> String?,
                startPositionMs: () -> Long,
                onResult: (AudioResult) -> Unit,
            ) = launcher.playAudio(context, link, { startPositionMs().also { startMs = it } }, onResult)
        }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Gives null once the offer notification is gone, which the checks after the swipe and
        // after destroy rely on.
        fun shown(what: String) = notifications.getNotification(AudioOfferNotification.ID)?.extras?.getCharSequence(what)?.toString()
        fun tap(then: String) {
            idle()
            notifications.getNotification(AudioOfferNotification.ID).contentIntent.send()
            // The broadcast alone shows Working, before the search can answer.
            shadowOf(Looper.getMainLooper()).runOneTask()
            assertEquals("Starting audio…", shown(Notification.EXTRA_TEXT))
            // While Working, the notification carries no content intent, so a second tap cannot
            // start another handoff.
            assertNull(notifications.getNotification(AudioOfferNotification.ID).contentIntent)
            until { shown(Notification.EXTRA_TEXT) != "Starting audio…" }
            assertEquals(then, shown(Notification.EXTRA_TEXT))
        }
        val yt = YouTube()
        yt.play("Nothing Like This", "Nobody")
        val service = listen()
        assertEquals("Nothing Like This", shown(Notification.EXTRA_TITLE))
        // This title and channel find no match, so the tap ends with the NO_MATCH refusal message.
        tap(HandoffResult.Refused.NO_MATCH.message)
        // With the server unreachable, the same video's search fails and gives the FAILED message
        // instead.
        StandIn.stopped { tap(HandoffResult.Refused.FAILED.message) }
        // Neither refusal paused YouTube.
        assertFalse(yt.paused)
        // Swiped away, it stays hidden for that video; another one brings it back.
        service.get().onNotificationRemoved(notifications.activeNotifications.single(), RankingMap(arrayOf()), REASON_CANCEL)
        idle()
        assertNull(shown(Notification.EXTRA_TITLE))

        // A new title lifts the swipe's hiding and sets YouTube at 90 000 ms, the position the
        // handoff should carry over.
        yt.play("Morning Walk in Lisbon", "City Strolls", 90_000)
        idle()
        assertEquals("Morning Walk in Lisbon", shown(Notification.EXTRA_TITLE))
        // The session here does not follow the pause, so YouTube still plays and the offer stands.
        tap("Tap to keep listening as audio in BraleDor")
        assertTrue(yt.paused)
        // The range leaves up to 10 s above the 90 000 ms YouTube reported, for time spent before
        // the position is read.
        assertTrue(startMs in 90_000..100_000)
        assertEquals(PlaybackService.ACTION_BACKGROUND_AUDIO, shadowOf(app).allStartedServices.last().action)
        val state = Playback.current!!.controller.state.value
        assertEquals(PlaybackMode.AUDIO to PlayerStatus.Ready("Morning Walk in Lisbon"), state.mode to state.status)
        // Destroying the listener removes its notification.
        service.destroy()
        assertNull(shown(Notification.EXTRA_TITLE))
    }

    @Test fun offerStatesAndHandoffOutcomes() = runTest {
        val a = DetectedVideo("A", "Channel")
        val b = DetectedVideo("B", "Channel")
        val detected = MutableStateFlow<DetectedVideo?>(null)
        val phase = MutableStateFlow<OfferPhase>(OfferPhase.Idle)
        val swiped = MutableStateFlow<DetectedVideo?>(null)
        val shown = mutableListOf<OfferNotification>()
        // The unconfined dispatcher collects as each assignment below is made, so shown records
        // the notifications in step order.
        backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) {
            offerNotifications(detected, phase, swiped).toList(shown)
        }
        detected.value = a
        phase.value = OfferPhase.Working(a)
        // Losing the video while Working adds no entry, because the Working notification stays.
        detected.value = null
        // The failure shows even with no video detected.
        phase.value = OfferPhase.Failed(a, "m")
        // Video a coming back adds no entry while its failure holds. The next line's b, a
        // different video, brings the offer back.
        detected.value = a
        detected.value = b
        // Swiping b hides it. A video titled C is not the swiped one, so it is offered again.
        swiped.value = b
        detected.value = a.copy(title = "C")
        assertEquals(
            listOf(
                OfferNotification.Hidden,
                OfferNotification.Offer("A"),
                OfferNotification.Working("A"),
                OfferNotification.Failed("A", "m"),
                OfferNotification.Offer("B"),
                OfferNotification.Hidden,
                OfferNotification.Offer("C"),
            ),
            shown,
        )

        // The player resolves the link and, given one, asks where to start; the test answers.
        val log = mutableListOf<String?>()
        // answer is what the resolve step returns on each tap. answerPlayer keeps the latest
        // onResult, so the test decides when the player reports.
        var answer: HandoffResult = HandoffResult.Open("link")
        var answerPlayer: (AudioResult) -> Unit = {}
        val handoff = AudioHandoff(
            { answer },
            AudioPlayer { link, startPositionMs, onResult ->
                log += runBlocking { link() }?.also { startPositionMs() }
                answerPlayer = onResult
            },
            object : YouTubeControls {
                override fun pause() { log += "pause" }
                override fun reading() = null
                override fun resume(video: DetectedVideo) { log += "resume" }
            },
            { 0L },
        )
        handoff.tap(a)
        // A tap while Working is ignored: the log holds a single "link" before "pause".
        handoff.tap(a)
        assertEquals(OfferPhase.Working(a), handoff.phase.value)
        answerPlayer(AudioResult.PLAYING)
        // PLAYING returns the phase to Idle. The log's one "pause" before the next "link" shows
        // YouTube was paused once for this play.
        assertEquals(OfferPhase.Idle, handoff.phase.value)
        handoff.tap(a)
        // A play that fails after a link resumes YouTube (the log's "resume") and shows
        // PLAY_FAILED.
        answerPlayer(AudioResult.FAILED)
        assertEquals(OfferPhase.Failed(a, AudioHandoff.PLAY_FAILED), handoff.phase.value)
        answer = HandoffResult.Refused.NO_MATCH
        // The refused tap still reaches the player, whose link() yields null (the log's last
        // entry). Its failure shows the refusal's message rather than PLAY_FAILED, and no "resume"
        // follows.
        handoff.tap(a)
        answerPlayer(AudioResult.FAILED)
        assertEquals(OfferPhase.Failed(a, HandoffResult.Refused.NO_MATCH.message), handoff.phase.value)
        assertEquals(listOf("link", "pause", "link", "resume", null), log)
    }
}
