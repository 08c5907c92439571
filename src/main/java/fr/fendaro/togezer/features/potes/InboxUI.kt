package fr.fendaro.togezer.features.potes

import fr.fendaro.togezer.data.potes.FirestoreInboxMessage

/**
 * Modèle d'affichage d'un message de l'inbox côté UI.
 */
data class InboxUI(
    val id: String,
    val title: String,
    val subtitle: String,
    val time: String,
    val isUnread: Boolean,
    val emoji: String,
    val type: String = "",
    val invitation: FirestoreInboxMessage? = null,
    val dissolution: FirestoreInboxMessage? = null,
)
