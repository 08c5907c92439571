/*
 * Asks the server to resolve a session and then reloads the session into status. The resolving
 * flag stays raised for the whole round trip.
 */
package fr.fendaro.togezer.features.fantome

import androidx.compose.runtime.MutableState

import fr.fendaro.togezer.data.api.TogezerApi

import org.json.JSONObject

internal suspend fun resolveFantomeSession(
    sessionId: String,
    resolving: MutableState<Boolean>,
    status: MutableState<JSONObject?>,
) {
    resolving.value = true
    TogezerApi.post(
        "/api/fantome/resolve",
        JSONObject().apply { put("sessionId", sessionId) },
    )
    // The reload runs only after the post returns, so status shows the resolved session.
    fetchSession(sessionId, status)
    resolving.value = false
}
