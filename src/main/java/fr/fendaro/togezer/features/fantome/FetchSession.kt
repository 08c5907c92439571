package fr.fendaro.togezer.features.fantome

import androidx.compose.runtime.MutableState

import fr.fendaro.togezer.data.api.TogezerApi

import org.json.JSONObject

/**
 * The session screen's status read (fetchStatus in FantomeSessionScreen) for the actions split out
 * of it: only an answer carrying ok=true replaces the shown status.
 */
internal suspend fun fetchSession(sessionId: String, status: MutableState<JSONObject?>) {
    TogezerApi.get("/api/fantome/status/$sessionId").onSuccess { json ->
        if (json.optBoolean("ok")) status.value = json
    }
}
