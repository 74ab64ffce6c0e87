package com.braledor

/** Outcome of handing audio to the player. */
enum class AudioResult {
    /** The player is playing it. */
    PLAYING,

    /** Extraction or the player failed. */
    FAILED,

    /** The request was cancelled. */
    CANCELLED,
}
