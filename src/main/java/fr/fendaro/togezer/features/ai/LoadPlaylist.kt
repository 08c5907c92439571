/*
 * Asks the server's playlist endpoint for tracks that match the chosen mood and genre, with French
 * as the language. It turns the reply into title and artist pairs in Compose state, then clears
 * the loading flag.
 */
package fr.fendaro.togezer.features.ai

import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.api.TogezerApi
import org.json.JSONObject

suspend fun loadPlaylist(
    mood: MutableState<String>,
    genre: MutableState<String>,
    tracks: MutableState<List<Map<String, String>>>,
    loading: MutableState<Boolean>
) {
    try {
        val body = JSONObject().apply {
            put("mood", mood.value)
            put("genre", genre.value)
            put("lang", "fr")
        }
        val resp = TogezerApi.post("/api/ai/playlist", body)
        val json = resp.getOrNull()
        // La réponse contient « tracks » ou, à défaut, « songs »
        val arr = json?.optJSONArray("tracks")
            ?: json?.optJSONArray("songs")
        // If the call failed or the reply holds neither array, tracks keep their previous value
        // and only the loading flag is reset below.
        if (arr != null) {
            val list = mutableListOf<Map<String, String>>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // A track without "title" falls back to "name", then to "?"; a missing artist
                // becomes an empty string.
                list.add(mapOf("title" to obj.optString("title", obj.optString("name", "?")), "artist" to obj.optString("artist", "")))
            }
            tracks.value = list
        }
    } catch (_: Exception) {
        tracks.value = listOf(mapOf("title" to "Erreur de génération", "artist" to "Réessaye"))
    }
    // This runs after both the success path and any caught exception, so loading is cleared once
    // tracks are settled.
    loading.value = false
}
