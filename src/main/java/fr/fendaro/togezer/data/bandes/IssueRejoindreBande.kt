package fr.fendaro.togezer.data.bandes

/**
 * Issue d'une tentative de rejoindre un lien, traduite en cas exploitable. Toute décision passe
 * par une « garde » pure ⇒ testable sans UI.
 */
enum class IssueRejoindreBande {
    /** Membre actif. */
    MEMBRE,

    /** En attente de validation. */
    ATTENTE,

    /** Lien révoqué. */
    REVOQUE,

    /** Lien expiré. */
    EXPIRE,

    /** Plafond de places atteint. */
    PLAFOND,

    /** Bande inactive. */
    INACTIVE,

    /** Code inconnu. */
    INCONNU,

    /** Pas connecté. */
    SESSION,

    /** Pas de réseau. */
    RESEAU,

    /** Autre échec serveur. */
    ECHEC;

    companion object {
        /** Code sentinelle d'échec réseau. */
        const val CODE_RESEAU = -1

        /** Garde pure : issue selon le statut HTTP et, le cas échéant, le code de raison. */
        fun decider(code: Int, statut: String? = null, raison: String? = null): IssueRejoindreBande = when (code) {
            // A 200 means "attente" only when the status, trimmed and lowercased, equals it; null
            // or any other status counts as active membership.
            200 -> if (statut?.trim()?.lowercase() == "attente") ATTENTE else MEMBRE
            404 -> INCONNU
            409 -> INACTIVE
            // A 410 is split by the reason code; a reason that maps to none of the three known
            // states falls back to ECHEC.
            410 -> when (EtatLienBande.depuisRaison(raison)) {
                EtatLienBande.REVOQUE -> REVOQUE
                EtatLienBande.EXPIRE -> EXPIRE
                EtatLienBande.PLAFOND -> PLAFOND
                else -> ECHEC
            }
            401 -> SESSION
            // CODE_RESEAU is -1, never a real HTTP status, so it cannot collide with a server
            // code.
            CODE_RESEAU -> RESEAU
            else -> ECHEC
        }
    }
}
