/*
 * Requests a festive playlist for an event in the current display language, then writes up to ten
 * tracks into tracks as text lines, raising loading around the call.
 */
package fr.fendaro.togezer.features.detail

import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.api.TogezerApi
import fr.fendaro.togezer.i18n.DeclarationLangue
import org.json.JSONObject

suspend fun requestAiPlaylistEvent(
    loading: MutableState<Boolean>,
    eventTitle: String,
    eventId: String,
    tracks: MutableState<String>,
) {
    loading.value = true
    TogezerApi.post(
        "/api/ai/playlist",
        JSONObject().apply {
            put("eventTitle", eventTitle); put("eventId", eventId); put("mood", "festive")
            put("lang", DeclarationLangue.langueAffichee())
        },
        true,
    ).onSuccess {
        val arr = it.optJSONArray("playlist")
        if (arr != null) {
            val sb = StringBuilder()
            // minOf caps the output at ten lines: a response of 14 tracks shows entries 0 to 9,
            // and a response of 3 shows all 3.
            for (i in 0 until minOf(arr.length(), 10)) {
                val t = arr.getJSONObject(i)
                // A missing emoji falls back to a note symbol, while a missing title or artist
                // leaves that part empty.
                sb.appendLine("${t.optString("emoji", "🎵")} ${t.optString("title")} — ${t.optString("artist")}")
            }
            tracks.value = sb.toString()
        } else tracks.value = "Aucune suggestion"
    }.onFailure { tracks.value = "Erreur" }
    loading.value = false
}
