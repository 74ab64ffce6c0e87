/*
 * Draws OfferNotification states as notification 2001 on its own channel. The offer and the
 * failure send a broadcast to PlayAudioReceiver when tapped, Working has no tap action, and Hidden
 * cancels the notification. None is ongoing, so each can be swiped away.
 */
package com.braledor.overlay

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** Posts, updates and cancels the watch-to-audio offer notification. */
class AudioOfferNotification(private val context: Context) {
    private val manager = NotificationManagerCompat.from(context).apply {
        createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Audio offer")
                .build(),
        )
    }

    fun show(state: OfferNotification) {
        val (title, text) = when (state) {
            OfferNotification.Hidden -> return manager.cancel(ID)
            is OfferNotification.Offer -> state.title to "Tap to keep listening as audio in BraleDor"
            is OfferNotification.Working -> state.title to "Starting audio…"
            is OfferNotification.Failed -> state.title to state.message
        }
        // Without the notification permission the offer is skipped.
        if (!manager.areNotificationsEnabled()) return
        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(title ?: "YouTube video")
            .setContentText(text)
            .setOnlyAlertOnce(true)
        // A tap on the offer or on a failure (a retry) reaches PlayAudioReceiver.
        if (state !is OfferNotification.Working) {
            builder.setContentIntent(
                PendingIntent.getBroadcast(
                    context,
                    0,
                    Intent(context, PlayAudioReceiver::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
        }
        try {
            manager.notify(ID, builder.build())
        } catch (e: SecurityException) {
            // Posting is not allowed; leave the offer unshown.
        }
    }

    companion object {
        /** The id YouTubeListenerService watches for swipes and reposts. */
        const val ID = 2001
        private const val CHANNEL = "audio_offer"
    }
}
