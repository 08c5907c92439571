package fr.fendaro.togezer.data.potes

/**
 * Construit la phrase d'une bulle de retours.
 *
 * Les textes passent par le [libelle] injecté, qui reçoit la clé, les noms,
 * la bande et le nombre de noms en plus.
 */
object PhraseRetours {

    /**
     * Rend la tournure adaptée aux [repondants] nommés, ou une chaîne vide
     * s'il n'y en a aucun à afficher.
     */
    fun phrase(
        repondants: List<RepondantRetour>,
        bande: String? = null,
        libelle: (CleRetour, List<String>, String, Int) -> String
    ): String {
        val reels = repondants.filter { it.nom.isNotBlank() }
        val noms = reels.map { it.nom }

        // The "rejoint" wording takes priority over per-answer wording whenever every named
        // respondent said yes and a bande is given.
        if (estRejointe(repondants, bande) && bande != null) {
            val cle = when (noms.size) {
                1 -> CleRetour.REJOINT_UN
                2 -> CleRetour.REJOINT_DEUX
                // With three names the extra count is 1: the two first names are shown plus "one
                // more".
                3 -> CleRetour.REJOINT_PLUS_UN
                else -> CleRetour.REJOINT_PLUSIEURS
            }
            // The last argument is the number of names beyond the first two; five names give 3,
            // and it is never negative.
            return libelle(cle, noms, bande, (noms.size - 2).coerceAtLeast(0))
        }

        return when (noms.size) {
            0 -> ""
            1 -> {
                // With a single named respondent the wording follows that person's answer; any
                // other category falls back to a generic "replied".
                val cle = when (reels.first().reponse) {
                    CategorieReponse.OUI -> CleRetour.VERBE_ACCEPTE
                    CategorieReponse.PEUT_ETRE -> CleRetour.VERBE_PEUT_ETRE
                    CategorieReponse.REFUS -> CleRetour.VERBE_REFUSE
                    else -> CleRetour.VERBE_REPONDU
                }
                libelle(cle, noms, "", 0)
            }
            2 -> libelle(CleRetour.REPONDANTS_DEUX, noms, "", 0)
            3 -> libelle(CleRetour.REPONDANTS_PLUS_UN, noms, "", 0)
            else -> libelle(CleRetour.REPONDANTS_PLUSIEURS, noms, "", noms.size - 2)
        }
    }

    /**
     * La bande est rejointe quand tous les répondants nommés ont répondu oui.
     * Faux s'il n'y a aucun répondant nommé ou pas de bande en jeu.
     */
    fun estRejointe(repondants: List<RepondantRetour>, bande: String?): Boolean {
        if (bande.isNullOrBlank()) return false
        // Respondents with a blank name are ignored, as in the phrase itself.
        val reels = repondants.filter { it.nom.isNotBlank() }
        return reels.isNotEmpty() && reels.all { it.reponse == CategorieReponse.OUI }
    }
}
