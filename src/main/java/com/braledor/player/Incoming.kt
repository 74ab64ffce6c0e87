/*
 * Recognises what an intent hands the player: the app's own URL extra, an opened http(s) link, an
 * opened video or audio file, a shared file, or a link inside shared text. Anything else is null.
 */
package com.braledor.player

import android.content.Intent

/** A link or a local file an intent asks the player to play. */
sealed interface Incoming {
    data class Link(val url: String) : Incoming

    data class File(val uri: String) : Incoming
}

/**
 * What the intent's [action], [type], [dataString], EXTRA_STREAM [stream], EXTRA_TEXT [text] and
 * URL extra [url] ask to play, or null when they hold nothing playable.
 */
fun incomingContent(
    action: String?,
    type: String?,
    dataString: String?,
    stream: String?,
    text: String?,
    url: String?,
): Incoming? = when {
    url != null -> Incoming.Link(url)
    action == Intent.ACTION_VIEW && dataString != null && isWebLink(dataString) ->
        Incoming.Link(dataString)
    action == Intent.ACTION_VIEW && dataString != null && isContentUri(dataString) &&
        (type?.startsWith("video/") == true || type?.startsWith("audio/") == true) ->
        Incoming.File(dataString)
    action == Intent.ACTION_SEND && stream != null -> Incoming.File(stream)
    // Shared text such as "Watch this https://youtu.be/…" gives its first link.
    action == Intent.ACTION_SEND ->
        text?.split(Regex("\\s+"))?.firstOrNull(::isWebLink)?.let { Incoming.Link(it) }
    else -> null
}

private fun isWebLink(text: String) =
    text.startsWith("http://", true) || text.startsWith("https://", true)
