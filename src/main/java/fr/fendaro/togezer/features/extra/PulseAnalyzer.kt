package fr.fendaro.togezer.features.extra

import fr.fendaro.togezer.data.api.TogezerApi
import org.json.JSONObject

object PulseAnalyzer {
    /**
     * Analyse le texte d'un pulse et retourne des suggestions IA.
     * Appelle POST /api/ai/pulse-analyze avec { text }.
     * En cas d'erreur, retourne un résultat vide.
     */
    suspend fun analyze(text: String): PulseAnalysisResult {
        // The request body carries only the raw text, with no extra context.
        val body = JSONObject().put("text", text)
        val result = TogezerApi.post("/api/ai/pulse-analyze", body)
        // A failed call and a missing field both fall back to defaults, so callers never see an
        // error.
        return result.getOrNull()?.let { json ->
            PulseAnalysisResult(
                suggestedHashtags = json.optJSONArray("hashtags")
                    ?.let { arr -> (0 until arr.length()).map { arr.getString(it) } }
                    ?: emptyList(),
                suggestedLocation = json.optString("location", ""),
                sentiment = json.optString("sentiment", "neutral")
            )
        } ?: PulseAnalysisResult()
    }
}
