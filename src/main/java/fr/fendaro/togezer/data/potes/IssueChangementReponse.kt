/*
 * Maps the HTTP status of a request that changes the answer to an invitation onto a verdict that
 * carries an IssueInvitation.Genre for display. Only CHANGEE is REJOINT; every other value is
 * ERREUR.
 */
package fr.fendaro.togezer.data.potes

/**
 * Le verdict d'un CHANGEMENT de réponse à une invitation, selon le code HTTP.
 */
enum class IssueChangementReponse(val genre: IssueInvitation.Genre) {
    CHANGEE(IssueInvitation.Genre.REJOINT),
    INCONNUE(IssueInvitation.Genre.ERREUR), SESSION(IssueInvitation.Genre.ERREUR),
    AUTRE_COMPTE(IssueInvitation.Genre.ERREUR),
    INTROUVABLE(IssueInvitation.Genre.ERREUR), BANDE(IssueInvitation.Genre.ERREUR),
    ANNULEE(IssueInvitation.Genre.ERREUR),
    RESEAU(IssueInvitation.Genre.ERREUR), ECHEC(IssueInvitation.Genre.ERREUR),
    ;

    companion object {
        /**
         * Codes are matched exactly, so a 2xx other than 200, such as 204, falls through to ECHEC.
         */
        fun decider(code: Int): IssueChangementReponse = when (code) {
            200 -> CHANGEE
            400 -> INCONNUE
            403 -> AUTRE_COMPTE
            404 -> INTROUVABLE
            409 -> BANDE
            410 -> ANNULEE
            401 -> SESSION
            // This is -1, the value shared with IssueInvitation for a request that never reached
            // the server.
            IssueInvitation.CODE_RESEAU -> RESEAU
            else -> ECHEC // 5xx compris
        }
    }
}
