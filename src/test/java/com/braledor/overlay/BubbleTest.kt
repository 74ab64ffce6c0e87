/*
 * The floating bubble over YouTube (issue 7): through YouTubeListenerService with a stand-in
 * YouTube session, then the placement rules and the visibility delay. Also holds the helpers that
 * AudioOfferTest shares: the granted permissions, the YouTube session and the listener's start.
 */
package com.braledor.overlay

import android.app.Application
import android.graphics.Point
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.braledor.MainActivity
import com.braledor.StandIn
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Runs the main looper over [ms] of Robolectric's clock. */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs the main looper until [done] while background threads work, for up to 20 s. */
fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle(20)
        Thread.sleep(20)
    }
}

/** Grants or revokes notification access and draw-over-apps, as the user would in settings. */
fun grant(listener: Boolean = true, overlay: Boolean = true) {
    Settings.Secure.putString(
        app.contentResolver,
        "enabled_notification_listeners",
        "com.braledor/com.braledor.overlay.YouTubeListenerService".takeIf { listener },
    )
    ShadowSettings.setCanDrawOverlays(overlay)
}

/** The YouTube app's media session. */
class YouTube {
    val controller = MediaSession(app, "yt").controller.also {
        shadowOf(it).setPackageName(YouTubePlaybackDetector.YOUTUBE_PACKAGE)
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(it)
    }

    /** YouTube plays [title] by [channel] from [positionMs]. */
    fun play(title: String, channel: String, positionMs: Long = 0) {
        shadowOf(controller).setMetadata(
            MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, channel)
                .build(),
        )
        set(PlaybackState.STATE_PLAYING, positionMs)
    }

    fun set(state: Int, positionMs: Long = 0) = shadowOf(controller)
        .executeOnPlaybackStateChanged(PlaybackState.Builder().setState(state, positionMs, 1f).build())

    /** Whether the overlay paused it. */
    val paused get() = shadowOf(controller.transportControls).lastPerformedAction == PlaybackState.ACTION_PAUSE
}

/** Starts the listener service as the system does once notification access is granted. */
fun listen() = Robolectric.buildService(YouTubeListenerService::class.java).create().also {
    it.get().onListenerConnected()
    idle()
}

/** Clears what the service leaves behind when a test stops half-way. */
fun resetOverlay() {
    YouTubePlaybackState.clear()
    PlayAudioReceiver.setOnTap(null)
}

fun windows(): List<View> =
    (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views

@RunWith(RobolectricTestRunner::class)
class BubbleTest {
    @After fun cleanUp() = resetOverlay()

    @Test fun bubbleOverYouTube() {
        StandIn.url
        grant()
        val yt = YouTube()
        yt.play("Highlights", "Sunday Cup")
        var service = listen()
        val bubble = windows().single()
        // Two uploads share this title and channel: no match, and YouTube goes on.
        bubble.performClick()
        assertEquals(0.5f, bubble.alpha)
        until { windows().size == 2 }
        assertEquals(HandoffResult.Refused.NO_MATCH.message, (windows()[1] as TextView).text)
        assertFalse(yt.paused)

        yt.play("Morning Walk in Lisbon", "City Strolls")
        yt.set(PlaybackState.STATE_PAUSED)
        idle(699)
        assertEquals(bubble, windows().first())
        idle(3500)
        assertEquals(emptyList<View>(), windows())
        yt.play("Morning Walk in Lisbon", "City Strolls")
        idle()
        val shown = windows().single()
        shown.performClick()
        until { shadowOf(app).peekNextStartedActivity() != null }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals(StandIn.watch("Bk7RVsLqW3E"), started.getStringExtra("com.braledor.player.URL"))
        assertEquals(1f, shown.alpha)
        assertTrue(yt.paused)

        // Dragged to the left half, it rests on the left edge, also after a restart.
        fun place() = (windows().single().layoutParams as WindowManager.LayoutParams).run { Point(x, y) }
        val y = place().y
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
            shown.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, if (action == MotionEvent.ACTION_DOWN) 300f else 50f, 100f, 0))
        }
        service.destroy()
        assertEquals(emptyList<View>(), windows())
        service = listen()
        assertEquals(Point(0, y), place())
        service.destroy()

        // Without either permission there is no bubble.
        for (listener in listOf(true, false)) {
            grant(listener, overlay = !listener)
            service = listen()
            assertEquals(emptyList<View>(), windows())
            service.destroy()
        }
    }

    @Test fun placementAndVisibilityDelay() = runTest {
        // A drag starts only past the touch slop.
        assertFalse(BubblePlacement.isDrag(3f, -4f, 5))
        assertTrue(BubblePlacement.isDrag(3f, -4.1f, 5))
        // A release snaps to the side nearer the bubble's centre and keeps its top as a fraction
        // of the free height, within 0..1.
        assertEquals(BubblePosition(false, 0.25f), BubblePlacement.snap(149, 250, 400, 1100, 100))
        assertEquals(BubblePosition(true, 1f), BubblePlacement.snap(151, 1200, 400, 1100, 100))
        assertEquals(BubblePosition(false, 0f), BubblePlacement.snap(-30, -9, 400, 1100, 100))
        // A rotated screen keeps the bubble on its edge at the same relative height, whole on screen.
        val right = BubblePosition(true, 0.25f)
        assertEquals(Point(300, 250), BubblePlacement.toPixels(right, 400, 1100, 100))
        assertEquals(Point(1000, 75), BubblePlacement.toPixels(right, 1100, 400, 100))
        assertEquals(Point(0, 0), BubblePlacement.toPixels(BubblePosition(false, 1f), 400, 80, 100))

        // Hidden 700 ms after the video goes, not at all when it comes back in time, and only
        // while the permissions allow it.
        val video = DetectedVideo("Title", "Channel")
        val detected = MutableStateFlow<DetectedVideo?>(video)
        var allowed = true
        val visible = mutableListOf<Boolean>()
        backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) {
            detected.bubbleVisibility { allowed }.toList(visible)
        }
        detected.value = null
        advanceTimeBy(699)
        detected.value = video
        detected.value = null
        advanceTimeBy(701)
        assertEquals(listOf(true, true, false), visible)
        allowed = false
        detected.value = video
        assertEquals(listOf(true, true, false, false), visible)
    }
}
