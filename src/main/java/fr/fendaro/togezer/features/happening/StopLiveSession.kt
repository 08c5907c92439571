/*
 * Deletes the session's live input on the backend, then clears the session or logs and raises the
 * failure flag.
 */
package fr.fendaro.togezer.features.happening

import android.util.Log
import androidx.compose.runtime.MutableState
import fr.fendaro.togezer.data.api.TogezerApi

private const val LOG_TAG = "LiveStream"

internal suspend fun stopLiveSession(
    liveSession: LiveSession,
    arretEchoue: MutableState<Boolean>,
    session: MutableState<LiveSession?>
) {
    TogezerApi.delete("/api/live/${liveSession.liveInputId}")
        .onSuccess {
            arretEchoue.value = false
            session.value = null
        }.onFailure { e ->
            Log.w(LOG_TAG, "🟥 arret refuse : ${e.message}")
            // The session stays set on failure, so a stop can be attempted again.
            arretEchoue.value = true
        }
}
