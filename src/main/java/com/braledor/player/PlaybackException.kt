package com.braledor.player

/**
 * A failure with a known [PlaybackError]; its message is the error's name.
 */
class PlaybackException(val error: PlaybackError) : Exception(error.name)
