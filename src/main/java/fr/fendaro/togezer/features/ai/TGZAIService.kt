/*
 * Sends AI requests to backend paths through TGZBackendClient.apiPost and turns the JSON replies
 * into strings, a PulseAnalysis or a list of ExperienceSuggestion. Optional inputs go into the
 * request body only when they are non-null. A null reply or a blank field becomes null, or an
 * empty list for suggestions.
 */
package fr.fendaro.togezer.features.ai

import org.json.JSONObject
import java.util.Date

object TGZAIService {

    suspend fun generateEventDescription(title: String, hint: String? = null): String? {
        val body = mutableMapOf<String, Any>("title" to title)
        // When hint is null, its key is left out of the body entirely rather than sent as null.
        hint?.let { body["hint"] = it }
        val resp = TGZBackendClient.apiPost("/api/ai/event-description", body)
        // optString gives an empty string for a missing key, so a missing or blank description
        // also yields null.
        return resp?.optString("description")?.takeIf { it.isNotBlank() }
    }

    suspend fun rephraseMessage(text: String, tone: String): String? {
        val body = mapOf("text" to text, "tone" to tone, "context" to "message")
        val resp = TGZBackendClient.apiPost("/api/ai/rephrase", body)
        return resp?.optString("result")?.takeIf { it.isNotBlank() }
    }

    suspend fun analyzePulse(text: String): PulseAnalysis? {
        val body = mapOf("text" to text)
        // Only a null reply gives null here; blank fields still give a PulseAnalysis whose
        // category or sentiment is null.
        val resp = TGZBackendClient.apiPost("/api/ai/pulse-analyze", body) ?: return null
        return PulseAnalysis(
            category = resp.optString("category").takeIf { it.isNotBlank() },
            sentiment = resp.optString("sentiment").takeIf { it.isNotBlank() }
        )
    }

    suspend fun suggestExperiences(
        destination: String,
        startDate: Date? = null,
        endDate: Date? = null,
        memberCount: Int = 1
    ): List<ExperienceSuggestion> {
        val body = mutableMapOf<String, Any>("destination" to destination, "memberCount" to memberCount)
        // Dates are sent as epoch milliseconds from Date.time.
        startDate?.let { body["startDate"] = it.time }
        endDate?.let { body["endDate"] = it.time }
        val resp = TGZBackendClient.apiPost("/api/experiences/suggest", body) ?: return emptyList()
        val arr = resp.optJSONArray("suggestions") ?: return emptyList()
        // mapNotNull drops entries that are not JSON objects, so an array like [obj, 5, obj]
        // yields two suggestions.
        return (0 until arr.length()).mapNotNull { i ->
            val obj = arr.optJSONObject(i) ?: return@mapNotNull null
            ExperienceSuggestion(
                title = obj.optString("title"),
                description = obj.optString("description"),
                category = obj.optString("category"),
                price = obj.optDouble("price", 0.0),
                url = obj.optString("url").takeIf { it.isNotBlank() }
            )
        }
    }
}
