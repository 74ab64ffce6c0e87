/*
 * Delegates notification building to Media3's default provider. When this app is an enabled
 * notification listener, it moves each notification's delete intent into its extras under a fixed
 * key and clears it. The first notification and every later one delivered through the callback
 * both pass through setAside, and custom commands go straight to the default provider.
 */
package com.braledor.player

import android.content.Context
import android.os.Bundle

import androidx.core.app.NotificationManagerCompat
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.CommandButton
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaNotification
import androidx.media3.session.MediaSession

import com.braledor.EXTRA_ON_SWIPE
import com.google.common.collect.ImmutableList

/**
 * Wraps Media3's default notification provider. When this app holds
 * notification-listener access, each notification's delete intent is moved into its
 * extras under [EXTRA_ON_SWIPE].
 */
@UnstableApi
class SwipeAwareNotificationProvider(private val context: Context) :
    MediaNotification.Provider {

    private val media3 = DefaultMediaNotificationProvider.Builder(context).build()

    override fun createNotification(
        mediaSession: MediaSession,
        customLayout: ImmutableList<CommandButton>,
        actionFactory: MediaNotification.ActionFactory,
        onNotificationChangedCallback: MediaNotification.Provider.Callback,
    ): MediaNotification {
        // Wrapping the callback gives the notifications the default provider rebuilds later the
        // same treatment as the first one.
        val first = media3.createNotification(mediaSession, customLayout, actionFactory) {
            onNotificationChangedCallback.onNotificationChanged(setAside(it))
        }
        return setAside(first)
    }

    override fun handleCustomCommand(
        session: MediaSession,
        action: String,
        extras: Bundle,
    ): Boolean = media3.handleCustomCommand(session, action, extras)

    /**
     * Listener access is checked on every call, so granting or revoking it takes effect with the
     * next notification.
     */
    private fun setAside(media: MediaNotification): MediaNotification {
        // Without notification-listener access the notification is left as it is.
        if (!NotificationManagerCompat.getEnabledListenerPackages(context)
                .contains(context.packageName)
        ) return media

        val notification = media.notification
        // The Notification is changed in place and the same MediaNotification is returned. The
        // intent is stored before it is cleared, or it would be lost.
        notification.extras.putParcelable(EXTRA_ON_SWIPE, notification.deleteIntent)
        notification.deleteIntent = null
        return media
    }
}
