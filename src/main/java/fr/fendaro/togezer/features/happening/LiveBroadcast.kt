package fr.fendaro.togezer.features.happening

import androidx.compose.runtime.mutableStateOf

/** Starts the live through createLiveSession; a refusal is thrown with the server's message. */
internal suspend fun startBroadcast(eventTitle: String, eventId: String): LiveSession {
    val session = mutableStateOf<LiveSession?>(null)
    val error = mutableStateOf<String?>(null)
    createLiveSession(eventTitle, eventId, session, error, mutableStateOf(true))
    return session.value ?: throw IllegalStateException(error.value)
}

/** Stops the live through stopLiveSession; a refused stop is thrown so the screen stays live. */
internal suspend fun stopBroadcast(session: LiveSession) {
    val failed = mutableStateOf(false)
    stopLiveSession(session, failed, mutableStateOf(session))
    if (failed.value) throw IllegalStateException("stop refused")
}
