/*
 * Closed set of outcomes a removal handler picks from.
 */
package com.braledor.overlay

/**
 * What the overlay should do in response to its toggle notification being removed.
 */
enum class RemovalAction {
    IGNORE,
    REPOST,
    SWIPED,
}
