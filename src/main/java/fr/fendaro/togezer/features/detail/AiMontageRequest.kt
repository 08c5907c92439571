/*
 * Asks the photo-curation endpoint for a montage of one event and writes a short status text into
 * result while loading is raised.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.api.TogezerApi
import org.json.JSONObject

suspend fun requestAiMontage(
    loading: MutableState<Boolean>,
    eventId: String,
    result: MutableState<String>,
) {
    loading.value = true
    TogezerApi.post("/api/ai/curate-photos", JSONObject().apply { put("eventId", eventId); put("language", "fr") }, true).onSuccess {
        val curated = it.optJSONObject("curated")
        // With no curated object the text is "Aucune photo trouvée"; a curated object without
        // albumTitle gives "Montage généré !".
        result.value = curated?.optString("albumTitle", "Montage généré !") ?: "Aucune photo trouvée"
    }.onFailure { result.value = "Erreur" }
    loading.value = false
}
