/*
 * Sends the poster title and theme, with French as the language, to the poster generation endpoint
 * through callAI. It stores the returned string as the result URL, then clears the loading flag.
 */
package fr.fendaro.togezer.features.ai

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// ═══════════════════════════════════════════════════════════════════
// MARK: - Poster
// ═══════════════════════════════════════════════════════════════════

suspend fun loadPoster(
    title: MutableState<String>,
    theme: MutableState<String>,
    resultUrl: MutableState<String>,
    loading: MutableState<Boolean>
) {
    val body = JSONObject().apply {
        put("title", title.value)
        put("theme", theme.value)
        put("lang", "fr")
    }
    resultUrl.value = callAI("/api/ai/generate-poster", body)
    loading.value = false
}
