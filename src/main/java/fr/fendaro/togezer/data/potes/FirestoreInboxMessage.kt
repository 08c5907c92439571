package fr.fendaro.togezer.data.potes

import com.google.firebase.Timestamp

/**
 * Modèle d'un message de la boîte de réception.
 */
data class FirestoreInboxMessage(
    val id: String,
    val type: String = "",
    val title: String = "",
    val body: String = "",
    val fromName: String = "",
    val fromUID: String = "",
    val read: Boolean = false,
    val createdAt: Timestamp? = null,
    val emoji: String = "📬",
    val token: String? = null,
    /** Type du contexte source, null si non posé. */
    val contextType: String? = null,
    /** Identifiant du contexte source. */
    val contextId: String? = null,
    /** Nom du contexte source. */
    val contextName: String? = null,
    /** Invitation actionnable directement depuis la boîte de réception. */
    val actionable: Boolean = false,
    /** Nom d'affichage de l'inviteur. */
    val inviterName: String? = null,
    /** État de l'invitation côté serveur (par ex. "accepted"), null si non défini. */
    val invitationState: String? = null,
    /** Réponse donnée. */
    val reponse: String? = null,
    /** Retours des répondants. */
    val repondants: List<RepondantRetour> = emptyList(),
    /** Indique si la réponse peut encore être modifiée. */
    val peutChanger: Boolean = false,
    /** Décompte agrégé des réponses. */
    val decompte: DecompteReponses? = null
) {
    /**
     * Vrai si l'invitation reçue attend encore un choix : actionnable,
     * jeton non vide et aucun état serveur.
     */
    val invitationARepondre: Boolean
        get() = type == TYPE_INVITATION_RECUE &&
            actionable &&
            !token.isNullOrBlank() &&
            invitationState == null

    /** Vrai si l'invitation reçue a déjà été acceptée. */
    val invitationDejaAcceptee: Boolean
        get() = type == TYPE_INVITATION_RECUE && invitationState == "accepted"

    /**
     * These type strings are compared with exact equality against the type read from storage, so a
     * changed spelling or letter case makes invitationARepondre and invitationDejaAcceptee false
     * for every stored message. An invitation with any non-null invitationState, not only
     * "accepted", is no longer waiting for a reply. A blank token also blocks that state even when
     * actionable is true. TYPE_REPONSE_DONNEE and TYPE_REPONSES_RECUES feed neither getter, so
     * messages of those types are never awaiting a reply nor already accepted.
     */
    companion object {
        /** Invitation reçue. */
        const val TYPE_INVITATION_RECUE = "invite_received"
        /** Réponse donnée à une invitation. */
        const val TYPE_REPONSE_DONNEE = "invite_answered"
        /** Réponses reçues aux invitations envoyées. */
        const val TYPE_REPONSES_RECUES = "invite_responses"
    }
}
