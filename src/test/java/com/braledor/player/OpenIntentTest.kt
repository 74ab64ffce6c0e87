/*
 * Opened and shared content (issue 5): files from the stand-in documents provider and links
 * through MainActivity, then which intents incomingContent and the manifest take.
 */
package com.braledor.player

import android.content.Intent
import android.net.Uri
import androidx.media3.common.Player
import com.braledor.MainActivity
import com.braledor.StandIn
import com.braledor.StandInDocuments
import com.braledor.overlay.OverlayWiring
import com.braledor.overlay.app
import com.braledor.overlay.until
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Delivers intents to a live MainActivity and reads the shared player's status after each one. It
 * then checks incomingContent's parsing and the manifest's intent filters on the same intents.
 * Playback is shared, so it is released after each test.
 */
@RunWith(RobolectricTestRunner::class)
class OpenIntentTest {
    @After fun release() = Playback.release()

    private fun view(uri: String, type: String? = null) = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), type)

    private fun send(type: String) = Intent(Intent.ACTION_SEND).setType(type)

    @Test fun mainActivityPlaysOpenedAndSharedContent() {
        // The file's name becomes the display name StandInDocuments reports, and so the title the
        // player shows.
        val wav = File(app.cacheDir, "Evening Song.wav").apply { writeBytes(URL("${StandIn.url}/media/a/b").readBytes()) }
        val file = StandInDocuments.uriFor(wav)
        val c = Playback.get(app).controller
        val player = Playback.get(app).player
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        // A plain launch plays nothing and starts no service.
        assertEquals(PlayerStatus.Idle to null, c.state.value.status to shadowOf(app).nextStartedService)
        var plays = 0
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Counts each start of playback, so the loop below can wait for a new one per
                // intent.
                if (isPlaying) plays++
            }
        })
        // Hands the intent to the running activity and returns c.settled(), the value the checks
        // compare with a PlayerStatus.
        fun deliver(intent: Intent) = activity.newIntent(intent).let { c.settled() }
        // An opened (VIEW with a type) and a shared (SEND with EXTRA_STREAM) form of the same
        // content URI must each reach Ready and start playing. n counts the plays expected so far.
        for ((n, intent) in listOf(view(file, "audio/wav"), send("audio/wav").putExtra(Intent.EXTRA_STREAM, Uri.parse(file))).withIndex()) {
            assertEquals(PlayerStatus.Ready("Evening Song.wav"), deliver(intent))
            until { plays > n }
        }
        activity.newIntent(send("audio/wav").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(wav)))
        assertEquals(PlayerStatus.Failed(PlaybackError.FILE_UNAVAILABLE), c.state.value.status)
        val gone = StandInDocuments.uriFor(File(app.cacheDir, "gone.wav"))
        // StandInDocuments answers no cursor for a missing file, and the player reports
        // FILE_UNAVAILABLE.
        assertEquals(PlayerStatus.Failed(PlaybackError.FILE_UNAVAILABLE), deliver(view(gone, "audio/wav")))
        // The link is picked out of the surrounding shared text.
        val text = send("text/plain").putExtra(Intent.EXTRA_TEXT, "Watch this https://youtu.be/Bk7RVsLqW3E")
        assertEquals(PlayerStatus.Ready("Morning Walk in Lisbon"), deliver(text))
        // This link is delivered and at once replaced by another, and only the later one is
        // expected to be Ready.
        activity.newIntent(view("https://youtu.be/Qm2Xc9TyPa1"))
        assertEquals(PlayerStatus.Ready("Piano Sonata No. 1"), deliver(view("https://youtu.be/Zr5Nh8JkLw0")))
        // Relaunched from history, the intent repeats an old link; the status stays on the video
        // already loaded.
        val recent = view("https://youtu.be/Qm2Xc9TyPa1").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
        assertEquals(PlayerStatus.Ready("Piano Sonata No. 1"), deliver(recent))
        // Hidden, what plays goes on; a link opened meanwhile starts paused.
        activity.stop()
        // Stopping the activity leaves playWhenReady set, so playback goes on.
        assertTrue(player.playWhenReady)
        // open() starts MainActivity, whose recorded intent is delivered by hand. With the
        // activity stopped, the new video loads with playWhenReady off.
        OverlayWiring.playerLauncher.open(app, "https://youtu.be/Qm2Xc9TyPa1")
        assertEquals(PlayerStatus.Ready("Lo-fi Beats to Code To"), deliver(shadowOf(app).nextStartedActivity))
        assertFalse(player.playWhenReady)
    }

    @Test fun incomingContentAndTheManifestTakeOnlyPlayableIntents() {
        val file = "content://media/external/audio/media/7"
        val link = "https://youtu.be/Bk7RVsLqW3E"
        // Passes incomingContent the fields MainActivity would read from an intent: action, type,
        // data, stream, text and the app's own URL extra.
        fun incoming(i: Intent) = incomingContent(
            i.action, i.type, i.dataString, i.getStringExtra(Intent.EXTRA_STREAM),
            i.getStringExtra(Intent.EXTRA_TEXT), i.getStringExtra("com.braledor.player.URL"),
        )
        // True when the manifest's filters resolve the intent to some activity.
        fun opens(i: Intent) = app.packageManager.queryIntentActivities(i, 0).isNotEmpty()
        // Each intent must both parse to the expected Incoming and be taken by the manifest. The
        // mobile and shorts forms count as links, and a content URI typed as video or audio counts
        // as a file.
        mapOf(
            view(link) to Incoming.Link(link),
            view("http://m.youtube.com/watch?v=Bk7RVsLqW3E") to Incoming.Link("http://m.youtube.com/watch?v=Bk7RVsLqW3E"),
            view("https://www.youtube.com/shorts/Bk7RVsLqW3E") to Incoming.Link("https://www.youtube.com/shorts/Bk7RVsLqW3E"),
            view(file, "video/mp4") to Incoming.File(file),
            view(file, "audio/mpeg") to Incoming.File(file),
            send("audio/wav").putExtra(Intent.EXTRA_STREAM, file) to Incoming.File(file),
            send("text/plain").putExtra(Intent.EXTRA_TEXT, "Watch this $link now") to Incoming.Link(link),
        ).forEach { (intent, expected) ->
            assertEquals("$intent", expected to true, incoming(intent) to opens(intent))
        }
        // An explicit intent carrying the URL extra parses to that link.
        val own = Intent(app, MainActivity::class.java).putExtra("com.braledor.player.URL", link)
        assertEquals(Incoming.Link(link), incoming(own))
        // Other hosts, YouTube pages without a video and image types are not taken by the
        // manifest.
        listOf(
            view("https://example.com/watch?v=Bk7RVsLqW3E"), view("https://www.youtube.com/feed"), view(file, "image/png"),
            send("image/png").putExtra(Intent.EXTRA_STREAM, file),
        ).forEach { assertFalse("$it", opens(it)) }
        listOf(
            view(file), view(file, "text/plain"), view("file:///sdcard/a.mp3", "audio/mpeg"), send("text/plain"),
            send("text/plain").putExtra(Intent.EXTRA_TEXT, "no link here"), Intent(Intent.ACTION_MAIN),
            Intent(Intent.ACTION_EDIT).setDataAndType(Uri.parse(file), "audio/mpeg"),
        ).forEach { assertNull("$it", incoming(it)) }
    }
}
