package com.braledor

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import com.braledor.player.Playback

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun idle() {
        StandIn.url
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println(compose.onRoot().printToString())
        Playback.current?.controller?.open(StandIn.watch("Bk7RVsLqW3E"))
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        println(Playback.current?.controller?.state?.value)
        println(compose.onRoot().printToString())
    }
}
