package fr.fendaro.togezer.features.surprise

import com.google.firebase.auth.FirebaseAuth

import fr.fendaro.togezer.data.api.TogezerApi

import org.json.JSONArray
import org.json.JSONObject

/**
 * Génère une surprise via `/api/surprise/generate` à partir du lieu, de la date, du mode,
 * du héros et des contraintes (goûts, rejets, budget) de chaque membre.
 */
internal suspend fun generateSurprise(
    memberNames: List<String>, bandId: String?, phase: String, likes: Map<String,String>,
    dislikes: Map<String,String>, budgets: Map<String,String>, location: String, date: String,
    surpriseType: String, heroName: String,
    onPhase: (String) -> Unit, onSurprise: (JSONObject?) -> Unit,
) {
    onPhase("generating")
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
    val constraints = JSONArray()
    // One entry per member, in list order. A member missing from any map gets an empty string
    // rather than being left out.
    memberNames.forEach { n ->
        constraints.put(JSONObject()
            .put("name", n).put("likes", likes[n] ?: "")
            .put("dislikes", dislikes[n] ?: "").put("budget", budgets[n] ?: ""))
    }
    val payload = JSONObject()
        .put("bandId", bandId ?: "")
        .put("location", location).put("date", date)
        .put("mode", surpriseType).put("heroName", heroName)
        .put("constraints", constraints)
    val result = TogezerApi.post("/api/surprise/generate", payload)
    result.onSuccess { resp ->
        onSurprise(resp.optJSONObject("surprise"))
        onPhase("reveal")
    }.onFailure { onPhase("constraints") }                       // retour à l'écran des contraintes
}
