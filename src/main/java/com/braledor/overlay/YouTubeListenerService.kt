/*
 * Keeps a live picture of YouTube playback built from the device's active media sessions. The
 * session listener and per-controller callbacks all feed `publish`. `publish` snapshots every
 * tracked controller and hands the list to `YouTubePlaybackState`. `onListenerConnected` has to
 * run first: it fills `manager`, starts tracking and creates the bubble and audio-offer
 * controllers, which read, pause and resume YouTube through the sessions held in `callbacks`.
 * `onListenerDisconnected`, which `onDestroy` also calls, undoes all of this and resets the
 * published state to null.
 */
package com.braledor.overlay

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.res.Configuration
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

import androidx.media3.session.DefaultMediaNotificationProvider

import com.braledor.EXTRA_ON_SWIPE

/**
 * Watches the active media sessions and publishes YouTube playback to [YouTubePlaybackState].
 * Hosts [BubbleController] and [AudioOfferController]; both reach YouTube only through [youTube].
 */
class YouTubeListenerService : NotificationListenerService() {

    /**
     * Kept so that disconnecting can remove `sessionsListener` from the same manager it was added
     * to.
     */
    private var manager: MediaSessionManager? = null
    private var bubble: BubbleController? = null
    private var audioOffer: AudioOfferController? = null

    /** Callbacks registered per tracked controller, so [untrackAll] can unregister them. */
    private val callbacks = mutableMapOf<MediaController, MediaController.Callback>()

    /**
     * A null list is treated as empty. That untracks everything and publishes nothing, so the
     * detected video becomes null.
     */
    private val sessionsListener =
        MediaSessionManager.OnActiveSessionsChangedListener { controllers ->
            track(controllers ?: emptyList())
        }

    override fun onListenerConnected() {
        val component = ComponentName(this, YouTubeListenerService::class.java)
        // `also` stores the manager before any registration. If the system service is unavailable,
        // the method returns with no listener and no controllers.
        val mgr = getSystemService(MediaSessionManager::class.java)?.also { manager = it }
            ?: return
        try {
            mgr.addOnActiveSessionsChangedListener(sessionsListener, component)
            track(mgr.getActiveSessions(component))
        } catch (e: SecurityException) {
            // Notification access is not granted; nothing to watch.
            return
        }
        // Replace any controllers left over from a previous connection.
        bubble?.stop()
        // The bubble's callback goes through `pauseYouTube`, so it has no effect unless YouTube is
        // playing.
        bubble = BubbleController(this, OverlayWiring.playerLauncher) { pauseYouTube() }.also { it.start() }
        audioOffer?.stop()
        audioOffer = AudioOfferController(this, OverlayWiring.playerLauncher, youTube).also { it.start() }
    }

    /**
     * Handles removal of our own media notification and audio offer notification:
     * ignores it, reposts it, or treats it as a user swipe, depending on [removalAction].
     */
    override fun onNotificationRemoved(
        sbn: StatusBarNotification,
        rankingMap: RankingMap,
        reason: Int,
    ) {
        // Only notifications posted by this app's own package are considered.
        if (sbn.packageName != packageName) return
        val isOffer = sbn.id == AudioOfferNotification.ID
        if (!isOffer && sbn.id != DefaultMediaNotificationProvider.DEFAULT_NOTIFICATION_ID) return
        // The outcome depends only on how `removalAction` classifies the removal `reason`.
        when (removalAction(reason)) {
            RemovalAction.IGNORE -> Unit
            // A swipe on the offer is reported to `audioOffer`. A swipe on the bubble runs the
            // intent stored in the notification's extras.
            RemovalAction.SWIPED -> if (isOffer) audioOffer?.onSwiped() else runSwipeIntent(sbn.notification)
            // The notification is reposted with the same tag and id, so it takes the place of the
            // removed one.
            RemovalAction.REPOST -> try {
                getSystemService(NotificationManager::class.java)
                    .notify(sbn.tag, sbn.id, sbn.notification)
            } catch (e: SecurityException) {
                // Posting is no longer allowed; leave the notification removed.
            }
        }
    }

