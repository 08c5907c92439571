/*
 * Builds a numbered DJ queue of up to eight tracks from the playlist endpoint with a party mood,
 * and writes it into queue while loading is raised.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.i18n.DeclarationLangue
import org.json.JSONObject

suspend fun requestDjMode(loading: MutableState<Boolean>, eventId: String, queue: MutableState<String>) {
    loading.value = true
    TogezerApi.post(
        "/api/ai/playlist",
        JSONObject().apply { put("eventId", eventId); put("mood", "party"); put("lang", DeclarationLangue.langueAffichee()) },
        true,
    ).onSuccess {
        val arr = it.optJSONArray("playlist")
        if (arr != null) {
            val sb = StringBuilder("🎧 Queue DJ:\n\n")
            for (i in 0 until minOf(arr.length(), 8)) {
                val t = arr.getJSONObject(i)
                sb.appendLine("${i + 1}. ${t.optString("title")} — ${t.optString("artist")}")
            }
            queue.value = sb.toString()
        }
    }.onFailure { queue.value = "Erreur" }
    loading.value = false
}
