/*
 * Immutable model of one trip member, with status defaulting to "pending" and optional stay dates.
 */
package fr.fendaro.togezer.features.detail

import com.google.firebase.Timestamp

data class TripMemberUI(
    val displayName: String,
    val firebaseUID: String? = null,
    val status: String = "pending",
    val arrivalDate: Timestamp? = null,
    val departureDate: Timestamp? = null
)
