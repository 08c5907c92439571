/*
 * Fetches an event's stored curation into result; loading is never set here, only cleared, whether
 * or not the request succeeds.
 */
package fr.fendaro.togezer.features.ai

import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.api.TogezerApi
import org.json.JSONObject

suspend fun loadCuratedPhotos(eventId: String, result: MutableState<JSONObject?>, loading: MutableState<Boolean>) {
    val r = TogezerApi.get("/api/ai/curated/$eventId")
    r.onSuccess { result.value = it }
    loading.value = false
}
