/*
 * Cleanup returned from a disposable effect: it cancels the recorder first, then releases the
 * player.
 */
package fr.fendaro.togezer.features.tchatgz

import androidx.compose.runtime.DisposableEffectResult

class RecorderPlayerDisposable(
    private val recorder: VoiceRecorder,
    private val player: VoicePlayer
) : DisposableEffectResult {
    override fun dispose() { recorder.cancel(); player.release() }
}
