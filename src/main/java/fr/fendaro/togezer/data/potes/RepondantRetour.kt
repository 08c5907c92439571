package fr.fendaro.togezer.data.potes

import java.util.Locale

/**
 * Une personne ayant répondu à une invitation.
 *
 * `nom` : nom d'affichage de la personne ayant répondu.
 * `reponse` : catégorie de la réponse (null si invalide).
 */
data class RepondantRetour(
    val uid: String,
    val nom: String,
    val reponse: CategorieReponse?,
) {
    companion object {
        /** Lit une liste brute de maps ; les éléments qui ne sont pas des maps sont ignorés. */
        @Suppress("UNCHECKED_CAST")
        fun liste(brut: Any?): List<RepondantRetour> {
            // Anything other than a list, including null, gives an empty result rather than
            // failing.
            val liste = brut as? List<Any?> ?: return emptyList()
            return liste.mapNotNull { item ->
                val m = item as? Map<String, Any?> ?: return@mapNotNull null
                // Missing or non-string fields fall back to an empty uid or name, so entries are
                // kept even when incomplete.
                RepondantRetour(
                    uid = m["uid"] as? String ?: "",
                    nom = ((m["nom"] as? String) ?: "").trim(),
                    reponse = when ((m["reponse"] as? String)?.lowercase(Locale.ROOT)) {
                        "oui", "yes" -> CategorieReponse.OUI
                        "peut-etre", "peut_etre", "maybe" -> CategorieReponse.PEUT_ETRE
                        "non", "no" -> CategorieReponse.REFUS
                        else -> null
                    },
                )
            }
        }
    }
}
