/*
 * Wraps a set of AI endpoints on the Togezer backend. Each suspend function builds a JSON request
 * body from its arguments, always adds "lang" set to "fr", posts it through TogezerApi.post and
 * maps the JSON reply into a result object. A failed call, seen as a null from getOrNull, makes
 * the function return null instead of throwing. Missing reply fields fall back to defaults through
 * the opt readers, so a partial reply still yields a result. The object keeps no state between
 * calls, so the functions can be called in any order.
 */
package fr.fendaro.togezer.features.ai

import fr.fendaro.togezer.data.api.TogezerApi
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// MARK: - IA Service (TGZx)

object TGZxIAService {

    // ─── Rôle famille ───────────────────────────────────────────────────────────

    suspend fun suggestFamilyRole(firstName: String): FamilyRoleResult? {
        val body = JSONObject().apply {
            put("firstName", firstName)
            put("lang", "fr")
        }
        // If the reply lacks fields, the result still comes back, with role "adult", confidence
        // 0.0 and an empty reason.
        val json = TogezerApi.post("/api/ai/family-role", body).getOrNull() ?: return null
        return FamilyRoleResult(
            role = json.optString("role", "adult"),
            confidence = json.optDouble("confidence", 0.0),
            reason = json.optString("reason", "")
        )
    }

    // ─── Description d'événement ────────────────────────────────────────────────

    suspend fun generateEventDescription(
        title: String,
        date: String?,
        place: String?,
        participants: Int
    ): EventDescResult? {
        val body = JSONObject().apply {
            put("title", title)
            put("participants", participants)
            put("lang", "fr")
            // Optional fields are left out rather than sent as null; for example, a call with date
            // null and place "Parc" sends only title, participants, lang and place.
            if (date != null) put("date", date)
            if (place != null) put("place", place)
        }
        val json = TogezerApi.post("/api/ai/event-description", body).getOrNull() ?: return null
        // optString without a fallback gives an empty string, not null, when suggestedTheme is
        // absent.
        return EventDescResult(
            description = json.optString("description", ""),
            suggestedTheme = json.optString("suggestedTheme")
        )
    }

    // ─── Résumé de messagerie ───────────────────────────────────────────────────

    suspend fun summarizeInbox(messages: List<Map<String, String>>): InboxSummaryResult? {
        val messagesArray = JSONArray()
        // Each map becomes one JSON object with the same keys and string values; an empty list
        // sends an empty messages array.
        messages.forEach { msg ->
            messagesArray.put(JSONObject().apply {
                msg.forEach { (k, v) -> put(k, v) }
            })
        }
        val body = JSONObject().apply {
            put("messages", messagesArray)
            put("lang", "fr")
        }
        val json = TogezerApi.post("/api/ai/inbox-summary", body).getOrNull() ?: return null
        val actionsArray = json.optJSONArray("actionNeeded")
        // A missing actionNeeded array gives an empty list. Elements are read with getString, so
        // an element it cannot return as a string throws JSONException out of this function
        // instead of returning null.
        val actions = if (actionsArray != null)
            (0 until actionsArray.length()).map { actionsArray.getString(it) }
        else emptyList()
        return InboxSummaryResult(
            summary = json.optString("summary", ""),
            urgentCount = json.optInt("urgentCount", 0),
            actionNeeded = actions
        )
    }

    // ─── Détection d'allergènes ─────────────────────────────────────────────────

    suspend fun detectAllergies(menuText: String, memberAllergies: List<String>): AllergyDetectResult? {
        val body = JSONObject().apply {
            put("menuText", menuText)
            put("lang", "fr")
            // The allergy list is sent as a JSON array of strings, in the given order.
            put("memberAllergies", JSONArray(memberAllergies))
        }
        val json = TogezerApi.post("/api/ai/allergy-detect", body).getOrNull() ?: return null
        val allergens = json.optJSONArray("detectedAllergens")
        val warnings = json.optJSONArray("warnings")
        val safeFor = json.optJSONArray("safeFor")
        // Each of the three arrays is read the same way as actionNeeded in summarizeInbox, so an
        // absent array becomes an empty list.
        return AllergyDetectResult(
            detectedAllergens = if (allergens != null) (0 until allergens.length()).map { allergens.getString(it) } else emptyList(),
            warnings = if (warnings != null) (0 until warnings.length()).map { warnings.getString(it) } else emptyList(),
            safeFor = if (safeFor != null) (0 until safeFor.length()).map { safeFor.getString(it) } else emptyList()
        )
    }

    // ─── Budget Zen ─────────────────────────────────────────────────────────────

    @Throws(JSONException::class)
    suspend fun suggestZenBudget(
        destination: String,
        nights: Int,
        participants: Int,
        withChildren: Boolean
    ): ZenBudgetResult? {
        val body = JSONObject().apply {
            put("destination", destination)
            put("nights", nights)
            put("participants", participants)
            put("withChildren", withChildren)
            put("lang", "fr")
        }
        val json = TogezerApi.post("/api/ai/zen-budget", body).getOrNull() ?: return null
        // optInt without a fallback makes every missing amount 0, so a zero here can mean either a
        // zero estimate or an absent field.
        return ZenBudgetResult(
            totalEstimate = json.optInt("totalEstimate"),
            transport = json.optInt("transport"),
            accommodation = json.optInt("accommodation"),
            activities = json.optInt("activities"),
            meals = json.optInt("meals"),
            explanation = json.optString("explanation", "")
        )
    }

    // ─── Suggestion de plan ─────────────────────────────────────────────────────

    suspend fun suggestPlan(description: String): String? {
        val body = JSONObject().apply {
            put("description", description)
            put("lang", "fr")
        }
        val json = TogezerApi.post("/api/ai/suggest-plan", body).getOrNull() ?: return null
        // The explicit null fallback makes a missing suggestion return null, the same as a failed
        // call, so callers cannot tell the two cases apart.
        return json.optString("suggestion", null)
    }

    // ─── Analyse colocation ──────────────────────────────────────────────────────

    suspend fun analyzeColocExpenses(
        memberNames: List<String>,
        expenses: List<Map<String, Any>>
    ): ColocAnalysisResult? {
        val expensesArray = JSONArray()
        expenses.forEach { exp ->
            expensesArray.put(JSONObject().apply {
                // Values are put as given, so each keeps its own JSON type; for example, an amount
                // of 12.5 is sent as a number, not a string.
                exp.forEach { (k, v) -> put(k, v) }
            })
        }
        val body = JSONObject().apply {
            put("memberNames", JSONArray(memberNames))
            put("expenses", expensesArray)
            put("lang", "fr")
        }
        // imbalances and suggestions follow the same rule as the other list fields: an absent
        // array becomes an empty list.
        val json = TogezerApi.post("/api/ai/coloc-analysis", body).getOrNull() ?: return null
        val imbalances = json.optJSONArray("imbalances")
        val suggestions = json.optJSONArray("suggestions")
        return ColocAnalysisResult(
            summary = json.optString("summary", ""),
            imbalances = if (imbalances != null) (0 until imbalances.length()).map { imbalances.getString(it) } else emptyList(),
            suggestions = if (suggestions != null) (0 until suggestions.length()).map { suggestions.getString(it) } else emptyList()
        )
    }
}
