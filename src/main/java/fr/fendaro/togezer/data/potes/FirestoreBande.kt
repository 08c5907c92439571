package fr.fendaro.togezer.data.potes

import fr.fendaro.togezer.data.bandes.Dissolution

/**
 * Bande telle que lue depuis Firestore.
 */
data class FirestoreBande(
    val id: String,
    val name: String,
    val emoji: String = "👥",
    val colorHex: String = "#3B82F6",
    val membersCount: Int = 0,
    val memberUIDs: List<String> = emptyList(),
    val ownerUID: String? = null,
    val pendingCount: Int = 0,
    val pendingInvites: List<InvitationEnAttente> = emptyList(),
    val isFavorite: Boolean = false,
    /** Statut d'activité de la bande, `true` par défaut. */
    val actif: Boolean = true,
    /** Description libre, optionnelle, défaut vide. */
    val description: String = "",
    /** Dissolution demandée, null si aucune. */
    val dissolution: Dissolution? = null
)
