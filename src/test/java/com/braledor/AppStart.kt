/*
 * The app's start in its host here, Robolectric (see README): with the YouTube stand-in running it
 * creates App and MainActivity from an intent made of -Dapp (a link, a local file, or nothing), runs
 * the main looper until the player settles and prints what a user would see. With -Dyoutube it
 * starts YouTubeListenerService instead, as Android does once notification access and
 * draw-over-apps are granted, beside a stand-in YouTube session playing that title and channel,
 * and prints what the overlay shows.
 */
package com.braledor

import android.app.Notification.EXTRA_TEXT
import android.app.Notification.EXTRA_TITLE
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.test.core.app.ApplicationProvider
import com.braledor.overlay.AudioOfferNotification
import com.braledor.overlay.YouTube
import com.braledor.overlay.app
import com.braledor.overlay.grant
import com.braledor.overlay.listen
import com.braledor.overlay.windows
import com.braledor.player.Playback
import com.braledor.player.PlayerStatus
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun app() {
        StandIn.url
        val arg = System.getProperty("app").orEmpty()
        val context = ApplicationProvider.getApplicationContext<App>()
        val loaded = linkedSetOf<String>()
        (Playback.get(context).player as ExoPlayer).addAnalyticsListener(object : AnalyticsListener {
            override fun onLoadStarted(time: AnalyticsListener.EventTime, info: LoadEventInfo, data: MediaLoadData) {
                loaded += info.uri.toString()
            }
        })
        val intent = when {
            arg.isEmpty() -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            File(arg).isFile -> Uri.parse(StandInDocuments.uriFor(File(arg))).let { uri ->
                Intent(Intent.ACTION_VIEW).setDataAndType(uri, context.contentResolver.getType(uri))
            }
            else -> Intent(Intent.ACTION_VIEW, Uri.parse(arg))
        }.setClass(context, MainActivity::class.java)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val controller = Playback.get(context).controller
        val deadline = System.currentTimeMillis() + 20_000
        do {
            // The player's threads wait on Robolectric's clock, which moves as the main looper idles.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
            val status = controller.state.value.status
            val settled = status != PlayerStatus.Loading &&
                (status !is PlayerStatus.Ready || Playback.get(context).player.playbackState == ExoPlayer.STATE_READY)
        } while (!settled && System.currentTimeMillis() < deadline)
        println("status: ${controller.state.value.status}")
        println("player: state ${Playback.get(context).player.playbackState}, playing ${Playback.get(context).player.isPlaying}")
        loaded.forEach { println("loaded: $it") }
        println(compose.onRoot().printToString())
        Playback.release()
    }

    @Test fun listener() {
        StandIn.url
        val (title, channel) = System.getProperty("youtube", "Morning Walk in Lisbon|City Strolls").split('|')
        grant()
        YouTube().play(title, channel, positionMs = 90_000)
        val service = listen()
        val offer = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(AudioOfferNotification.ID)
        println("bubble window: ${if (windows().isEmpty()) "none" else "shown"}")
        println("offer notification: " + (offer?.extras?.run { "${getCharSequence(EXTRA_TITLE)}: ${getCharSequence(EXTRA_TEXT)}" } ?: "none"))
        service.destroy()
    }
}
