package fr.fendaro.togezer.data.potes

/**
 * Réponse à une invitation :
 * - [texte]  : libellé de la réponse
 * - [issue]  : intention normalisée
 * - [origine]: provenance de la réponse
 */
data class ReponseInvitation(
    val id: Long,
    val issue: IssueInvitation,
    val texte: String,
    val origine: String,
)
