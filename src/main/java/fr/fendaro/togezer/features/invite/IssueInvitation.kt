package fr.fendaro.togezer.features.invite

/** Ce qu'aura effectivement recu un destinataire. */
sealed class IssueInvitation {
    data object Lien : IssueInvitation()
    data object Sms : IssueInvitation()
    data object Email : IssueInvitation()
    /** Ajoute comme participant. */
    data object DansLApp : IssueInvitation()
    /**
     * The only failing outcome; the reason is free text.
     */
    data class Echec(val raison: String) : IssueInvitation()
}
