/*
 * Builds a request body with the language and, when present, the base64 menu photo, then stores
 * the returned text and clears the loading flag.
 */
package fr.fendaro.togezer.features.ai

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class AIMenuScannerRequest(
    private val resultText: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val photoBase64: String? = null,
) {
    suspend fun run() {
        val body = JSONObject().apply {
            put("lang", "fr")
            // La photo du menu, quand l'écran en a une.
            photoBase64?.let { put("imageBase64", it) }
        }
        resultText.value = callAIText("/api/ai/menu-scanner", body)
        // This is reached only once the suspending call returns, so loading stays true while the
        // call is waiting.
        loading.value = false
    }
}
