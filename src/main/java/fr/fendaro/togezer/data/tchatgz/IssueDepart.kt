/*
 * `depuis` reads `statut`, turning a missing, empty or whitespace-only value into null so callers
 * only test for null.
 */
package fr.fendaro.togezer.data.tchatgz

import org.json.JSONObject

/** Issue du départ d'une bande, lue dans la réponse du serveur (`statut`). */
data class IssueDepart(val statut: String?) {
    companion object {
        fun depuis(reponse: JSONObject): IssueDepart =
            IssueDepart(reponse.optString("statut").ifBlank { null })
    }
}
