/*
 * Publishes a MediaSession on the shared Playback player, with the notification's custom Stop
 * button. When it is started with ACTION_BACKGROUND_AUDIO, it enters the foreground at once with a
 * placeholder "Loading audio" notification, and it asks the shared gate whether to drop it again.
 * The media notification is held back while the controller is starting audio. Removing the task
 * releases the session and the whole Playback instance.
 */
package com.braledor.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle

import androidx.media3.session.CommandButton
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult

import com.braledor.MainActivity
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class PlaybackService : MediaSessionService() {

    /**
     * Null before onCreate and after releaseSession, so onGetSession can return null.
     */
    private var session: MediaSession? = null

    /** Sent by the "Stop" button in the notification; routed to the onCustomCommand callback. */
    private val stopCommand = SessionCommand(COMMAND_STOP, Bundle.EMPTY)

    override fun onCreate() {
        super.onCreate()
        // The provider must be set before the session is added, so the first notification already
        // uses it.
        setMediaNotificationProvider(SwipeAwareNotificationProvider(this))

        // Tapping the notification brings up the player screen it was playing for.
        val openPlayer = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )

        // Sending this button's command only works because onConnect adds stopCommand to each
        // controller's available commands.
        val stopButton = CommandButton.Builder(CommandButton.ICON_STOP)
            .setDisplayName("Stop")
            .setSessionCommand(stopCommand)
            .build()

        // Playback.get creates the process singleton if none exists yet; addSession registers the
        // session with this service.
        session = MediaSession.Builder(this, Playback.get(this).player)
            .setSessionActivity(openPlayer)
            .setCustomLayout(listOf(stopButton))
            .setCallback(Commands())
            .build()
            .also(::addSession)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    /**
     * Promote to a foreground service when started with [ACTION_BACKGROUND_AUDIO].
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The superclass call still runs first for every intent, including those without the
        // background action.
        super.onStartCommand(intent, flags, startId)
        if (intent?.action == ACTION_BACKGROUND_AUDIO) {
            // After startForegroundService the service must call startForeground soon, so this
            // happens before anything else.
            showLoading()
            // startForeground runs before this check so the system never sees the
            // foreground promise broken.
            if (Playback.foregroundStart.enteredForeground()) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf(startId)
            }
        }
        // After being killed, the service is not recreated without a new intent.
        return START_NOT_STICKY
    }

    override fun onUpdateNotification(session: MediaSession, startInForegroundRequired: Boolean) {
        // While audio is starting, the media notification is not posted.
        if (!startInForegroundRequired && Playback.current?.controller?.isStartingAudio == true) return
        super.onUpdateNotification(session, startInForegroundRequired)
    }

    /**
     * Swiping the app away ends everything. The session is released first, while Playback.release
     * still has the player and controller alive.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        releaseSession()
        Playback.release()
        stopSelf()
    }

    override fun onDestroy() { releaseSession(); super.onDestroy() }

    private fun releaseSession() { session?.release(); session = null }

    /**
     * Enters the foreground with a placeholder notification while audio is loading.
     */
    private fun showLoading() {
        // Creating a channel that already exists with this id keeps it, so this can run on every
        // background start.
        val channelId = DefaultMediaNotificationProvider.DEFAULT_CHANNEL_ID
        val channel = NotificationChannel(
            channelId,
            getString(DefaultMediaNotificationProvider.DEFAULT_CHANNEL_NAME_RESOURCE_ID),
            NotificationManager.IMPORTANCE_LOW,
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)

        val notification = Notification.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("Loading audio…")
            .build()
        // The overload that takes a service type only exists from API 29 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(LOADING_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(LOADING_NOTIFICATION_ID, notification)
        }
    }

    // Stops through the controller, then removes the notification and the service.
    private fun endPlayback() {
        // This does nothing if no Playback instance is live; the notification and the service are
        // removed either way.
        Playback.current?.controller?.stop()
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Cancelled explicitly as well, so the loading placeholder can't outlive the service.
        getSystemService(NotificationManager::class.java).cancel(LOADING_NOTIFICATION_ID)
        stopSelf()
    }

    private inner class Commands : MediaSession.Callback {
        /**
         * Accepts every controller with the default commands plus stopCommand.
         */
        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo) =
            MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(
                    MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                        .add(stopCommand).build(),
                )
                .build()

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> {
            // Any other custom action is ignored but still answered with success.
            if (customCommand.customAction == COMMAND_STOP) endPlayback()
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }
    }

    companion object {
        /** Promote to a foreground service (used when long-form audio is backgrounded). */
        const val ACTION_BACKGROUND_AUDIO = "com.braledor.player.BACKGROUND_AUDIO"
        /**
         * Keeps the placeholder's id fixed, so endPlayback can cancel the same notification later.
         */
        private const val LOADING_NOTIFICATION_ID = 1001
        private const val COMMAND_STOP = "com.braledor.player.STOP"
    }
}
