/*
 * Starts and stops a live for a happening or event, and publishes its HLS URL on the matching
 * Firestore document so detail screens can find it.
 */
package fr.fendaro.togezer.features.happening

import androidx.compose.runtime.mutableStateOf
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

/** Starts the live through createLiveSession; a refusal is thrown with the server's message. */
internal suspend fun startBroadcast(eventTitle: String, eventId: String): LiveSession {
    // createLiveSession reports through holders: a session on success, otherwise an error message.
    val session = mutableStateOf<LiveSession?>(null)
    val error = mutableStateOf<String?>(null)
    createLiveSession(eventTitle, eventId, session, error, mutableStateOf(true))
    // The exception message is the error text, which may be null.
    val live = session.value ?: throw IllegalStateException(error.value)
    // Written on the happening or the event so its participants find the live in its detail.
    runCatching { documentDuLive(eventId)?.update("liveHlsUrl", live.hlsUrl)?.await() }
    return live
}

/** Stops the live through stopLiveSession; a refused stop is thrown so the screen stays live. */
internal suspend fun stopBroadcast(session: LiveSession, eventId: String) {
    // If the stop fails, liveHlsUrl stays in place. Otherwise the field is deleted, and a failed
    // delete is ignored.
    val failed = mutableStateOf(false)
    stopLiveSession(session, failed, mutableStateOf(session))
    if (failed.value) throw IllegalStateException("stop refused")
    runCatching { documentDuLive(eventId)?.update("liveHlsUrl", FieldValue.delete())?.await() }
}

/** The happening, or else the event, that holds this id. */
private suspend fun documentDuLive(eventId: String) = listOf("happenings", "events")
    .map { FirebaseFirestore.getInstance().collection(it).document(eventId) }
    .firstOrNull { runCatching { it.get().await().exists() }.getOrDefault(false) }
