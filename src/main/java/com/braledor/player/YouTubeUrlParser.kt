/*
 * Reads a video id and a start time from the YouTube links a user pastes or shares: watch links on
 * the youtube.com hosts, youtu.be links and /shorts/, /embed/ and /live/ paths, with or without a
 * scheme. Anything else gives null.
 */
package com.braledor.player

import java.net.URI
import java.net.URISyntaxException

/** Turns a pasted or shared link into a [VideoRef]. */
object YouTubeUrlParser {

    private val HOSTS =
        setOf("youtube.com", "www.youtube.com", "m.youtube.com", "music.youtube.com")

    /** The path prefixes whose next segment is the id. */
    private val ID_PATHS = setOf("shorts", "embed", "live")

    private val VIDEO_ID = Regex("[A-Za-z0-9_-]{11}")

    /** Plain seconds or h/m/s parts: `90`, `90s`, `1m30s`, `1h2m3s`. */
    private val TIME = Regex("(?:(\\d+)h)?(?:(\\d+)m)?(?:(\\d+)s?)?")

    fun parse(link: String): VideoRef? {
        val text = link.trim()
        // A link without a scheme is read as https, so its host is still found.
        val hasScheme = text.startsWith("http://", true) || text.startsWith("https://", true)
        val uri = try {
            URI(if (hasScheme) text else "https://$text")
        } catch (_: URISyntaxException) {
            return null
        }
        val path = uri.path.orEmpty().trim('/').split('/')
        val params = uri.rawQuery.orEmpty().split('&')
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val id = when (uri.host?.lowercase()) {
            "youtu.be" -> path.singleOrNull()
            in HOSTS -> when {
                path == listOf("watch") -> params["v"]
                path.size == 2 && path[0] in ID_PATHS -> path[1]
                else -> null
            }
            else -> null
        }
        if (id == null || !VIDEO_ID.matches(id)) return null
        return VideoRef(id, seconds(params["t"] ?: params["start"]))
    }

    /** A missing or unreadable time starts from the beginning. */
    private fun seconds(time: String?): Int {
        val parts = TIME.matchEntire(time ?: return 0)?.groupValues ?: return 0
        return parts.drop(1).zip(listOf(3600, 60, 1)) { n, unit -> (n.toIntOrNull() ?: 0) * unit }
            .sum()
    }
}
