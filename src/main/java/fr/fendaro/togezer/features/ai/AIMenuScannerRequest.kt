package fr.fendaro.togezer.features.ai

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class AIMenuScannerRequest(
    private val resultText: MutableState<String>,
    private val loading: MutableState<Boolean>,
) {
    suspend fun run() {
        val body = JSONObject().apply {
            put("lang", "fr")
        }
        // Result is assigned before loading is cleared, so the spinner never hides over stale
        // text.
        resultText.value = callAIText("/api/ai/menu-scanner", body)
        loading.value = false
    }
}
