package fr.fendaro.togezer.features.status

import java.util.Date

data class UserStatus(
    val emoji: String,
    val text: String,
    val expiresAt: Date,
    val moodID: String? = null,    // null si statut libre
) {
    /**
     * Expiry is judged against the device clock at each read, so the same status can flip to
     * expired without any write.
     */
    val isExpired: Boolean get() = expiresAt.before(Date())
    val isActive: Boolean get() = !isExpired && text.isNotBlank()
}
