/*
 * Reads the overlay's two permissions from system settings and builds the Settings intents for
 * granting each one. check feeds the secure enabled-listeners string to NotificationAccess and
 * pairs the result with Settings.canDrawOverlays. settingsIntent maps each RequiredPermission to a
 * screen, choosing the listener detail screen or the plain list by SDK level.
 */
package com.braledor.overlay

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

object OverlayPermissionChecker {
    fun check(context: Context): OverlayPermissions {
        // The setting can be null when no listener is enabled; isEnabled then reports false.
        val enabled = Settings.Secure.getString(
            context.contentResolver,
            "enabled_notification_listeners"
        )
        return OverlayPermissions(
            notificationAccessGranted = NotificationAccess.isEnabled(
                enabledListeners = enabled,
                packageName = context.packageName,
                serviceClassName = YouTubeListenerService::class.java.name,
            ),
            drawOverAppsGranted = Settings.canDrawOverlays(context),
        )
    }

    fun settingsIntent(context: Context, permission: RequiredPermission): Intent = when (permission) {
        RequiredPermission.DRAW_OVER_APPS ->
            // Scoped to this package only -- never the global overlay screen.
            Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${context.packageName}")
            )

        RequiredPermission.NOTIFICATION_ACCESS -> notificationAccessIntent(context)
    }

    private fun notificationAccessIntent(context: Context): Intent =
        when (NotificationSettingsScreen.forSdk(Build.VERSION.SDK_INT)) {
            // Lands directly on this app's own listener instead of the full device-wide list.
            NotificationSettingsScreen.DETAIL -> Intent(
                Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS
            ).putExtra(
                Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                ComponentName(context, YouTubeListenerService::class.java).flattenToString()
            )

            NotificationSettingsScreen.LIST -> Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
        }
}
