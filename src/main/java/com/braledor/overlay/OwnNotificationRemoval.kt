package com.braledor.overlay

/** Maps a notification removal reason to the action to take: reason 2 counts as a swipe,
 * reason 3 re-posts, and every other reason is ignored. */
fun removalAction(reason: Int): RemovalAction = when (reason) {
    2 -> RemovalAction.SWIPED
    3 -> RemovalAction.REPOST
    else -> RemovalAction.IGNORE
}
