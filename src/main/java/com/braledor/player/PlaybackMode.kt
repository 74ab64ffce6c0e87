package com.braledor.player

/** Whether the loaded item plays with video or as audio only. */
enum class PlaybackMode {
    /** A video and its audio. */
    VIDEO,

    /** Audio only. */
    AUDIO,
}
