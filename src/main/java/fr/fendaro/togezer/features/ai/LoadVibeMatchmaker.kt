/*
 * Requests vibe-matchmaker text in French for the event id held in state, using callAIText. It
 * stores the returned text in resultText and then switches the loading flag off.
 */
package fr.fendaro.togezer.features.ai

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// ═══════════════════════════════════════════════════════════════════
// MARK: - Vibe Matchmaker
// ═══════════════════════════════════════════════════════════════════

suspend fun loadVibeMatchmaker(
    eventId: MutableState<String>,
    resultText: MutableState<String>,
    loading: MutableState<Boolean>
) {
    val body = JSONObject().apply {
        put("eventId", eventId.value)
        put("lang", "fr")
    }
    resultText.value = callAIText("/api/ai/vibe-matchmaker", body)
    loading.value = false
}
