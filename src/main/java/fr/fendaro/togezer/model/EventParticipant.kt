package fr.fendaro.togezer.model

import com.google.firebase.Timestamp
import java.util.UUID

/**
 * Participant d'un événement.
 */
data class EventParticipant(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val contact: String = "",
    val firebaseUID: String? = null,
    val accountUUID: String? = null,
    val rsvp: String? = null,
    val rsvpAt: Timestamp? = null,
    val isOrganizer: Boolean = false,
)
