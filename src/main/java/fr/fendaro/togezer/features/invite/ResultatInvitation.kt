package fr.fendaro.togezer.features.invite

/**
 * Le destinataire, et le resultat de sa prise en charge.
 */
data class ResultatInvitation(
    val destinataire: Destinataire,
    val issue: IssueInvitation,
    /** Jeton de l'invitation, s'il y en a un. */
    val token: String? = null,
    val channelUsed: String? = null,
    val nonTrouveSms: Boolean = false,
) {
    /**
     * Any issue other than Echec counts as success, so a new outcome type is a success by default.
     */
    val reussie: Boolean get() = issue !is IssueInvitation.Echec
}
