/*
 * Asks the backend to create a live stream for an event, then fills the shared Compose states: the
 * session on success, an error message on failure.
 */
package fr.fendaro.togezer.features.happening

import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.api.TogezerApi
import org.json.JSONObject

internal suspend fun createLiveSession(
    eventTitle: String,
    eventId: String,
    session: MutableState<LiveSession?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>
) {
    try {
        val body = JSONObject().apply {
            put("eventTitle", eventTitle)
            put("eventId", eventId)
        }
        val resp = TogezerApi.post("/api/live/create", body)
        // A failed result is not thrown, so its message is copied into the error state rather than
        // caught below.
        if (resp.isSuccess) {
            val obj = resp.getOrThrow()
            session.value = LiveSession(
                liveInputId = obj.optString("liveInputId"),
                rtmpsUrl = obj.optString("rtmpsUrl"),
                rtmpsKey = obj.optString("rtmpsKey"),
                watchUrl = obj.optString("watchUrl"),
                hlsUrl = obj.optString("hlsUrl")
            )
        } else error.value = resp.exceptionOrNull()?.message
    } catch (e: Exception) { error.value = e.message }
    // This runs after success, API failure or any caught exception, so the loading flag is always
    // cleared.
    loading.value = false
}
