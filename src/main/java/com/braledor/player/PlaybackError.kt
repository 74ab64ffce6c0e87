/*
 * Kinds of failure a playback attempt can end with, mapped from thrown exceptions.
 */
package com.braledor.player

enum class PlaybackError {
    INVALID_LINK,
    AGE_RESTRICTED,
    PRIVATE,
    GEO_BLOCKED,
    PAID,
    UNAVAILABLE,
    LIVE,
    BLOCKED,
    NETWORK,
    TIMEOUT,
    EXTRACTION,
    PLAYBACK,
    FILE_UNAVAILABLE,
    FILE_UNSUPPORTED,
}
