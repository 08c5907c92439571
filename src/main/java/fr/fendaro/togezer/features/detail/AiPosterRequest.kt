/*
 * Asks the poster-generation endpoint for an event image and stores either its address or an error
 * text in result.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.api.TogezerApi
import org.json.JSONObject

suspend fun requestAiPoster(
    loading: MutableState<Boolean>,
    eventId: String,
    eventTitle: String,
    result: MutableState<String>,
) {
    loading.value = true
    TogezerApi.post("/api/ai/generate-poster", JSONObject().apply { put("eventId", eventId); put("title", eventTitle) }, true).onSuccess {
        // Takes imageUrl first, then url; if both are blank the value becomes "Erreur", just as
        // when the call fails.
        result.value = it.optString("imageUrl").ifBlank { it.optString("url") }.ifBlank { "Erreur" }
    }.onFailure { result.value = "Erreur" }
    loading.value = false
}