    /** Sends the pending intent stored in the notification's extras for a swipe, if any. */
    private fun runSwipeIntent(notification: Notification) {
        // If the notification has no extra under this key, the swipe does nothing.
        val pending = notification.extras.getParcelable<PendingIntent>(
            EXTRA_ON_SWIPE,
        ) ?: return
        try {
            pending.send()
        } catch (e: PendingIntent.CanceledException) {
            // Already cancelled; nothing to run.
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Lets the bubble react to the new configuration. Nothing happens before a connection or
        // after a disconnect.
        bubble?.onScreenChanged()
    }

    /** The tracked YouTube session that is playing, else the first tracked YouTube session. */
    private fun youTubeSession(): MediaController? {
        // The keys are exactly the controllers passed to the last `track` call, in that order,
        // because `mutableMapOf` keeps insertion order. Example: with YouTube controllers A paused
        // and B playing, B is returned. With both paused, A is returned.
        val yt = callbacks.keys.filter { it.packageName == YouTubePlaybackDetector.YOUTUBE_PACKAGE }
        return yt.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
            ?: yt.firstOrNull()
    }

    // Reads, pauses and resumes the current YouTube session for the controllers.
    private val youTube = object : YouTubeControls {
        override fun reading(): SessionReading? {
            // Returns null when no YouTube session is tracked.
            val controller = youTubeSession() ?: return null
            // Treat the session as playing so the video is reported whatever its state.
            val video = YouTubePlaybackDetector.detect(
                listOf(controller.toSnapshot().copy(playback = SessionPlayback.PLAYING)),
            ) ?: return null
            val state = controller.playbackState
            // The position is null when the session reports no playback state. Its playing flag is
            // true only for STATE_PLAYING.
            return SessionReading(
                video,
                state?.let { SessionPosition(it.position, it.lastPositionUpdateTime, it.playbackSpeed, it.state == PlaybackState.STATE_PLAYING) },
            )
        }

        override fun pause() = pauseYouTube()

        /** Resumes only a paused session that still shows [video]. */
        override fun resume(video: DetectedVideo) {
            val controller = youTubeSession() ?: return
            val state = controller.playbackState
            // Stopped, buffering or any other non-paused state is left alone.
            if (state?.state != PlaybackState.STATE_PAUSED) return
            // The session is re-read and compared with `equals`. A changed title or artist means
            // another video, so playback does not resume.
            if (reading()?.video != video) return
            controller.transportControls.play()
        }
    }

    /** Pauses the YouTube session only when it is playing. */
    private fun pauseYouTube() {
        val controller = youTubeSession() ?: return
        // A session that reports no playback state is left untouched.
        val state = controller.playbackState ?: return
        if (state.state == PlaybackState.STATE_PLAYING) controller.transportControls?.pause()
    }

    override fun onListenerDisconnected() {
        // Teardown order: stop the controllers first, then detach from the manager and sessions,
        // then publish null so observers see playback end.
        bubble?.stop()
        bubble = null
        audioOffer?.stop()
        audioOffer = null
        manager?.removeOnActiveSessionsChangedListener(sessionsListener)
        manager = null
        untrackAll()
        YouTubePlaybackState.clear()
    }

    override fun onDestroy() {
        // Once a disconnect has already run, the fields are null and the map is empty, so this
        // call only clears the state again.
        onListenerDisconnected()
        super.onDestroy()
    }

    /** Re-binds to [controllers], dropping every callback we hold on their predecessors. */
    private fun track(controllers: List<MediaController>) {
        // Callbacks on the previous controllers are dropped first, so they cannot publish an
        // outdated list later.
        untrackAll()
        for (controller in controllers) {
            val callback = object : MediaController.Callback() {
                // Each callback republishes the whole list captured by this `track` call, not just
                // its own controller.
                override fun onPlaybackStateChanged(state: PlaybackState?) = publish(controllers)
                override fun onMetadataChanged(metadata: MediaMetadata?) = publish(controllers)
                // The destroyed controller is left out of this publish but stays in `callbacks`
                // until the next `track`.
                override fun onSessionDestroyed() = publish(controllers.filter { it !== controller })
            }
            controller.registerCallback(callback)
            callbacks[controller] = callback
        }
        // Publishes once right away, so the state is correct before any callback fires.
        publish(controllers)
    }

    private fun untrackAll() {
        for ((controller, callback) in callbacks) controller.unregisterCallback(callback)
        callbacks.clear()
    }

    private fun publish(controllers: List<MediaController>) =
        YouTubePlaybackState.update(controllers.map { it.toSnapshot() })

    private fun MediaController.toSnapshot(): SessionSnapshot {
        // Title and artist are read only for YouTube sessions.
        val eligible = packageName == YouTubePlaybackDetector.YOUTUBE_PACKAGE
        // Metadata is never read for other packages, so their title and artist stay null.
        val meta = if (eligible) metadata else null
        // Buffering, connecting and other states map to OTHER. The detector therefore treats a
        // buffering YouTube session as not playing.
        val playback = when (playbackState?.state) {
            PlaybackState.STATE_PLAYING -> SessionPlayback.PLAYING
            PlaybackState.STATE_PAUSED -> SessionPlayback.PAUSED
            PlaybackState.STATE_STOPPED, PlaybackState.STATE_NONE -> SessionPlayback.STOPPED
            else -> SessionPlayback.OTHER
        }
        return SessionSnapshot(
            packageName = packageName,
            playback = playback,
            title = meta?.getText(MediaMetadata.METADATA_KEY_TITLE),
            artist = meta?.getText(MediaMetadata.METADATA_KEY_ARTIST),
        )
    }
}
