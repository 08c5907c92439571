package fr.fendaro.togezer.data.tchatgz

import org.json.JSONObject

/** Réponse du serveur à un départ de bande : son statut (« transmise », « desactivee », ...) et les membres restants. */
data class IssueDepart(val statut: String, val restants: Int) {
    companion object {
        fun depuis(json: JSONObject) = IssueDepart(json.optString("statut"), json.optInt("restants"))
    }
}
