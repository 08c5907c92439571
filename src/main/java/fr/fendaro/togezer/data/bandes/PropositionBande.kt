package fr.fendaro.togezer.data.bandes

import org.json.JSONArray
import org.json.JSONObject

/**
 * Une proposition (créneau) d'une bande. `membres` (nb de votants) est **dérivé** de la taille de
 * `participantUIDs`. `quand` null si absent ou non positif.
 */
data class PropositionBande(
    val cle: String,
    val evenementId: String?,
    val titre: String,
    val lieu: String?,
    val quand: Long?,
    val participantUIDs: List<String>,
    val noms: List<String>,
) {
    /** Nombre de votants (dérivé). */
    val membres: Int get() = participantUIDs.size

    companion object {
        // `chaine` : présence de la clé + non-blank.
        private fun JSONObject.chaine(cle: String): String? {
            // A JSON null would otherwise come back from optString as the text "null".
            if (!has(cle) || isNull(cle)) return null
            return optString(cle).takeIf { it.isNotBlank() }
        }

        // Filtre les entrées vides et les sentinelles "null".
        private fun JSONObject.liste(cle: String): List<String> {
            val arr = optJSONArray(cle) ?: return emptyList()
            // Blank items and the literal text "null" are dropped, so the list may be shorter than
            // the array and membres counts only kept UIDs.
            return (0 until arr.length()).mapNotNull { arr.optString(it).takeIf { s -> s.isNotBlank() && s != "null" } }
        }

        fun depuis(json: JSONObject): PropositionBande? {
            // Without a non-blank cle the entry is rejected; every other field has a fallback.
            val cle = json.chaine("cle") ?: return null
            return PropositionBande(
                cle = cle,
                evenementId = json.chaine("evenementId"),
                titre = json.chaine("titre").orEmpty(),
                lieu = json.chaine("lieu"),
                quand = json.optLong("quand", 0L).takeIf { it > 0L },
                participantUIDs = json.liste("participantUIDs"),
                noms = json.liste("noms"),
            )
        }
    }
}
