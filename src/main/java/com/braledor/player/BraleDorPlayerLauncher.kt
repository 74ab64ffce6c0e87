/*
 * The app's PlayerLauncher: opens MainActivity on a URL, and hands background audio to the shared
 * Playback's controller.
 */
package com.braledor.player

import android.content.Context
import android.content.Intent

import com.braledor.AudioResult
import com.braledor.MainActivity
import com.braledor.PlayerLauncher

/** Reaches the in-app player for the overlay module. */
object BraleDorPlayerLauncher : PlayerLauncher {

    // NEW_TASK lets a service context start the activity too.
    override fun open(context: Context, url: String) {
        context.startActivity(
            Intent(context, MainActivity::class.java)
                .putExtra("com.braledor.player.URL", url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    override fun playAudio(
        context: Context,
        link: suspend () -> String?,
        startPositionMs: () -> Long,
        onResult: (AudioResult) -> Unit,
    ) {
        Playback.get(context).controller.playAudioInBackground(link, startPositionMs, onResult)
    }
}
