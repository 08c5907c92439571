package fr.fendaro.togezer.data.potes

/**
 * Le verdict d'une ANNULATION d'invitation sur un endpoint SERVEUR.
 */
enum class IssueAnnulation(
    /** Cette invitation n'est plus acceptable. */
    val retiree: Boolean,

    /** On réécrit `pendingInvites` localement. */
    val reecritureLocale: Boolean,
) {
    /** Le serveur a annulé le jeton. */
    ANNULEE(retiree = true, reecritureLocale = false),

    /** Pas de jeton : rien à annuler, mais la carte se retire. */
    SANS_JETON(retiree = true, reecritureLocale = true),

    /** 404 — le jeton n'existe plus. */
    INTROUVABLE(retiree = true, reecritureLocale = true),

    /** 409 — déjà acceptée. */
    DEJA_ACCEPTEE(retiree = true, reecritureLocale = true),

    /** 403 — annulation refusée : rien n'est fait. */
    INTERDITE(retiree = false, reecritureLocale = false),

    /** 401 — session expirée. */
    SESSION(retiree = false, reecritureLocale = false),

    /** Code -1 : la requête n'a pas atteint le serveur. */
    RESEAU(retiree = false, reecritureLocale = false),

    /**
     * Any code not listed, 5xx and other 4xx included, such as 400 or 410.
     */
    ECHEC(retiree = false, reecritureLocale = false),
    ;

    companion object {
        const val CODE_RESEAU = -1

        /**
         * La décision, isolée de l'effet de bord.
         *
         * Un 5xx tombe dans [ECHEC] et NON dans [RESEAU] : le serveur a répondu.
         */
        fun decider(token: String, code: Int): IssueAnnulation = when {
            // The token is checked before the code, so a blank token always gives SANS_JETON
            // whatever code is passed.
            token.isBlank() -> SANS_JETON
            // The -1 check comes before the ranges so a network failure is never confused with an
            // HTTP status.
            code == CODE_RESEAU -> RESEAU
            // Any 2xx counts as cancelled, not just 200.
            code in 200..299 -> ANNULEE
            code == 404 -> INTROUVABLE
            code == 409 -> DEJA_ACCEPTEE
            code == 403 -> INTERDITE
            code == 401 -> SESSION
            else -> ECHEC
        }
    }
}
