package fr.fendaro.togezer.features.messaging

import com.google.firebase.Timestamp

/**
 * Modèle d'affichage d'une conversation.
 */
data class Conversation(
    val id: String,
    val type: String = "direct",
    val participantUIDs: List<String> = emptyList(),
    val participantNames: Map<String, String> = emptyMap(),
    val lastMessage: String = "",
    val lastMessageAt: Timestamp? = null,
    val unreadCount: Int = 0,
    val title: String? = null,
    val emoji: String? = null
) {
    /** Nom affiché : le titre explicite, sinon les autres participants. */
    fun displayName(myUid: String): String =
        title?.takeIf { it.isNotBlank() }
            ?: participantNames
                .filterKeys { it != myUid }
                .values
                .joinToString(", ")
                .ifBlank { "Conversation" }

    /** Initiale pour l'avatar (première lettre du nom de l'autre). */
    fun otherInitial(myUid: String): String =
        (participantNames.filterKeys { it != myUid }.values.firstOrNull() ?: "?")
            .firstOrNull()?.uppercase() ?: "?"
}
