package fr.fendaro.togezer.data.potes

import com.google.firebase.Timestamp

/**
 * Une invitation envoyée à un contact.
 */
data class InvitationEnAttente(
    val nom: String,            // contactName
    val token: String,          // token d'invitation
    val canal: String? = null,  // channelUsed, null si vide
    val envoyeeLe: Double? = null // sentAt, en secondes epoch
) {
    /** Identifiant stable : le token, ou le nom si le token est vide. */
    val cle: String get() = if (token.isBlank()) "nom:$nom" else token

    companion object {
        /**
         * Missing or non-string fields become empty strings, and a blank channel becomes null, so
         * parsing never throws.
         */
        fun depuis(m: Map<*, *>): InvitationEnAttente =
            InvitationEnAttente(
                nom     = m["contactName"] as? String ?: "",
                token   = m["token"] as? String ?: "",
                canal   = (m["channelUsed"] as? String)?.takeIf { it.isNotBlank() },
                envoyeeLe = when (val horodatage = m["sentAt"]) {
                    is Number    -> horodatage.toDouble()
                    is Timestamp -> horodatage.seconds.toDouble()
                    else         -> null
                }
            )
    }
}
