package com.braledor.overlay

/** Outcome of resolving a notification to an openable stream URL. */
sealed interface HandoffResult {
    data class Open(val url: String) : HandoffResult
    enum class Refused(val message: String) : HandoffResult {
        NO_TITLE("YouTube did not share this video's title."),
        NO_MATCH("Could not find this exact video. Paste its link into BraleDor instead."),
        FAILED("Search failed. Check your connection and try again."),
    }
}
