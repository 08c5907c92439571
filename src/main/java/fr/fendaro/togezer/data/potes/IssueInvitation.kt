package fr.fendaro.togezer.data.potes

/**
 * Le VERDICT d'une réponse à une invitation sur le serveur, selon le code HTTP.
 */
enum class IssueInvitation(val genre: Genre, val retiree: Boolean) {

    /** La bande vous accueille. On peut retirer l'entrée. */
    REJOINT(Genre.REJOINT, retiree = true),

    /** Déjà membre. On retire. */
    DEJA_REJOINT(Genre.REJOINT, retiree = true),

    /** Acceptée via un lien sans contexte. */
    ACCEPTEE(Genre.REJOINT, retiree = true),

    /**
     * 200 while refusing.
     */
    REFUSEE(Genre.REFUSEE, retiree = true),

    /** 409 en acceptant. L'entrée se retire. */
    DEJA_REFUSEE(Genre.REFUSEE, retiree = true),

    /** 409 en refusant. L'entrée se retire. */
    DEJA_ACCEPTEE(Genre.REJOINT, retiree = true),

    /** 200 en acceptant, mais le serveur signale que le contexte n'a pas été pris en compte. */
    CONTEXTE_DISPARU(Genre.ERREUR, retiree = true),

    /** 403 : l'invitation est destinée à un autre compte. On n'y touche pas. */
    AUTRE_COMPTE(Genre.ERREUR, retiree = false),

    /** 404 : invitation disparue, on la nettoie. */
    INTROUVABLE(Genre.ERREUR, retiree = true),

    /** 410 : invitation annulée, la carte se retire. */
    ANNULEE(Genre.ERREUR, retiree = true),

    /** 401 : session expirée. */
    SESSION(Genre.ERREUR, retiree = false),

    /** Code -1 : la requête n'a pas atteint le serveur. */
    RESEAU(Genre.ERREUR, retiree = false),
    /**
     * Any unlisted code, 5xx included, and any non-200 2xx.
     */
    ECHEC(Genre.ERREUR, retiree = false),
    ;

    /** Le genre de l'issue, qui décide de l'affichage de la carte. */
    enum class Genre { REJOINT, REFUSEE, ERREUR }

    companion object {
        /** Le code utilisé quand la requête n'a pas atteint le serveur. */
        const val CODE_RESEAU = -1

        /**
         * Un message `invite_received` est retiré si son id ou son jeton
         * (non vide) figure dans [retirees].
         */
        fun estRetiree(message: FirestoreInboxMessage, retirees: Set<String>): Boolean {
            // Only invite_received messages can count as removed, even when their id is in the
            // set.
            if (message.type != "invite_received") return false
            if (message.id in retirees) return true
            val token = message.token
            // A blank token never matches, so a blank string in retirees cannot remove every
            // tokenless message.
            return !token.isNullOrBlank() && token in retirees
        }

        /**
         * @param accepter true si l'invitation est acceptée, false si elle est refusée.
         * @param sansContexte le lien ne porte pas de contexte.
         */
        fun decider(
            accepter: Boolean,
            code: Int,
            already: Boolean = false,
            contexteOk: Boolean? = null,
            sansContexte: Boolean = false,
        ): IssueInvitation = when {
            // The network code is checked first, ahead of accepter, so -1 gives RESEAU for both
            // accepting and refusing.
            code == IssueInvitation.CODE_RESEAU -> RESEAU
            !accepter && code == 200 -> REFUSEE
            accepter && code == 200 -> when {
                // contexteOk is a three-state value: only an explicit false gives
                // CONTEXTE_DISPARU; null, when not reported, is not an error.
                contexteOk == false -> CONTEXTE_DISPARU
                // Order matters: a lost context wins over sansContexte, which wins over already.
                sansContexte -> ACCEPTEE
                already -> DEJA_REJOINT
                else -> REJOINT
            }
            // A 409 means the opposite answer is already recorded, so accepting gives DEJA_REFUSEE
            // and refusing gives DEJA_ACCEPTEE.
            accepter && code == 409 -> DEJA_REFUSEE
            !accepter && code == 409 -> DEJA_ACCEPTEE
            code == 403 -> AUTRE_COMPTE
            code == 404 -> INTROUVABLE
            code == 410 -> ANNULEE
            code == 401 -> SESSION
            else -> ECHEC
        }
    }
}
