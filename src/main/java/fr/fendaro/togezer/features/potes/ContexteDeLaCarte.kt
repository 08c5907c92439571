package fr.fendaro.togezer.features.potes

import fr.fendaro.togezer.data.potes.FirestoreInboxMessage

/**
 * Contexte optionnel attache a un message : permet a la conversation de se rattacher a une bande
 * ou a un evenement.
 */
sealed class ContexteDeLaCarte {
    data class Bande(val id: String) : ContexteDeLaCarte()
    data class Evenement(val id: String) : ContexteDeLaCarte()
    object Aucun : ContexteDeLaCarte()

    companion object {
        fun de(message: FirestoreInboxMessage): ContexteDeLaCarte {
            // A null or blank contextId gives Aucun whatever contextType says, so a type without
            // an id never attaches.
            val id = message.contextId?.takeIf { it.isNotBlank() } ?: return Aucun
            // Only the exact lowercase strings band and event match; any other type falls back to
            // Aucun.
            return when (message.contextType) {
                "band" -> Bande(id)
                "event" -> Evenement(id)
                else -> Aucun
            }
        }
    }
}
