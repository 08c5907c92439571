/*
 * Posts a suggestion request for the typed destination and, if the response holds a suggestions
 * array, replaces results with one offer per element; otherwise results keep their previous value.
 */
package fr.fendaro.togezer.features.detail

import android.util.Log
import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.api.TogezerApi
import org.json.JSONObject

/**
 * Charge des suggestions d'expériences pour la destination saisie (la France si rien n'est saisi).
 */
internal suspend fun experienceSearchSuggest(
    searchQuery: MutableState<String>,
    results: MutableState<List<ExperienceOffer>>
) {
    val body = JSONObject()
        .put("destination", searchQuery.value.ifBlank { "France" })
        .put("tripTitle", "")
        .put("memberCount", 4)
        .put("language", "fr")
        .put("currency", "EUR")
    // A failed request is only logged, then the function returns early.
    val r = TogezerApi.post("/api/experiences/suggest", body)
        .onFailure { Log.w("Experiences", "🟥 suggest : ${it.message}") }
        .getOrNull() ?: return
    val arr = r.optJSONArray("suggestions") ?: return
    // Element order is kept, so offer i comes from suggestion i.
    results.value =
        (0 until arr.length()).map { experienceSearchScreenOffreDepuis(arr.getJSONObject(it)) }
}
