/*
 * Holds both permission flags and derives whether the bubble may show and which grants are
 * missing.
 */
package com.braledor.overlay

/** Snapshot of which overlay permissions this app currently holds. */
data class OverlayPermissions(
    val notificationAccessGranted: Boolean,
    val drawOverAppsGranted: Boolean,
) {
    val canShowBubble: Boolean get() = notificationAccessGranted && drawOverAppsGranted

    val missing: List<RequiredPermission>
        get() = buildList {
            if (!notificationAccessGranted) add(RequiredPermission.NOTIFICATION_ACCESS)
            if (!drawOverAppsGranted) add(RequiredPermission.DRAW_OVER_APPS)
        }
}
