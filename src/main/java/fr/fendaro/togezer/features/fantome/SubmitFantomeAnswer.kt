/*
 * Posts the user's availability, budget level and free text for a session, then refreshes status
 * from the server.
 */
package fr.fendaro.togezer.features.fantome

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import fr.fendaro.togezer.data.api.TogezerApi

import org.json.JSONObject

internal suspend fun submitFantomeAnswer(
    sessionId: String,
    submitted: MutableState<Boolean>,
    availability: MutableState<String>,
    budget: MutableIntState,
    freeText: MutableState<String>,
    status: MutableState<JSONObject?>,
) {
    // The flag is set before the network call and never cleared here, so the form counts as sent
    // while the request is still pending.
    submitted.value = true
    // The post result is not checked; the session is reloaded either way.
    TogezerApi.post(
        "/api/fantome/answer",
        JSONObject().apply {
            put("sessionId", sessionId)
            put("availability", availability.value)
            put("budgetLevel", budget.intValue)
            put("freeText", freeText.value)
        },
    )
    fetchSession(sessionId, status)
}
