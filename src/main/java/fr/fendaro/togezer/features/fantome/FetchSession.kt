/*
 * Requests one session's status from the API and writes it into the caller's Compose state; a
 * failed request leaves the shown status as it was.
 */
package fr.fendaro.togezer.features.fantome

import androidx.compose.runtime.MutableState

import fr.fendaro.togezer.data.api.TogezerApi

import org.json.JSONObject

/**
 * A session's status read, for the session screen (its fetchStatus) and the actions split out of it:
 * only an answer carrying ok=true replaces the shown status.
 */
internal suspend fun fetchSession(sessionId: String, status: MutableState<JSONObject?>) {
    TogezerApi.get("/api/fantome/status/$sessionId").onSuccess { json ->
        if (json.optBoolean("ok")) status.value = json
    }
}
