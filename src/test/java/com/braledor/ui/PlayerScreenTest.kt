/*
 * The player screen (issue 9): through MainActivity with the YouTube stand-in running, the idle
 * screen's permission buttons, a typed link from spinner to video, Stop, Clear, Paste and a failure
 * message; then the fullscreen and lock rules.
 */
package com.braledor.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.media3.ui.PlayerView
import com.braledor.LightColors
import com.braledor.MainActivity
import com.braledor.StandIn
import com.braledor.player.Playback
import com.braledor.player.PlaybackError
import com.braledor.player.PlaybackMode
import java.io.IOException
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val activity get() = compose.activity
    private val controller get() = Playback.current!!.controller
    private val title = "Morning Walk in Lisbon"

    @After fun release() = Playback.release()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Waits for the stand-in and the main looper; the first TLS connection of a JVM is slow. */
    private fun await(text: String) = compose.waitUntil(60_000) { shown(text) }

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    private fun back() = activity.onBackPressedDispatcher.onBackPressed()

    @Test fun playsATypedLink() {
        val started = shadowOf(activity).apply { clearNextStartedActivities() }
        compose.onAllNodesWithText("Allow")[0].performScrollTo().performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, started.nextStartedActivity.action)
        compose.onAllNodesWithText("Allow")[1].performScrollTo().performClick()
        assertEquals("package:com.braledor", started.nextStartedActivity.dataString)

        compose.onNodeWithText("Play").performScrollTo().assertIsNotEnabled()
        val link = StandIn.watch("Bk7RVsLqW3E")
        compose.onNodeWithText("YouTube link").performTextInput(link)
        // Holds the stand-in's answer back until the spinner has been seen.
        val gate = CountDownLatch(1)
        val proxies = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = gate.await().let { proxies.select(uri) }
            override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) {}
        })
        try {
            tap("Play")
            compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()
        } finally {
            gate.countDown()
            ProxySelector.setDefault(proxies)
        }
        await(title)
        assertTrue(shown("Lock"))

        tap("Stop")
        assertFalse(shown(title) || shown("Lock"))
        tap("Clear")
        compose.onNodeWithText("Play").assertIsNotEnabled()
        activity.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("", " $link\n"))
        tap("Paste")
        compose.onNodeWithText(link).assertExists()

        compose.onNodeWithText("YouTube link").performTextReplacement("not a link")
        tap("Play")
        val text = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText(message(PlaybackError.INVALID_LINK)).fetchSemanticsNode()
            .config[SemanticsActions.GetTextLayoutResult].action!!(text)
        assertEquals(LightColors.error, text[0].layoutInput.style.color)
        assertEquals(PlaybackError.entries.size, PlaybackError.entries.map(::message).toSet().size)
    }

    @Test fun fullscreenAndLock() {
        controller.open(StandIn.watch("Bk7RVsLqW3E"))
        await("Lock")
        val pane = findPlayerView(activity.window.decorView)!!
        fun barsShown() = activity.window.insetsController!!.requestedVisibleTypes and
            WindowInsets.Type.statusBars() != 0

        // Audio hides the picture and offers no fullscreen.
        tap("Audio")
        assertFalse(shown("Fullscreen"))
        assertEquals(View.INVISIBLE, pane.videoSurfaceView!!.visibility)
        tap("Video")
        compose.waitForIdle()
        assertEquals(View.VISIBLE, pane.videoSurfaceView!!.visibility)

        // Fullscreen shows only the pane without bars; Back leaves it.
        tap("Fullscreen")
        assertFalse(shown("BraleDor") || shown(title) || barsShown())
        back()
        assertTrue(shown("BraleDor") && shown(title) && barsShown())

        // Locked, only Unlock is left, the pane takes no taps and Back does nothing.
        tap("Fullscreen")
        tap("Lock")
        assertFalse(shown("Exit fullscreen") || shown("1x") || pane.useController)
        back()
        assertFalse(shown("BraleDor") || activity.isFinishing)
        tap("Unlock")
        assertTrue(shown("Exit fullscreen") && pane.useController)

        // Fullscreen has no mode switch, yet other paths (the audio offer) change the mode.
        // Switching to Audio ends fullscreen, and Video does not bring it back unasked.
        controller.setMode(PlaybackMode.AUDIO)
        assertTrue(shown("BraleDor") && barsShown())
        controller.setMode(PlaybackMode.VIDEO)
        assertTrue(shown("BraleDor"))

        // Stopping ends fullscreen and the lock; the next video starts with neither.
        tap("Fullscreen")
        tap("Lock")
        controller.stop()
        assertTrue(shown("BraleDor") && barsShown())
        controller.open(StandIn.watch("Bk7RVsLqW3E"))
        await("Fullscreen")
    }

    private fun findPlayerView(view: View): PlayerView? = view as? PlayerView
        ?: (view as? ViewGroup)?.let { (0 until it.childCount).firstNotNullOfOrNull { i -> findPlayerView(it.getChildAt(i)) } }
}
