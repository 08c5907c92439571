/*
 * Turns text into a WAV file in the cache with the device's TextToSpeech engine. Two callbacks
 * become suspension points: the engine's start-up, then the end of synthesis.
 */
package fr.fendaro.togezer.features.tchatgz

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.io.File
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

// 🔊 Fait dire le texte par la synthèse vocale du téléphone dans un fichier du cache, et renvoie son
// chemin pour VoicePlayer ; null si le moteur ne démarre pas ou si la synthèse échoue. TGZ AI parle
// d'une voix plus aiguë, pour qu'on la distingue des potes.
suspend fun requestTTS(context: Context, text: String, isTGZAI: Boolean): String? {
    if (text.isBlank()) return null
    var tts: TextToSpeech? = null
    // The engine reports readiness through its init listener. If the caller is cancelled first,
    // the engine is shut down there.
    val pret = suspendCancellableCoroutine<Boolean> { cont ->
        tts = TextToSpeech(context) { status -> if (cont.isActive) cont.resume(status == TextToSpeech.SUCCESS) }
        cont.invokeOnCancellation { tts?.shutdown() }
    }
    val moteur = tts ?: return null
    try {
        if (!pret) return null
        moteur.setPitch(if (isTGZAI) 1.3f else 1.0f)
        val fichier = File(context.cacheDir, "tts_${UUID.randomUUID()}.wav")
        val fait = suspendCancellableCoroutine<Boolean> { cont ->
            moteur.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) { if (cont.isActive) cont.resume(true) }
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) { if (cont.isActive) cont.resume(false) }
            })
            // If synthesis is refused up front, the coroutine resumes with false at once instead
            // of waiting for a callback. The isActive checks keep the continuation from being
            // resumed twice.
            if (moteur.synthesizeToFile(text, null, fichier, fichier.name) != TextToSpeech.SUCCESS && cont.isActive) cont.resume(false)
        }
        if (!fait) Log.e("TchatGZSpeak", "🟥 TTS failed")
        return if (fait) fichier.absolutePath else null
    } finally {
        // Called on every path past start-up, including a failed start, so every engine created
        // here is shut down before the function returns.
        moteur.shutdown()
    }
}
