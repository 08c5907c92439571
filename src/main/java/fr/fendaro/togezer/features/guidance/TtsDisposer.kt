/*
 * Lets a DisposableEffect release a TextToSpeech engine: on dispose it stops speech, shuts the
 * engine down and clears the shared state.
 */
package fr.fendaro.togezer.features.guidance

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class TtsDisposer(private val engine: TextToSpeech, private val tts: MutableState<TextToSpeech?>) : DisposableEffectResult {
    override fun dispose() { engine.stop(); engine.shutdown(); tts.value = null }
}
