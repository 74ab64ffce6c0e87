/*
 * Models the audio offer notification's four states; each visible state carries a nullable title,
 * and Failed adds a message.
 */
package com.braledor.overlay

/** State of the audio offer notification. */
sealed interface OfferNotification {
    data object Hidden : OfferNotification
    data class Offer(val title: String?) : OfferNotification
    data class Working(val title: String?) : OfferNotification
    data class Failed(val title: String?, val message: String) : OfferNotification
}
