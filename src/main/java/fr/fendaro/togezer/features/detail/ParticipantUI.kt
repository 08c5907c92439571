/*
 * Holds a participant for display; rsvp defaults to pending, initial to "?".
 */
package fr.fendaro.togezer.features.detail

data class ParticipantUI(
    val name: String,
    val rsvp: String = "pending",
    val firebaseUID: String? = null,
    val initial: String = "?"
)
