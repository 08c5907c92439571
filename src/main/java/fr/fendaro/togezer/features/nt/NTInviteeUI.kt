package fr.fendaro.togezer.features.nt

/**
 * UI representation of an NT invitee.
 */
data class NTInviteeUI(
    val name: String,
    val email: String = "",
    val rsvp: String = "pending"
)
