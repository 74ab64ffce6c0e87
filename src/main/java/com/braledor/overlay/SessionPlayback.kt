package com.braledor.overlay

/** What YouTube's media session is doing right now, reduced to what we act on. */
enum class SessionPlayback { PLAYING, PAUSED, STOPPED, OTHER }
