package com.braledor.overlay

import android.service.notification.NotificationListenerService.REASON_CANCEL
import android.service.notification.NotificationListenerService.REASON_CANCEL_ALL

/** Maps a notification removal reason to the action to take: [REASON_CANCEL] counts as a swipe,
 * [REASON_CANCEL_ALL] re-posts, and every other reason is ignored. */
fun removalAction(reason: Int): RemovalAction = when (reason) {
    REASON_CANCEL -> RemovalAction.SWIPED
    REASON_CANCEL_ALL -> RemovalAction.REPOST
    else -> RemovalAction.IGNORE
}
