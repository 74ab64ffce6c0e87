/*
 * Kinds of failure a playback attempt can end with, mapped from thrown exceptions.
 *
 * Maps any throwable from extraction or loading to a PlaybackError. A PlaybackException keeps its
 * own error, NewPipe extractor exceptions map to content reasons, IO failures map to timeout or
 * network, and anything else maps to EXTRACTION.
 */
package com.braledor.player

import java.io.IOException
import java.io.InterruptedIOException

import org.schabi.newpipe.extractor.exceptions.AgeRestrictedContentException
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException
import org.schabi.newpipe.extractor.exceptions.GeographicRestrictionException
import org.schabi.newpipe.extractor.exceptions.PaidContentException
import org.schabi.newpipe.extractor.exceptions.PrivateContentException
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException
import org.schabi.newpipe.extractor.exceptions.SignInConfirmNotBotException
import org.schabi.newpipe.extractor.exceptions.UnsupportedContentInCountryException
import org.schabi.newpipe.extractor.exceptions.YoutubeMusicPremiumContentException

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

/**
 * Names what went wrong so the shell can say something useful instead of a stack trace.
 *
 * An [IOException] anywhere in the causes also counts as a network error.
 */
fun Throwable.toPlaybackError(): PlaybackError = when {
    this is PlaybackException -> error

    this is AgeRestrictedContentException -> PlaybackError.AGE_RESTRICTED
    this is PrivateContentException -> PlaybackError.PRIVATE
    this is GeographicRestrictionException || this is UnsupportedContentInCountryException ->
        PlaybackError.GEO_BLOCKED
    this is PaidContentException || this is YoutubeMusicPremiumContentException ->
        PlaybackError.PAID
    this is SignInConfirmNotBotException || this is ReCaptchaException -> PlaybackError.BLOCKED
    // `when` takes the first branch that matches, so this broad case must stay below the specific
    // NewPipe exceptions that extend it, or they would all turn into UNAVAILABLE.
    this is ContentNotAvailableException -> PlaybackError.UNAVAILABLE

    // InterruptedIOException is itself an IOException (a socket timeout is one), so this check has
    // to come before the next line.
    this is InterruptedIOException -> PlaybackError.TIMEOUT
    this is IOException -> PlaybackError.NETWORK
    // Only the first ten causes are checked. A timeout found as a cause counts as NETWORK, not
    // TIMEOUT.
    causes().any { it is IOException } -> PlaybackError.NETWORK

    else -> PlaybackError.EXTRACTION
}

/**
 * Bounded so a throwable whose cause loops back on [this] cannot hang the walk.
 */
private fun Throwable.causes(): Sequence<Throwable> =
    generateSequence(cause) { it.cause }.take(10)
