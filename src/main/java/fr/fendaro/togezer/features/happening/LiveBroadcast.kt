package fr.fendaro.togezer.features.happening

import androidx.compose.runtime.mutableStateOf
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

/** Starts the live through createLiveSession; a refusal is thrown with the server's message. */
internal suspend fun startBroadcast(eventTitle: String, eventId: String): LiveSession {
    val session = mutableStateOf<LiveSession?>(null)
    val error = mutableStateOf<String?>(null)
    createLiveSession(eventTitle, eventId, session, error, mutableStateOf(true))
    val live = session.value ?: throw IllegalStateException(error.value)
    // Written on the happening so its participants find the live in its detail.
    runCatching { FirebaseFirestore.getInstance().collection("happenings").document(eventId).update("liveHlsUrl", live.hlsUrl).await() }
    return live
}

/** Stops the live through stopLiveSession; a refused stop is thrown so the screen stays live. */
internal suspend fun stopBroadcast(session: LiveSession, eventId: String) {
    val failed = mutableStateOf(false)
    stopLiveSession(session, failed, mutableStateOf(session))
    if (failed.value) throw IllegalStateException("stop refused")
    runCatching { FirebaseFirestore.getInstance().collection("happenings").document(eventId).update("liveHlsUrl", FieldValue.delete()).await() }
}
