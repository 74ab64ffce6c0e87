package com.braledor.overlay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Handles a tap on the audio offer; without a registered handler the notification is hidden. */
class PlayAudioReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        onTap?.invoke() ?: AudioOfferNotification(context).show(OfferNotification.Hidden)
    }

    companion object {
        var onTap: (() -> Unit)? = null
            private set

        fun setOnTap(handler: (() -> Unit)?) {
            onTap = handler
        }
    }
}
